/*
 * Shows Tess's room while her dialogue plays and pans the room background left and then right.
 * Touch scrolling of the scroll view is blocked. When the dialogue view reports
 * beginningOfScreenClickAnimation, the background becomes clickable and the tap-to-continue text
 * appears. A tap then starts TutorialRoomActivity, and back presses lead nowhere.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

import com.qwerjk.better_text.SupportMagicTextView;
import com.safedk.android.utils.Logger;

public class TutorialNPCRoomActivity extends TutorialActivity {

    /**
     * Returning true from the touch listener marks every event as consumed, so the scroll view
     * never scrolls under the player's finger and moves only by the animation; both parameters are
     * unused.
     */
    private static boolean consumeScrollTouch(
            View view, MotionEvent theMotionEvent) {
        return true;
    }

    TutorialDialogueView dialogueView;
    HorizontalScrollView scrollView;
    SupportMagicTextView tapToContinue;
    ImageView roomBackground;
    Animation slideLeft;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentViewWithBareActionBarShell(R.layout.activity_tutorial_npcroom);

        if (actionBar != null) {
            actionBar.setTitle("Tess' Room");
        }
        // The home action does nothing, so the home button cannot leave this step.
        actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled){
            @Override
            public void performAction(View view) { }
        });

        // Loaded here, but started on the background only after its listener is attached below.
        slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_room_slow);

        roomBackground = (ImageView) findViewById(R.id.tutorial_npc_room_background);
        tapToContinue = (SupportMagicTextView)findViewById(R.id.tutorial_npc_room_tap_to_continue);
        scrollView = (HorizontalScrollView)findViewById(R.id.tutorial_npc_room_scroll_view);
        scrollView.setOnTouchListener((view, motionEvent) -> { return consumeScrollTouch(view, motionEvent); });

        dialogueView = (TutorialDialogueView) findViewById(R.id.tutorial_npc_room_dialogue_view);
        dialogueView.setSpeechTitle("Tess");
        dialogueView.addSpeechContent("This is MY dorm room! Isn't it gorgeous? Let's find your room now...");
        dialogueView.start();

        final Intent intent = new Intent(this, TutorialRoomActivity.class);

        // Chains the animations: when the slide left ends, a slide right is loaded and run on the
        // same background, panning it back; the callbacks of that second animation do nothing.
        slideLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation slideRight = AnimationUtils.loadAnimation(getApplication(), R.anim.slide_right_room_slow);
                slideRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Nothing
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // Nothing
                    }
                });
                roomBackground.startAnimation(slideRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing
            }
        });

        roomBackground.startAnimation(slideLeft);

        // The listener acts only on beginningOfScreenClickAnimation. Until then the background has
        // no click listener, so the player cannot leave before the dialogue signals it.
        dialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
            @Override
            public void beginningOfScreenClickAnimation() {
                // Reuses the intent built above, so each tap starts a new TutorialRoomActivity.
                roomBackground.setOnClickListener(v -> startRoomActivity(intent, v));
                tapToContinue.setVisibility(View.VISIBLE);
            }

            private void startRoomActivity(Intent intent, View v) {
                startActivityLogged(TutorialNPCRoomActivity.this, intent);
            }

            // Logs the call, then starts the activity; a null intent is ignored.
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        };
    }

    @Override
    public boolean handleBackPress() {
        // Returns true without navigating, so a back press never leaves this step.
        return true;
    }

}
