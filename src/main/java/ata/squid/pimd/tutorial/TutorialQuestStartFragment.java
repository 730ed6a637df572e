/*
 * Runs the tutorial's opening quest chat by filling the inherited QuestStartFragment fields with
 * scripted values instead of loaded data. onCreateView inflates the layout and binds the popup and
 * message views into those fields. It also sets up the recycler, stores four dialogue lines and
 * marks the chat as a single-NPC chat with JD. The inherited click handling, registered on the
 * foreground view, then drives the chat. startSubsequentActivity removes the fragment and opens
 * TutorialQuestActivity, passing along the avatar id.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestStartFragment;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

public class TutorialQuestStartFragment extends QuestStartFragment {

    /**
     * Returns the empty extras instance, so view models this fragment creates get no creation
     * extras from it.
     */
    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void getNpcImage(int currentSection, ImageView npc_thumbnail) {
        // The same thumbnail is used whatever the section, so the currentSection argument is
        // ignored.
        npc_thumbnail.setImageResource(R.drawable.avatar_jdthumbnail);
    }

    @Override
    public void getPlayerImage(ImageView playerAvatar) {
        // Fallback id, used only when the tutorial preferences hold no "tutorial_avatar" entry.
        int defaultId = 12333;
        SharedPreferences preferences = getActivity().getSharedPreferences(TutorialActivity.NEW_TUTORIAL_PREFS, Context.MODE_PRIVATE);
        int photoId = preferences.getInt("tutorial_avatar", defaultId);
        SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(3, photoId, 0L, true, playerAvatar);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quest_start, container, false);

        // The fragment itself is the listener, so taps on the foreground go to the click handler
        // it inherits.
        view.findViewById(R.id.foreground).setOnClickListener(this);

        popup = view.findViewById(R.id.quest_popup);
        popupAvatar = (ImageView) popup.findViewById(R.id.quest_popup_avatar);
        popupSender = (TextView) popup.findViewById(R.id.quest_popup_sender);
        popupDescription = (TextView) popup.findViewById(R.id.quest_popup_description);

        recyclerView = (RecyclerView) view.findViewById(R.id.messages_container);
        setUpRecyclerView();
        messagesView = view.findViewById(R.id.quest_messages);
        dialogueHeaderNpcName = (TextView) view.findViewById(R.id.quest_dialogue_npc_name);

        // The four lines are shown in list order. Category alternates 0, 1, 0, 1, and section
        // values run 0, 0, 2, 2.
        QuestlineDialogue tutorialQuestDialogue1 = new QuestlineDialogue();
        tutorialQuestDialogue1.content = "Dude! Let's get to the party!";
        tutorialQuestDialogue1.category = 0;
        tutorialQuestDialogue1.section = 0;

        QuestlineDialogue tutorialQuestDialogue2 = new QuestlineDialogue();
        tutorialQuestDialogue2.content = "Great, sounds like fun. Soooo...who is this?";
        tutorialQuestDialogue2.category = 1;
        tutorialQuestDialogue2.section = 0;

        QuestlineDialogue tutorialQuestDialogue3 = new QuestlineDialogue();
        tutorialQuestDialogue3.content = "LOL! Sorry dude! It's JD from down the hall. " +
                "Tess told me to get you to the party at Iota Delta Kappa House! It's " +
                "gonna be dope!";
        tutorialQuestDialogue3.category = 0;
        tutorialQuestDialogue3.section = 2;

        QuestlineDialogue tutorialQuestDialogue4 = new QuestlineDialogue();
        tutorialQuestDialogue4.content = "lol sounds great! omw";
        tutorialQuestDialogue4.category = 1;
        tutorialQuestDialogue4.section = 2;

        dialogues = new ArrayList<>();
        dialogues.add(tutorialQuestDialogue1);
        dialogues.add(tutorialQuestDialogue2);
        dialogues.add(tutorialQuestDialogue3);
        dialogues.add(tutorialQuestDialogue4);

        popupAvatar.setImageResource(R.drawable.avatar_jdthumbnail);
        // These settings tell the inherited chat logic that JD is the only other speaker, shown
        // with the popup thumbnail set just above.
        isSingleNpcChat = true;
        npcName = "JD";

        return view;

    }

    @Override
    public void startSubsequentActivity() {
        Intent intent = ActivityUtils.appIntent(TutorialQuestActivity.class);
        int defaultId = 12333;
        // Requires fragment arguments to be present. When the "avatar" key is missing, the same
        // fallback id is sent.
        intent.putExtra("avatar", getArguments().getInt("avatar", defaultId));
        // remove this fragment before moving on
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        startActivityLogged(this, intent);
    }

    /**
     * Fragment version of the logging helper: it logs a fixed line, does nothing more for a null
     * intent, and otherwise starts the activity through the fragment.
     */
    public static void startActivityLogged(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
