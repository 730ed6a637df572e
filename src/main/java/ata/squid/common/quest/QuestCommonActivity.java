/*
 * Builds the detail screen for one user quest and runs a three-tab switcher over it. onLogin looks
 * the quest up by the intent's id and closes the screen if the quest is missing or not loadable.
 * It then refreshes the quest's status, fills in the giver, background, story and timer, and
 * attaches the task and reward adapters. The choices tab exists only while uncollected questlinks
 * remain, and the subclass's abstract hooks build that list and its footers. leftTabSelected and
 * choiceTabSelected are the shared tab state: the header listeners set them and updateTabs turns
 * them into visibility.
 */
package ata.squid.common.quest;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.QuestTask;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One quest of a questline, given by the "user_quest_id" extra: the quest giver and its story, the
 * time left, and up to three tabs: the tasks with their progress (the left tab), the rewards, and
 * the choices (questlinks) still open. The app supplies the choices list and its header, the
 * rewards adapter and the footers that move between tasks and choices.
 */
public abstract class QuestCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.quest_tasks)
    protected ListView questTasks;

    @Injector.InjectView(R.id.quest_rewards)
    protected GridView questRewards;

    @Injector.InjectView(R.id.quest_tasks_tab_header)
    protected TextView tasksHeader;

    @Injector.InjectView(R.id.quest_rewards_tab_header)
    protected TextView rewardsHeader;

    @Injector.InjectView(R.id.npc_message)
    protected TextView questMessage;

    @Injector.InjectView(R.id.quest_npc_name)
    protected TextView npcName;

    @Injector.InjectView(R.id.quest_npc_portrait)
    protected ImageView npcPortrait;

    @Injector.InjectView(R.id.quest_background_image)
    protected ImageView background;

    @Injector.InjectView(R.id.quest_details_timer)
    protected TextView timer;

    /**
     * Null before onLogin and after a failed lookup. The inner task adapter reads its
     * userQuestTasks for every row it binds.
     */
    protected UserQuest userQuest;

    /**
     * The tasks tab is the left one; with neither flag set the rewards tab shows.
     */
    protected boolean leftTabSelected = true;
    protected boolean choiceTabSelected = false;

    /**
     * Called once per onLogin with the quest's rewards turned into showcase items; the returned
     * adapter backs the rewards grid.
     */
    public abstract QuestRewardsCommonAdapter buildRewardsAdapter(List<ShowcaseItem> rewards);

    public abstract void addBackFooterView();

    public abstract void addFooterView();

    /**
     * Called only when questlinks remain and the quest has no tasks, just before the choices tab
     * is forced open.
     */
    public abstract void configureForQuestlinksOnly();

    /**
     * Called only when uncollected questlinks remain, before the choices header is made visible.
     */
    public abstract void setUpQuestlinks();

    /**
     * Called from a task row's hint icon with that task's details, which are never empty there.
     */
    public abstract void showHint(String hint);

    /**
     * updateTabs reads this header's visibility to decide whether the choices tab exists, so it
     * must be the header onLogin shows or hides.
     */
    public abstract TextView getChoicesHeader();

    public abstract ListView getquestChoices();

    @Override
    public void onLogin() {
        setContentViewWithChatShell(R.layout.activity_quest);

        // A missing extra passes -1 to the lookup.
        userQuest = QuestData.getUserQuest(getIntent().getIntExtra("user_quest_id", -1));
        // A quest that cannot be loaded is dropped just like a missing one. After this check
        // userQuest is non-null only for a loadable quest.
        if (userQuest == null || !userQuest.loadable()) {
            userQuest = null;
            finish();
            return;
        }
        // Sets the status and the choices still open.
        userQuest.updateStatus();
        Quest quest = userQuest.getQuest();

        setTitle("Story");
        npcName.setText(core.techTree.getNpcName(quest.category));
        core.mediaStore.fetchQuestNPCPortrait(quest.category, npcPortrait);
        core.mediaStore.fetchQuestBackground(quest.asset_id, background);
        questMessage.setText(quest.details);

        // An end time of 0 or less means no deadline, and the timer is blanked. Otherwise the time
        // left is the end time minus the server time: end 5000 at server time 4400 passes 600,
        // with "Time's up" for when none remains.
        int endTime = userQuest.getUserQuestEndTime();
        if (endTime > 0) {
            timer.setText(TunaUtility.getTimerRemainingString(endTime - core.getCurrentServerTime(), "Time's up"));
        } else {
            timer.setText("");
        }

        // The adapter is an inner class, so each row reads its progress from this activity's
        // userQuest.
        questTasks.setAdapter(new QuestTasksAdapter(this, quest));
        questRewards.setAdapter(buildRewardsAdapter(ShowcaseItem.transformQuestItemList(quest.rewards)));

        // Each header sets both flags before calling updateTabs. Tasks and choices are each shown
        // on their own flag, so a stale flag would leave two lists visible.
        tasksHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftTabSelected = true;
                choiceTabSelected = false;
                updateTabs();
            }
        });
        rewardsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftTabSelected = false;
                choiceTabSelected = false;
                updateTabs();
            }
        });

        TextView choicesHeader = getChoicesHeader();
        // Null and empty both mean no open choices. The header is then hidden, and updateTabs
        // hides its list as well.
        if (userQuest.nonCollectedQuestlinks != null && !userQuest.nonCollectedQuestlinks.isEmpty()) {
            setUpQuestlinks();
            choicesHeader.setVisibility(View.VISIBLE);
            choicesHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leftTabSelected = false;
                    choiceTabSelected = true;
                    updateTabs();
                }
            });
            if (quest.tasks.isEmpty()) {
                // Nothing to do but choose: the choices open first.
                configureForQuestlinksOnly();
                leftTabSelected = false;
                choiceTabSelected = true;
            } else {
                // With tasks present the tasks tab stays the first one shown, and the subclass
                // adds both footers.
                addFooterView();
                addBackFooterView();
            }
        } else {
            choicesHeader.setVisibility(View.GONE);
            // With the choices tab hidden, the rewards tab shows whenever the left tab is not
            // selected.
            choiceTabSelected = false;
        }

        // Applies the first tab: tasks, or choices for a quest that has nothing but choices.
        updateTabs();
    }

    /**
     * Shows the list of the selected tab and hides the others; the selected header turns black.
     */
    public void updateTabs() {
        // Rewards has no flag of its own; it is selected exactly when neither other tab is.
        boolean rewardsTabSelected = !leftTabSelected && !choiceTabSelected;
        showTab(tasksHeader, questTasks, leftTabSelected);
        showTab(rewardsHeader, questRewards, rewardsTabSelected);
        // The choices list is hidden outright when its header is gone, whatever choiceTabSelected
        // holds.
        if (getChoicesHeader().getVisibility() == View.VISIBLE) {
            showTab(getChoicesHeader(), getquestChoices(), choiceTabSelected);
        } else {
            getquestChoices().setVisibility(View.GONE);
        }
    }

    /**
     * The header's selected state, its text colour and the list's visibility always change
     * together.
     */
    private void showTab(TextView header, View list, boolean selected) {
        header.setSelected(selected);
        header.setTextColor(selected ? Color.BLACK : Color.WHITE);
        list.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * The quest's tasks in their sort order, each with its progress; a met task shows a check mark.
     */
    public class QuestTasksAdapter extends ArrayAdapter<QuestTask> {

        public QuestTasksAdapter(Context context, Quest quest) {
            super(context, R.layout.quest_task_item);
            // Copied into a list because the tasks come as the values of a map, with no order.
            List<QuestTask> tasks = new ArrayList<>(quest.tasks.values());
            Collections.sort(tasks, new Comparator<QuestTask>() {
                @Override
                public int compare(QuestTask lhs, QuestTask rhs) {
                    // Ascending by sort_rank; for example, ranks 3, 1, 2 list as 1, 2, 3.
                    return lhs.sort_rank - rhs.sort_rank;
                }
            });
            addAll(tasks);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view below is set on each call, including clearing the
            // hint listener.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.quest_task_item, parent, false);
            }
            TextView description = convertView.findViewById(R.id.quest_task_description);
            ProgressBar progressBar = convertView.findViewById(R.id.quest_tasks_progressbar);
            ImageView checkmark = convertView.findViewById(R.id.quest_task_checkmark);
            View hintIcon = convertView.findViewById(R.id.quest_tasks_hint_icon);
            TextView progressText = convertView.findViewById(R.id.quest_task_progress_text);

            final QuestTask task = getItem(position);
            // A task with no user record yet shows zero progress and no check mark.
            UserQuestTask userTask = userQuest.userQuestTasks != null ? userQuest.userQuestTasks.get(task.id) : null;
            // Progress is capped at the goal, so a surplus shows as a full bar: 12 against a goal
            // of 10 reads 10/10.
            long progress = userTask != null ? Math.min(userTask.progress_amount, task.progress_goal) : 0;
            // The check mark comes from meetGoal, not from comparing the capped progress with the
            // goal.
            boolean met = userTask != null && userTask.meetGoal(task);

            description.setText(task.optional ? task.summary + " (optional)" : task.summary);
            // The bar works in ints; goals are scaled to fit.
            long goal = Math.max(task.progress_goal, 1);
            // Uses a 1000-step scale: progress 3 of a goal of 8 gives 3*1000/8 = 375. A goal of 0
            // is divided as 1, with progress already capped at it.
            progressBar.setMax(1000);
            progressBar.setProgress((int) (progress * 1000 / goal));
            progressText.setText(TunaUtility.formatDecimal(progress) + "/" + TunaUtility.formatDecimal(task.progress_goal));
            checkmark.setVisibility(met ? View.VISIBLE : View.GONE);

            // Only non-empty details get a hint icon. The else branch clears any listener a
            // recycled row may still carry.
            if (task.details != null && task.details.length() > 0) {
                hintIcon.setVisibility(View.VISIBLE);
                hintIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHint(task.details);
                    }
                });
            } else {
                hintIcon.setVisibility(View.GONE);
                hintIcon.setOnClickListener(null);
            }
            return convertView;
        }
    }
}
