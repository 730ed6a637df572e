/*
 * Shows a swipe-to-close popup for progress on one quest task and opens that quest's detail screen
 * on a tap. popup accepts the task only when its user quest is loadable and the quest defines the
 * task, then carries the UserQuestTask as a Serializable argument. Remaining display time in the
 * shared userQuestIdDuration map is kept under the task record's own id, so each task's banner is
 * timed on its own.
 */
package ata.squid.common.quest;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.common.notice.SwipeClosePopupFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.QuestTask;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestTask;

/**
 * The banner that drops in when a quest task moves on: the task and how far it is; a tap opens
 * the quest. A banner put away by a pause comes back with the time it had left.
 */
public class QuestProgressFragment extends SwipeClosePopupFragment {
    private static final String USER_QUEST_TASK = "user_quest_task";

    private UserQuestTask userQuestTask;

    /**
     * Shows the banner for a task of a loaded user quest; null (nothing shown) otherwise.
     */
    public static QuestProgressFragment popup(FragmentActivity activity, UserQuestTask userQuestTask) {
        // userQuestTask must be non-null. Its user_quest_id picks the quest, and its task_id must
        // be one of that quest's task keys.
        UserQuest userQuest = QuestData.getUserQuest(userQuestTask.user_quest_id);
        if (userQuest == null || !userQuest.loadable() || !userQuest.getQuest().tasks.containsKey(userQuestTask.task_id)) {
            return null;
        }
        QuestProgressFragment fragment = new QuestProgressFragment();
        Bundle args = new Bundle();
        // The whole task record goes into the arguments so onCreate can rebuild it after the
        // fragment is recreated.
        args.putSerializable(USER_QUEST_TASK, userQuestTask);
        fragment.setArguments(args);
        fragment.userQuestTask = userQuestTask;
        // Keyed by userQuestTask.id, the same key onPause and onClick use below.
        Long left = userQuestIdDuration.get(userQuestTask.id);
        if (left != null) {
            fragment.currentDuration = left;
        }
        fragment.show(activity);
        return fragment;
    }

    public UserQuestTask getUserQuestTask() {
        return userQuestTask;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwrites the field set by popup with the argument copy, which is the only source after
        // recreation.
        userQuestTask = (UserQuestTask) getArguments().getSerializable(USER_QUEST_TASK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quest_popup, container, false);
        ((TextView) view.findViewById(R.id.quest_popup_title)).setText("Quest Progress");
        UserQuest userQuest = QuestData.getUserQuest(userQuestTask.user_quest_id);
        Quest quest = userQuest != null ? userQuest.getQuest() : null;
        QuestTask task = quest != null ? quest.tasks.get(userQuestTask.task_id) : null;
        // If the quest or the task is gone by now, the banner keeps only its title.
        if (task != null) {
            // Capped at the goal as on the quest screen: 15 against a goal of 10 reads the
            // summary, two spaces, then 10/10.
            long progress = Math.min(userQuestTask.progress_amount, task.progress_goal);
            ((TextView) view.findViewById(R.id.quest_popup_text)).setText(task.summary + "  "
                    + TunaUtility.formatDecimal(progress) + "/" + TunaUtility.formatDecimal(task.progress_goal));
            core.mediaStore.fetchQuestNPCPortrait(quest.category, (ImageView) view.findViewById(R.id.quest_popup_icon));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A closed banner drops its saved time; one paused while still showing keeps
        // currentDuration for the next popup of this task.
        if (isClosed()) {
            userQuestIdDuration.remove(userQuestTask.id);
        } else {
            userQuestIdDuration.put(userQuestTask.id, currentDuration);
        }
    }

    @Override
    public void onClick() {
        // The saved time is dropped before anything else, even when no activity is attached to
        // open the quest.
        userQuestIdDuration.remove(userQuestTask.id);
        if (getActivity() == null) {
            return;
        }
        Intent intent = ActivityUtils.appIntent(QuestCommonActivity.class);
        // Passes the "user_quest_id" extra that QuestCommonActivity reads in onLogin.
        intent.putExtra("user_quest_id", userQuestTask.user_quest_id);
        getActivity().startActivity(intent);
    }
}
