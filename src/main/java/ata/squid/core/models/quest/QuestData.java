/*
 * Holds the client's quest state: static questlines and quests, the player's user quests split by
 * whether they load, and the quest history. This data comes from the login package, the tech tree
 * and server responses. The questline, quest and user quest maps are static, so every instance and
 * the model classes that read them see the same data. availableQuestlines and unmetQuestlines
 * return empty lists until both the questline and the active user quest loaded flags are set. Task
 * progress from the registered "user_tasks" hook updates user quests in place and notifies
 * observers when a quest completes or advances.
 */
package ata.squid.core.models.quest;

import ata.core.clients.ResponseHooks;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestData extends Observable implements ResponseHooks.Hook {

    public static final String TAG = "QuestData";
    /**
     * Holds only loadable user quests, under the keys of the parsed response; the others go to
     * invalidUserQuestMap.
     */
    private static Map<Integer, UserQuest> userQuestMap = new HashMap<Integer, UserQuest>();
    private final List<UserQuestHistory> userQuestHistory = new ArrayList<>();

    public static Map<Integer, Questline> questlineMap   = new HashMap<>();
    public static Map<Integer, UserQuest> invalidUserQuestMap = new HashMap<Integer, UserQuest>();// user quests that are not loadable
    public static Map<Integer, Quest> questMap = new HashMap<>();

    private boolean questsLocked = false;

    private  boolean achievementLevelMet = false;

    private boolean activeUserQuestsLoaded = false;
    private boolean questlinesLoaded = false;
    private boolean userQuestHistoryLoaded = false;
    private boolean questLoaded = false;

    public int nextUserQuestId = -1;
    /**
     * updateQuestTasks appends a user quest id when that quest turns completed; this class never
     * removes entries.
     */
    public List<Integer> completedUserQuestIds;

    /**
     * Gets one entry per progress increase while the quest stays in progress, so the same task can
     * appear several times.
     */
    public List<UserQuestTask> inProgressNotificationUserQuestTasks;

    public List<QuestlineDialogue> availableDialogues;
    public UserQuest availableUserQuest;

    public Map<Integer, PlayerItem> rewardItems;
    public static int ACHIEVEMENT_ID = 38;
    public static int ACHIVEMENT_LEVEL = 2;

    public QuestData(){
        completedUserQuestIds = new ArrayList<>();
        inProgressNotificationUserQuestTasks = new ArrayList<>();
    }
    public static List<UserQuest> getAllUserQuests(){
        // Builds a new list, loadable quests first, so changing it leaves both maps untouched.
        ArrayList<UserQuest> quests = new ArrayList<UserQuest>(userQuestMap.values());
        quests.addAll(invalidUserQuestMap.values());
        return quests;
    }

    public static UserQuest getUserQuest(int key) {
        return userQuestMap.containsKey(key) ? userQuestMap.get(key) : null;
    }

    public static Map<Integer, UserQuest> getUserQuestMap() {
        // Returns the live shared map, so changes made through it affect every reader.
        return userQuestMap;
    }
    
    /**
     * Search the loadable user_quests for the given quest id and return the first match.
     * @param questId quest id you're looking for
     * @return the first user_quest which matches the quest id (if exists), else null
     */
    public static UserQuest getUserQuestWithQuestId(int questId) {
        // HashMap order is unspecified, so if several user quests share a quest id, which one is
        // returned is not defined.
        for(UserQuest userQuest : userQuestMap.values()) {
            if(userQuest.quest_id == questId) {
                return userQuest;
            }
        }

        return null;
    }

    /**
     * Search the loadable user_quests for one containing the given user_quest_task id and return the first match.
     * @param questTaskId user_quest_task id you're looking for
     * @return the first user_quest which contains the task (if exists), else null
     */
    public static UserQuest getUserQuestWithQuestTaskId(int questTaskId) {
        for(UserQuest userQuest : userQuestMap.values()) {
            for(UserQuestTask userQuestTask : userQuest.userQuestTasks.values()) {
                if(userQuestTask.id == questTaskId) {
                    return userQuest;
                }
            }
        }

        return null;
    }

    /**
     * Whether a questline is periodically active, meets its requirements and has no current user quest.
     */
    public static boolean isAvailableQuestline(Set activeUserQuestsQuestlineIds, Questline entry) {
        final boolean questlineActive = entry.periodActive();
        final boolean requirementsMet = entry.requirementsMet();
        // The set holds questlines with a user quest in the current iteration, so a questline
        // already in progress is not offered again.
        final boolean alreadyHasUserQuest = activeUserQuestsQuestlineIds.contains(entry.id);

        return questlineActive && requirementsMet && !alreadyHasUserQuest;
    }

    /**
     * Whether a questline is periodically active but its requirements are not met and it has no current user quest.
     */
    public static boolean isUnmetQuestline(HashSet activeUQQLIDs, Questline value) {
        boolean activeNow = value.periodActive();
        boolean requirementsMet = value.requirementsMet();
        boolean haveQuest = activeUQQLIDs.contains(value.id);

        return activeNow && !requirementsMet && !haveQuest;
    }

    /**
     * Replace the questlines and quests with ones parsed from the tech tree.
     */
    public synchronized void addStaticQuestlines(ImmutableMap<Integer, Questline> buildImmutableMap) {
        // Both maps are cleared first, and updateQuestlines later merges server questlines on top.
        // An id present in both sources keeps the login package version.
        questlineMap.clear();
        questMap.clear();
        for (Questline questline : buildImmutableMap.values()) {
            questlineMap.put(questline.id, questline);
            for (Quest quest : questline.quests.values()) {
                questMap.put(quest.id, quest);
            }
        }
    }

    /**
     * Merges into the existing maps without clearing them and without setting
     * activeUserQuestsLoaded, unlike updateActiveUserQuests.
     */
    public synchronized void addUserQuests(Map<Integer, UserQuest> buildImmutableMap) {
        for (Integer key : buildImmutableMap.keySet()) {
            UserQuest value = buildImmutableMap.get(key);
            if (value.loadable()) userQuestMap.put(key, value);
            else invalidUserQuestMap.put(key, value);
        }
    }

    /**Return a list of the questlines which are currently available.*/
    public List<Questline> availableQuestlines() {
        if (!isQuestlinesLoaded() || !isActiveUserQuestsLoaded()) return Collections.emptyList();

        HashSet<Integer> activeUQQLIDs = new HashSet<Integer>();
        // make a HashSet of UserQuest.questline_ids
        for (UserQuest entry : userQuestMap.values()) {
            // A user quest blocks its questline only when its iteration matches the questline's
            // current one. A quest from iteration 1 while the questline is in iteration 2 leaves
            // it available, and an inactive questline (null iteration) is skipped.
            Integer iterationNumber = questlineMap.get(entry.questlineId).currentIterationNumber();
            if (iterationNumber == null || entry.iteration != iterationNumber) continue;

            activeUQQLIDs.add(entry.questlineId);
        }

        // Kind 0 makes the filter keep questlines that isAvailableQuestline accepts.
        QuestFilter filter = new QuestFilter(activeUQQLIDs, 0);

        // Collections2.filter returns a live view, so it is copied into a list the caller can
        // sort.
        return new ArrayList<Questline>(Collections2.filter(questlineMap.values(), filter));
    }

    /**Remember the available user quest and its dialogues.
     */
    public void cacheAvailableUserQuestAndDialogues(UserQuest userQuest, List<QuestlineDialogue> dialogues) {
        availableDialogues = dialogues;
        availableUserQuest = userQuest;
    }

    public boolean dialoguesAvailable() {
        return availableDialogues != null;
    }

    @Override
    public String friendlyName() {
        return "questData";
    }

    public int getAvailableQuestlineCount() {
        return availableQuestlines().size();
    }

    public int getBadgeCounter() {
        int badgeCount = 0;

        for (UserQuest uq : userQuestMap.values()) {
            // updateStatus runs first so the count reflects the current time, not the last stored
            // status.
            uq.updateStatus();

            if (uq.status == UserQuest.STATUS_FAILED || uq.status == UserQuest.STATUS_COMPLETED) {
                badgeCount++;
            }
        }

        return badgeCount;
    }

    public long getLowestCountdown() {
        long currentTime = SquidApplication.sharedApplication.getCurrentServerTime();
        // Starts at Integer.MAX_VALUE, which is the result when there are no user quests. An ended
        // quest gives a negative countdown, for example end 5000 at time 5200 gives -200, and this
        // is clamped to 0.
        long lowestCountdown = Integer.MAX_VALUE;

        for (UserQuest userQuest : userQuestMap.values()) {
            long userQuestCountdown = userQuest.getUserQuestEndTime() - currentTime;

            if (lowestCountdown > userQuestCountdown) {
                lowestCountdown = userQuestCountdown;
            }
        }

        return Math.max(lowestCountdown, 0);
    }

    public Questline getQuestline(int key) {
        return questlineMap.get(key);
    }

    /**
     * Id of the available questline with the lowest sort_rank.
     * @return a questline id, or null if none is available.
     */
    public Integer getQuestlineIdToStart() {
        List<Questline> quests = availableQuestlines();

        Collections.sort(quests, new Comparator<Questline>() {
            @Override
            public int compare(Questline lhs, Questline rhs) {
                // Ascending sort_rank, so the first element after sorting has the lowest rank.
                return lhs.sort_rank - rhs.sort_rank;
            }
        });

        if (!quests.isEmpty()) return quests.get(0).id;
        else return null;
    }

    public TreeSet<Integer> getShowableInProgressUserQuestIDs() {
        ArrayList<UserQuest> userQuests = new ArrayList<UserQuest>(userQuestMap.values());
        TreeSet<Integer> userQuestIDs = new TreeSet<>();

        for (UserQuest uq : userQuests) {
            if (!uq.loadable()) continue;

            uq.updateStatus();

            // loadable is checked again after updateStatus, so a quest that stops being loadable
            // during the update is left out.
            if (uq.loadable()) {
                if (uq.status == UserQuest.STATUS_IN_PROGRESS) {
                    // Collects quest ids, not user quest ids; the TreeSet drops duplicates and
                    // keeps them ascending.
                    userQuestIDs.add(uq.quest_id);
                }
            }
        }

        return userQuestIDs;
    }

    public List<UserQuest> getShowableUserQuests() {
        ArrayList<UserQuest> userQuests = new ArrayList<UserQuest>(userQuestMap.values());
        List<UserQuest> chanceToWinUserQuests = new ArrayList<UserQuest>();

        for (UserQuest uq : userQuests) {
            // invalid quests should be ignored
            if (!uq.loadable())continue;
            uq.updateStatus();
            if(uq.loadable()){
                // Keeps every status except collected, so failed and completed quests still show
                // until they are collected.
                if (uq.status != UserQuest.STATUS_COLLECTED) {
                    chanceToWinUserQuests.add(uq);
                }
            }
        }

    /* Sorted by ascending sort_rank of the user quest's questline. */
        Collections.sort(chanceToWinUserQuests, new Comparator<UserQuest>() {
            @Override
            public int compare(UserQuest lhs, UserQuest rhs) {
                // Ascending sort_rank of each user quest's questline.
                return lhs.getQuestline().sort_rank - rhs.getQuestline().sort_rank;
            }
        });

        return chanceToWinUserQuests;
    }

    public List<UserQuestHistory> getUserQuestHistory() {
        // Returns the live list, which updateUserQuestHistory clears and refills.
        return userQuestHistory;
    }

    public boolean hasQuestlineToStart() {
        return !availableQuestlines().isEmpty();
    }

    public boolean isActiveUserQuestsLoaded() {
        return activeUserQuestsLoaded;
    }

    public boolean isQuestlinesLoaded() {
        return questlinesLoaded;
    }

    public boolean isQuestsLoaded() {
        return questLoaded;
    }

    public boolean isUserQuestHistoryLoaded() {
        return userQuestHistoryLoaded;
    }

    public void notifyActivities() {
        setChanged();
        notifyObservers();
    }

    public void registerHooks() {
        // Must be called before responseHookTriggered can receive the "user_tasks" task-progress
        // map.
        ResponseHooks.register("user_tasks", this);
    }

    @Override
    public void responseHookTriggered(JSONObject data) throws JSONException {
        if (data != null) {
            try {
                updateQuestTasks(JSONObjects.buildImmutableMap(data, Long.class));
            } catch (ModelException e) {
                // A model parsing failure is rethrown as JSONException to fit the hook's declared
                // exception.
                throw new JSONException(e.getMessage());
            }
        }
    }

    /**
     * List questlines which are active but not available because their requirements are not met.
     * @return a list of unfulfilled questlines.
     */
    public ArrayList<Questline> unmetQuestlines() {
        if (!isQuestlinesLoaded() || !isActiveUserQuestsLoaded()) return new ArrayList<Questline>();

        HashSet<Integer> activeUQQLIDs = new HashSet<Integer>();
        // make a HashSet of UserQuest.questline_ids
        for (UserQuest entry : userQuestMap.values()) {
            Integer iterationNumber = questlineMap.get(entry.questlineId).currentIterationNumber();
            if (iterationNumber == null || entry.iteration != iterationNumber) continue;

            activeUQQLIDs.add(entry.questlineId);
        }

        // Kind 2 falls to the filter's default branch, which keeps questlines that
        // isUnmetQuestline accepts.
        QuestFilter filter = new QuestFilter(activeUQQLIDs, 2);

        return new ArrayList<Questline>(Collections2.filter(questlineMap.values(), filter));
    }

    public synchronized void updateActiveUserQuests(ImmutableMap<Integer, UserQuest> buildImmutableMap) {
        // Replaces all user quests, then marks them loaded so availableQuestlines and
        // unmetQuestlines start returning results.
        userQuestMap.clear();
        invalidUserQuestMap.clear();
        for (Integer key : buildImmutableMap.keySet()) {
            UserQuest value = buildImmutableMap.get(key);
            if (value.loadable()) userQuestMap.put(key, value);
            else invalidUserQuestMap.put(key, value);
        }
        activeUserQuestsLoaded = true;
    }

    public synchronized void updateQuestTasks(ImmutableMap<Integer, Long> newTasks) {
        boolean notifyActivityList = false;

        for (UserQuest uq : userQuestMap.values()) {

            boolean originallyComplete = (uq.status == UserQuest.STATUS_COMPLETED);

            for (UserQuestTask uqt : uq.userQuestTasks.values()) {
                if (!newTasks.containsKey(uqt.id)) continue;
                long val = newTasks.get(uqt.id);
                // Progress only rises: a value not greater than the stored amount is skipped, so
                // repeated or stale updates cannot move a task back.
                if (val > uqt.progress_amount) {
                    uqt.progress_amount = val;
                } else {
                    continue;
                }
                uq.updateStatus();

                // originallyComplete is set after the first completion, so a quest whose tasks all
                // arrive in one call is added to completedUserQuestIds once. Later task updates to
                // that completed quest add nothing.
                if (!originallyComplete && uq.status == UserQuest.STATUS_COMPLETED) {
                    completedUserQuestIds.add(uq.id);
                    originallyComplete = true;
                    notifyActivityList = true;
                } else if (uq.status == UserQuest.STATUS_IN_PROGRESS) {
                    inProgressNotificationUserQuestTasks.add(uqt);
                    notifyActivityList = true;
                }
            }
        }
        // Observers are notified once per call, not once per task.
        if (notifyActivityList) {
            notifyActivities();
        }
    }

    /**
     * Add questlines parsed from the login package.
     */
    public synchronized void updateQuestlines(ImmutableMap<Integer, Questline> buildImmutableMap) {
        for (Questline questline : buildImmutableMap.values()) {
            questlineMap.put(questline.id, questline);
            for (Quest quest : questline.quests.values()) {
                questMap.put(quest.id, quest);
            }
        }
        questlinesLoaded = true;
        questLoaded = true;
    }

    public synchronized void updateUserQuestHistory(ImmutableList<UserQuestHistory> uqh) {
        userQuestHistory.clear();
        userQuestHistory.addAll(uqh);

        Collections.sort(userQuestHistory, new Comparator<UserQuestHistory>() {
            @Override
            public int compare(UserQuestHistory lhs, UserQuestHistory rhs) {
                // Newest collect_date first.
                return rhs.collect_date - lhs.collect_date;
            }
        });

        userQuestHistoryLoaded = true;
    }

    public void updateWithLoginPackAndTechTree(JSONObject data, ImmutableMap<Integer, Questline> staticQuestlines) {
        // Static questlines go in first because addStaticQuestlines clears the maps; server
        // questlines from the login package are then merged over them.
        addStaticQuestlines(staticQuestlines);
        try {
            updateQuestlines(JSONObjects.buildImmutableMap(data.getJSONObject("questlines"), Questline.class));

            if (data.has("quests_locked")) {
                questsLocked = data.getBoolean("quests_locked");
            }
        } catch(Exception e) {
            DebugLog.e("parsing questline info from login package failed. " + e.getLocalizedMessage());
        } finally {
            // Runs even when parsing failed: if questlines never loaded, it asks the quest manager
            // for the active questlines. User quests are still parsed in their own try, so one
            // failure does not block the other.
            if(!isQuestlinesLoaded()) {
                SquidApplication.sharedApplication.questManager.getActiveQuestlines(null);
            }
            try {
                updateActiveUserQuests(JSONObjects.buildImmutableMap(data.getJSONObject("user_quests"), UserQuest.class));
            } catch(Exception e) {
                DebugLog.e("parsing user quest info from login package failed. " + e.getLocalizedMessage());
            }
        }
    }
}
