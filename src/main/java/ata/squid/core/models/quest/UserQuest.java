/*
 * Client copy of one user's progress on a quest, resolved through the shared QuestData maps to its
 * Quest and Questline definitions. updateStatus derives status from the collect and expire dates,
 * from the end time clipped to the questline's current period, and from per-task progress in
 * userQuestTasks. It also fills nonCollectedQuestlinks, which isCompletedNotCollected reads, so it
 * has to run before that check. The other status predicates only read the stored status.
 */
package ata.squid.core.models.quest;

import android.util.Log;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UserQuest extends Model implements Serializable {

    public static String TAG = "UserQuest";

    /**
     * Status codes; updateStatus gives COLLECTED precedence, then COMPLETED, then FAILED, then
     * IN_PROGRESS.
     */
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_COMPLETED = 2;
    public static final int STATUS_FAILED = 3;
    public static final int STATUS_COLLECTED = 4;

    public int id;
    public int user_id;
    public int quest_id;

    @JsonModel.JsonKey("questline_id")
    public int questlineId;

    @JsonModel.JsonKey("start_date")
    public int startDate;

    @JsonModel.JsonKey("end_date")
    public int endDate;

    @JsonModel.JsonKey("expire_date")
    public long expireDate;
    @JsonModel.JsonKey("collect_date")
    public int collectDate;
    @JsonModel.JsonKey("collect_by_date")
    public int collectByDate;

    @JsonModel.JsonKey("user_quest_tasks")
    public Map<Integer, UserQuestTask> userQuestTasks;

    /**
     * Optional in JSON; when absent it stays in progress until updateStatus sets it.
     */
    @JsonModel.Optional
    public int status = STATUS_IN_PROGRESS;
    public int iteration;
    public boolean completed;

    public Quest getQuest() {
        return QuestData.questMap.get(quest_id);
    }

    public Questline getQuestline() {
        return QuestData.questlineMap.get(questlineId);
    }

    /**
     * Returns endDate clipped to the questline's current period end. For example, endDate 1000
     * with a period end of 800 gives 800. With no period end, or no questline found, endDate is
     * returned as is.
     */
    public int getUserQuestEndTime() {
        PeriodicModel periodicModel = getQuestline();
        if (periodicModel != null) {
            if (periodicModel.currentPeriodEndDate() == null) {
                return endDate;
            } else {
                return Math.min(endDate, periodicModel.currentPeriodEndDate());
            }
        } else {
            // if questline was not found, log the error and return original end time
            Log.v(TAG, "Questline of the UserQuest was not found");
            return endDate;
        }
    }

    public long getUserQuestExpireTime() {
        return expireDate;
    }

    /**
     * True for COMPLETED, or for a quest with no tasks but at least one link where no link is left
     * in nonCollectedQuestlinks. A COLLECTED status always makes it false.
     */
    public boolean isCompletedNotCollected() {
        return ((status == STATUS_COMPLETED || (getQuest().tasks.size() == 0 && nonCollectedQuestlinks.size() == 0 && getQuest().questlinks.size() > 0))) && status != STATUS_COLLECTED;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    public boolean isInProgress() {
        return status == STATUS_IN_PROGRESS;
    }

    /**
     * Returns true if quest is completed and is user claimed
     */
    public boolean rewardsCollected(){
        return status == STATUS_COLLECTED;
    };

    public boolean loadable(){
        boolean questLoadable = QuestData.questMap.containsKey(quest_id);
        if (!questLoadable) return false;
        return QuestData.questlineMap.containsKey(questlineId);
    }

    public List<Questlink> nonCollectedQuestlinks;
    /**
     * Keeps a link when its target quest has no user quest yet, or when that user quest is still
     * open: not yet collected, collect-by deadline unset or not passed, and not expired. This is
     * the exact negation of the collected test in updateStatus.
     */
    private static final Predicate<Questlink> notCollectedFilter = new Predicate<Questlink>() {
        @Override
        public boolean apply(Questlink input) {
            UserQuest uq = QuestData.getUserQuestWithQuestId(input.to_quest_id);
            if (uq == null) {
                return true;
            }
            int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
            return (uq.collectDate == 0 || uq.collectDate < 0) &&
                    (uq.collectByDate <= 0 || uq.collectByDate >= currentTime) && uq.expireDate >= currentTime;
        }
    };

    public void updateStatus() {
        // Without definitions, it asks the quest manager to reload active questlines and leaves
        // status unchanged.
        if (!loadable()) {
            SquidApplication.sharedApplication.questManager.getActiveQuestlines(null);
            return;
        }
        int currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
        // Counts as collected once claimed, once the collect-by deadline has passed, or once the
        // expire date has passed.
        boolean collected = (collectDate > 0 ||
                (collectByDate > 0 && collectByDate < currentTime) ||
                expireDate < currentTime);

        // An end time of 0 or less means there is no deadline.
        boolean isExpired = getUserQuestEndTime() > 0 && getUserQuestEndTime() <= currentTime;

        // This local shadows the field of the same name, which this method does not update.
        boolean completed = false;
        if (getQuest() != null) {
            int completedTasks = 0;
            // an unmet required task makes the quest incomplete regardless of the count
            boolean requiredTaskMissing = false;
            // Met optional tasks add to the count and unmet ones are skipped; the loop stops at
            // the first unmet required task.
            for (QuestTask task : getQuest().tasks.values()) {
                if (userQuestTasks.containsKey(task.id) && userQuestTasks.get(task.id).meetGoal(task)) {
                    completedTasks++;
                } else if (!task.optional) {
                    requiredTaskMissing = true;
                    break;
                }
            }
            // The met count must reach min_tasks_completed, or cover every task when the minimum
            // is higher. For example, 3 tasks all met with a minimum of 5 still completes.
            if (!requiredTaskMissing && (completedTasks >= getQuest().min_tasks_completed || completedTasks >= getQuest().tasks.size())) {
                completed = true;
            }
        }

        // Links whose target quest is still open. An empty result for a task-less quest that has
        // links marks that quest completed below.
        nonCollectedQuestlinks = Lists.newArrayList(Iterables.filter(getQuest().questlinks, notCollectedFilter));

        if (collected) {
            status = STATUS_COLLECTED;
        } else if ((completed && getQuest().tasks.size() != 0) || (getQuest().tasks.size() == 0 && nonCollectedQuestlinks.size() == 0 && getQuest().questlinks.size() > 0)) {
            status = STATUS_COMPLETED;
        } else if (isExpired) {
            status = STATUS_FAILED;
        } else {
            status = STATUS_IN_PROGRESS;
        }
    }
}
