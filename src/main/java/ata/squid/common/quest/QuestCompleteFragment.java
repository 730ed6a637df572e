/*
 * Shows a swipe-to-close popup for a finished quest and opens the quest result screen on a tap.
 * popup checks that the quest can be loaded, then stores its id both in the arguments and in the
 * field. It also restores any remaining display time saved for that id in the shared
 * userQuestIdDuration map. onPause saves or drops that time depending on whether the popup was
 * closed, and a tap drops it.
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
import ata.squid.core.models.quest.Quest;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.UserQuest;

/**
 * The banner that drops in when a quest is completed; a tap opens the quest's result screen. A
 * banner put away by a pause comes back with the time it had left.
 */
public class QuestCompleteFragment extends SwipeClosePopupFragment {
    /**
     * Used as the argument key, and also as the extra the result screen is opened with.
     */
    private static final String USER_QUEST_ID = "user_quest_id";

    private int userQuestId;

    /**
     * Shows the banner for a completed user quest; null (nothing shown) when the quest is not
     * loaded.
     */
    public static QuestCompleteFragment popup(FragmentActivity activity, int userQuestId) {
        UserQuest userQuest = QuestData.getUserQuest(userQuestId);
        if (userQuest == null || !userQuest.loadable()) {
            return null;
        }
        QuestCompleteFragment fragment = new QuestCompleteFragment();
        Bundle args = new Bundle();
        args.putInt(USER_QUEST_ID, userQuestId);
        fragment.setArguments(args);
        // Set directly as well as in the arguments, so getUserQuestId answers before onCreate
        // runs.
        fragment.userQuestId = userQuestId;
        // Here the shared map is keyed by user quest id; QuestProgressFragment keys the same map
        // by user quest task id.
        Long left = userQuestIdDuration.get(userQuestId);
        if (left != null) {
            fragment.currentDuration = left;
        }
        fragment.show(activity);
        return fragment;
    }

    public int getUserQuestId() {
        return userQuestId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rereads the id from the arguments, which also covers a fragment the system rebuilt
        // without going through popup.
        userQuestId = getArguments().getInt(USER_QUEST_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quest_popup, container, false);
        UserQuest userQuest = QuestData.getUserQuest(userQuestId);
        // A quest no longer in QuestData still gets its banner title, just with no summary or
        // portrait.
        Quest quest = userQuest != null ? userQuest.getQuest() : null;
        ((TextView) view.findViewById(R.id.quest_popup_title)).setText("Quest Complete!");
        TextView text = view.findViewById(R.id.quest_popup_text);
        if (quest != null) {
            text.setText(quest.summary);
            core.mediaStore.fetchQuestNPCPortrait(quest.category, (ImageView) view.findViewById(R.id.quest_popup_icon));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A closed banner drops its entry. One paused while still showing keeps currentDuration,
        // so a later popup for the quest resumes from it.
        if (isClosed()) {
            userQuestIdDuration.remove(userQuestId);
        } else {
            userQuestIdDuration.put(userQuestId, currentDuration);
        }
    }

    @Override
    public void onClick() {
        // Cleared first, so a later popup for this quest starts fresh even when no screen can be
        // opened.
        userQuestIdDuration.remove(userQuestId);
        UserQuest userQuest = QuestData.getUserQuest(userQuestId);
        if (userQuest == null || getActivity() == null) {
            return;
        }
        Intent intent = ActivityUtils.appIntent(QuestResultCommonActivity.class);
        intent.putExtra(USER_QUEST_ID, userQuestId);
        // The failed flag is read from the quest at tap time, not from when the banner appeared.
        intent.putExtra("isFailed", userQuest.isFailed());
        getActivity().startActivity(intent);
    }
}
