/*
 * Tutorial screen where the player spends tutorial gold to build a room and gain a roommate. A
 * first dialogue runs on login and, when it closes, enables the door. Tapping the door charges
 * ROOM_COST, shows the roommate and starts a second dialogue. Closing that dialogue opens the
 * tutorial home at the second party stage and finishes this screen. The dialogue's viewListener is
 * swapped between the two steps, so each close triggers the step that was current when it closed.
 */
package ata.squid.pimd.tutorial;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

/**
 * Tutorial dorm: the player builds a room on the first floor for a roommate, who joins the party.
 * Tess explains, the arrow shows the door to tap, the room is built with tutorial gold, and the
 * tutorial home continues with the second stage of the party.
 */
public class TutorialBuildActivity extends TutorialActivity {
    /**
     * Amount taken from the stored tutorial gold when the room is built.
     */
    private static final int ROOM_COST = 500;

    @Injector.InjectView(R.id.tutorial_build_dorm_floor) private TutorialRevampedDormFloor dormFloor;
    @Injector.InjectView(R.id.tutorial_build_dialogue_view) private TutorialDialogueView dialogueView;
    @Injector.InjectView(R.id.tutorial_build_gold_amount) private TextView goldAmountText;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentViewWithBareActionBarShell(R.layout.activity_tutorial_build);
        if (actionBar != null) {
            actionBar.setTitle("My Dorm");
        }
        goldAmountText.setText(TutorialStats.getGold(this) + "");

        // The roommate and the construction art stay hidden until the room is built; INVISIBLE
        // keeps their space in the layout.
        dormFloor.leftPerson.setVisibility(View.INVISIBLE);
        dormFloor.leftConstruct.setVisibility(View.INVISIBLE);

        dialogueView.setSpeechTitle("Tess");
        dialogueView.clearSpeechContent();
        dialogueView.addSpeechContent("This is your dorm! There's an empty room on the first floor.");
        dialogueView.addSpeechContent("Build it and someone fun will move in. Tap the door!");
        // The door only gets a click listener once the intro lines are closed, so the room cannot
        // be built before the player has read them.
        dialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
            @Override
            public void endOfScreenClickAnimation() {
                dormFloor.displayLeftArrow();
                dormFloor.leftDoor.setOnClickListener(v -> buildRoom());
            }
        };
        dialogueView.start();
    }

    private void buildRoom() {
        // Removing the listener first keeps a second tap from charging the room twice.
        dormFloor.leftDoor.setOnClickListener(null);
        dormFloor.leftArrow.clearAnimation();
        dormFloor.leftArrow.setVisibility(View.INVISIBLE);
        dormFloor.leftDoor.setVisibility(View.INVISIBLE);

        // Example: 1500 stored gold becomes 1000. The stored value and the label are written from
        // the same number so they stay equal.
        int gold = TutorialStats.getGold(this) - ROOM_COST;
        TutorialStats.updateGold(gold, this);
        goldAmountText.setText(gold + "");

        dormFloor.leftPerson.setVisibility(View.VISIBLE);

        dialogueView.clearSpeechContent();
        dialogueView.addSpeechContent("Your new roommate is in! Let's bring them along to the party.");
        // Replaces the door-step listener. The dialogue view reads its listener once per close, so
        // this one runs on the next close.
        dialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
            @Override
            public void endOfScreenClickAnimation() {
                Intent intent = new Intent(TutorialBuildActivity.this, TutorialRevampHomeActivity.class);
                // Forwarding the incoming extras keeps whatever earlier tutorial screens passed;
                // the home type is set afterwards, so it overrides any home type among them.
                if (getIntent().getExtras() != null) {
                    intent.putExtras(getIntent().getExtras());
                }
                intent.putExtra(TutorialRevampHomeActivity.HOME_TYPE_TAG, TutorialRevampHomeActivity.HOME_TYPE_PARTY_STAGE_TWO);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so the build cannot be
                // reached again.
                finish();
            }
        };
        dialogueView.start();
    }

    /**
     * Back is consumed, so the tutorial cannot be left from here.
     */
    @Override
    public boolean handleBackPress() {
        return true;
    }
}
