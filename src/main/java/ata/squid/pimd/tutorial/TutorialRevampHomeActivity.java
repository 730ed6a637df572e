/*
 * Builds the tutorial home screen and configures it from the "home_type" extra, which picks which
 * control is highlighted and where a tap leads. Stat bars and gold come from TutorialStats, and
 * the avatar id comes from the new-tutorial shared preferences. In the quest-start state the phone
 * button rings in a loop: three wiggle cycles, a one-second pause, then again. Tapping the phone
 * stops the ringing and overlays TutorialQuestStartFragment. The party, dorm and quest-complete
 * states each start another tutorial activity and pass on extras as needed. Back presses are
 * always consumed, so this screen can only be left through the highlighted control.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ata.common.ActionBar;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.lang.reflect.Method;

public class TutorialRevampHomeActivity extends TutorialActivity {
    @Injector.InjectView(R.id.home_tab_missions) private ImageButton jobsButton;
    @Injector.InjectView(R.id.quest_badge) private FrameLayout questBadge;
    @Injector.InjectView(R.id.content) private RelativeLayout content;
    @Injector.InjectView(R.id.quest_phone_button) private FrameLayout questButton;
    @Injector.InjectView(R.id.quest_iphone_mask) private RelativeLayout questiPhoneMask;
    @Injector.InjectView(R.id.tutorial_arrow) private ImageView tutorialArrow;
    @Injector.InjectView(R.id.iphone_npc_image) private ImageView iphoneNpcImage;
    @Injector.InjectView(R.id.iphone_mask) private ImageView iPhoneMask;

    @Injector.InjectView(R.id.dorm_button) private View dormButton;
    @Injector.InjectView(R.id.tutorial_home_party_frame) private FrameLayout partyFrame;
    @Injector.InjectView(R.id.tutorial_home_party_button) private Button partyButton;
    @Injector.InjectView(R.id.tutorial_home_party_arrow) private ImageView partyArrow;
    @Injector.InjectView(R.id.soldiers_progress) private ProgressBar strengthProgress;
    @Injector.InjectView(R.id.soldiers_amount) private MagicTextView strengthAmount;
    @Injector.InjectView(R.id.spies_progress) private ProgressBar intProgress;
    @Injector.InjectView(R.id.spies_amount) private MagicTextView intAmount;
    @Injector.InjectView(R.id.narrative_overlay) private View narrativeOverlay;
    @Injector.InjectView(R.id.home_avatar_image) private ImageView avatar;
    @Injector.InjectView(R.id.gold_amount) private TextView goldAmountText;
    @Injector.InjectView(R.id.narrative_text) private TextView narrativeText;
    @Injector.InjectView(R.id.bottom_tabs) private FrameLayout bottomTabs;

    /**
     * Extra key for the state; onLogin compares its value with the constants below, and a value
     * matching none of them leaves only the stats and avatar set up.
     */
    public static final String HOME_TYPE_TAG = "home_type";
    public static final String HOME_TYPE_PARTY_START = "party_start";
    public static final String HOME_TYPE_PARTY_QUEST_START = "party_quest_start";
    public static final String HOME_TYPE_QUEST_COMPLETE = "quest_complete";
    public static final String HOME_TYPE_DORM = "dorm";
    public static final String HOME_TYPE_PARTY_STAGE_TWO = "party_stage_two";
    // Removes mask ringing animation
    private void cleariPhoneMaskAnim(){
        if(questiPhoneMask != null && questiPhoneMask.getAnimation() != null){
            questiPhoneMask.getAnimation().setAnimationListener(null);
            questiPhoneMask.clearAnimation();
        }
    }

    /**
     * One ring cycle is a 400 ms lift, five 140 ms wiggles and a 400 ms drop, for 400 + 5×140 +
     * 400 = 1500 ms. Two clones start at 1500 and 3000 ms, so three cycles play back to back over
     * 4500 ms before the listener pauses and restarts them.
     */
    private void startRingingAnimation(){
        AnimationSet animationSet = new AnimationSet(true);
        // X stays fixed while Y moves by -0.2 of the view's own height, so the view rises by a
        // fifth of its height.
        Animation wiggle = new TranslateAnimation(TranslateAnimation.ABSOLUTE,0.0f,TranslateAnimation.ABSOLUTE,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,-0.2f);
        wiggle.setDuration(400);
        animationSet.addAnimation(wiggle);

        // Holds the start offset for the next piece of the cycle and moves forward as each piece
        // is added.
        int runningDuration = 400;

        // i runs from 0 to 4, giving five wiggles. Each wiggle is +20° for 35 ms, -40° for 70 ms,
        // then +20° for 35 ms, all pivoting at half the width and 30% of the height, which totals
        // 140 ms.
        for(int i = 0; i <= 4; i++) {
            wiggle = new RotateAnimation(0.0f, 20.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.3f);
            wiggle.setDuration(35);
            wiggle.setStartOffset(runningDuration);
            animationSet.addAnimation(wiggle);

            wiggle = new RotateAnimation(0.0f, -40.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.3f);
            wiggle.setDuration(70);
            wiggle.setStartOffset(runningDuration + 35);
            animationSet.addAnimation(wiggle);

            wiggle = new RotateAnimation(0.0f, 20.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.3f);
            wiggle.setDuration(35);
            wiggle.setStartOffset(runningDuration + 35 + 70);
            animationSet.addAnimation(wiggle);

            runningDuration += 140;
        }
        // Moves the view by +0.2 of its height over 400 ms, starting once the wiggles are done.
        wiggle = new TranslateAnimation(TranslateAnimation.ABSOLUTE,0.0f,TranslateAnimation.ABSOLUTE,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.2f);
        wiggle.setDuration(400);
        wiggle.setStartOffset(runningDuration);
        animationSet.addAnimation(wiggle);

        // After the five wiggles and this step, runningDuration equals one full cycle: 400 + 700 +
        // 400 = 1500.
        runningDuration += 400;

        Animation animation2 = null, animation3 = null;
        try {
            // Animation.clone is protected, so it is looked up and made accessible through
            // reflection to copy the whole set twice.
            Method method = Animation.class.getDeclaredMethod("clone");
            method.setAccessible(true);

            animation2 = (Animation) method.invoke(animationSet);
            animation3 = (Animation) method.invoke(animationSet);
        } catch (Exception e){}

        // The copies start at 1500 ms and 3000 ms, so each cycle begins as the previous one ends.
        animation2.setStartOffset(runningDuration);
        animation3.setStartOffset(2*runningDuration);

        final AnimationSet finalAnimation = new AnimationSet(true);
        finalAnimation.addAnimation(animationSet);
        finalAnimation.addAnimation(animation2);
        finalAnimation.addAnimation(animation3);
        finalAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The phone uses the mask image while ringing, and onAnimationEnd switches it back
                // to the plain phone image.
                iPhoneMask.setImageResource(ata.squid.common.R.drawable.homescreen_quest_iphone_mask);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iPhoneMask.setImageResource(ata.squid.common.R.drawable.homescreen_quest_iphone);
                // After a 1000 ms pause the same set is reset and restarted, so ringing repeats
                // until cleariPhoneMaskAnim removes this listener.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        finalAnimation.reset();
                        questiPhoneMask.startAnimation(finalAnimation);
                    }
                }, 1000);

            }

            @Override public void onAnimationRepeat(Animation animation) {}
        });
        questiPhoneMask.startAnimation(finalAnimation);

    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentViewWithBareActionBarShell(R.layout.activity_tutorial_revamp_home);

        SharedPreferences sharedPrefs = getSharedPreferences(NEW_TUTORIAL_PREFS, MODE_PRIVATE);
        // 12333 is the fallback used when no avatar has been stored under "tutorial_avatar".
        int avatarId = sharedPrefs.getInt("tutorial_avatar", 12333);
        core.mediaStore.fetchAvatarImage(3, avatarId, 0, false, avatar);

        String homeType = getIntent().getStringExtra(HOME_TYPE_TAG);

        final Animation bounceAnimation = AnimationUtils.loadAnimation(
                this,
                R.anim.tutorial_button_up_down
        );
        // Set progress bars and text
        strengthProgress.setProgress((int)(((double)TutorialStats.getStrength(this) / TutorialStats.getMaxStrength(this))*100));
        // Like the strength bar above, this is a percentage of the maximum. The cast to double
        // avoids integer division: 30 of 120 gives 0.25 × 100 = 25 rather than 0.
        intProgress.setProgress((int)(((double)TutorialStats.getIntelligence(this) / TutorialStats.getMaxIntelligence(this))*100));
        strengthAmount.setText(TutorialStats.getStrength(this)+"");
        intAmount.setText(TutorialStats.getIntelligence(this)+"");
        goldAmountText.setText(TutorialStats.getGold(this)+"");

        // The home action does nothing, so the action-bar button cannot leave this screen.
        actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
            @Override
            public void performAction(View v) {}
        });

        if(homeType.equals(HOME_TYPE_PARTY_QUEST_START)){
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, questButton, content, "POSITION_BOTTOM");
            questBadge.setVisibility(View.VISIBLE);
            questButton.setVisibility(View.VISIBLE);

            startRingingAnimation();

            // The tap stops the ringing and hides the arrow, then adds the quest-start fragment
            // over the content area. commitAllowingStateLoss lets the commit go through even after
            // state has been saved.
            questiPhoneMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cleariPhoneMaskAnim();
                    tutorialArrow.clearAnimation();
                    tutorialArrow.setVisibility(View.INVISIBLE);

                    Bundle bundle = new Bundle();
                    Fragment fragment = new TutorialQuestStartFragment();
                    fragment.setArguments(bundle);
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    trans.add(R.id.content, fragment);
                    trans.commitAllowingStateLoss();
                }
            });
        } else if(homeType.equals(HOME_TYPE_PARTY_START) || homeType.equals(HOME_TYPE_PARTY_STAGE_TWO)){
            partyFrame.setVisibility(View.VISIBLE);
            partyArrow.setVisibility(View.VISIBLE);
            partyArrow.startAnimation(bounceAnimation);
            questBadge.setVisibility(View.INVISIBLE);
            questButton.setVisibility(View.VISIBLE);
            // Make party button switch to party start activity
            final Intent intent = new Intent(this, TutorialPartyActivity.class);
            if(homeType.equals(HOME_TYPE_PARTY_STAGE_TWO)) {
                intent.putExtra("stage", 2);
                // The incoming extras are copied after "stage" is set, so an incoming "stage"
                // value would replace the 2.
                intent.putExtras(getIntent().getExtras());
            }

            partyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivitySafely(TutorialRevampHomeActivity.this, intent);
                }
            });
        } else if(homeType.equals(HOME_TYPE_DORM)){
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, dormButton, content, "POSITION_BOTTOM");
            questBadge.setVisibility(View.INVISIBLE);
            questButton.setVisibility(View.VISIBLE);
            dormButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is removed on the first tap, so a second tap cannot start a
                    // second build activity.
                    dormButton.setOnClickListener(null);
                    Intent intent = new Intent(TutorialRevampHomeActivity.this, TutorialBuildActivity.class);
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }

                    startActivitySafely(TutorialRevampHomeActivity.this,intent);
                }
            });
	    } else if(homeType.equals(HOME_TYPE_QUEST_COMPLETE)){
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, questButton, content, "POSITION_BOTTOM");
            questBadge.setVisibility(View.VISIBLE);
            questButton.setVisibility(View.VISIBLE);
            questiPhoneMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is a one-shot handler like the dorm button: the listener is removed
                    // before navigating.
                    questiPhoneMask.setOnClickListener(null);
                    Intent intent = new Intent(TutorialRevampHomeActivity.this, TutorialQuestlineActivity.class);
                    // Setting "quest_completed" to true makes TutorialQuestlineActivity show its
                    // completed branch, whose row leads to the quest result screen.
                    intent.putExtra("quest_completed", true);
                    if (getIntent().getExtras() != null) {
                        intent.putExtra("quest_completed", true);
                    }
                    startActivitySafely(TutorialRevampHomeActivity.this, intent);
                }
            });
	    }

    }

    @Override
    public boolean handleBackPress() {
        // Every back press is consumed and ignored, so the user cannot leave the tutorial home
        // this way.
        return true;
    }

    // Logs the call and starts the activity, skipping a null intent
    private static void startActivitySafely(Context context, Intent intent) {
        // The log line runs before the null check, so a call is logged even when no activity
        // starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
