/*
 * Shows the tutorial's quest-complete screen with scripted content. onLogin sets the layout and
 * points the tutorial arrow at the button. It then fills the NPC and completion message, plays a
 * scale-in on the completed icon and fills a two-cell reward grid. Pressing the button sends a
 * metrics ping and calls completeTutorial, which opens TutorialCompleteScreen and finishes this
 * activity. Back presses are reported as handled without navigating, so the button is the way
 * forward.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import ata.common.ActionBar;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RegistrationManager;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.safedk.android.utils.Logger;

public class TutorialQuestResultActivity extends TutorialActivity implements ActivityNavigator {

    private static final String FIREBASE_EVENT_TUTORIAL_COMPLETE_TAG = "TUTORIAL_COMPLETE";

    @Injector.InjectView(R.id.content)
    private RelativeLayout content;

    @Injector.InjectView(R.id.tutorial_arrow)
    private ImageView tutorialArrow;


    /**
     * Returns true without doing any work, so a back press is reported as handled and this screen
     * stays open.
     */
    @Override
    public boolean handleBackPress() {
        return true;
    }

    /**
     * Starts TutorialCompleteScreen first and then finishes, so this screen is not left behind in
     * the back stack.
     */
    public void completeTutorial() {
        RegistrationManager registrationManager = SquidApplication.sharedApplication.registrationManager;
        startActivityLogged(TutorialQuestResultActivity.this,
                new Intent(TutorialQuestResultActivity.this, TutorialCompleteScreen.class));
        finish();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_quest_result));
        setContentViewWithBareActionBarShell(R.layout.activity_quest_result);
        if (this.actionBar != null) {
            this.actionBar.setTitle("Story");
            this.actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
                @Override
                public void performAction(View view) {
                    getOnBackPressedDispatcher().onBackPressed();
                }

                @Override
                public void setView(View view) {
                }
            });
        }

        // The arrow is placed above the button ("POSITION_TOP"). This runs after the layout is
        // set, so findViewById can find the button.
        TutorialArrowHelper.setTutorialArrow(TutorialQuestResultActivity.this, tutorialArrow, findViewById(R.id.button), content, "POSITION_TOP");

        ImageView npc_portrait = findViewById(R.id.quest_result_npc_portrait);
        npc_portrait.setImageResource(ata.squid.common.R.drawable.avatar_jd);
        ImageView questResultBackground = findImageViewById(R.id.background);
        questResultBackground.setImageResource(ata.squid.common.R.drawable.tuturial_quest_night);

        TextView buttonView = findTextViewById(R.id.button);
        TextView npcName = findTextViewById(R.id.quest_npc_name);
        npcName.setVisibility(View.VISIBLE);
        npcName.setText("JD");

        // scroll view filler sized to a third of the screen height
        Space spacer = findViewById(R.id.scrollview_filler);
        ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        // The same third-of-screen filler: a 2400 px tall screen gives 800 px.
        layoutParams.height = (screenHeight / 3);

        TextView completedMessage = findTextViewById(R.id.completed_message);
        completedMessage.setText("Dude, that was SICK! You really know how to party! Let's head back to the dorm.");
        View completedIcon = findImageViewById(R.id.completed_icon);
        completedIcon.setVisibility(View.VISIBLE);

        // Scales from 5x down to 1x on both axes, with the pivot at half the view's own width and
        // height, so the icon shrinks toward its center. With tension 1 the overshoot briefly goes
        // past the end value, below 1x, before settling at normal size within 600 ms.
        Animation animation = new ScaleAnimation(5.0f, 1.0f, 5.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(600);
        animation.setInterpolator(new OvershootInterpolator(1));
        completedIcon.startAnimation(animation);

        View completedContainer = findViewById(R.id.completed_container);
        completedContainer.setVisibility(View.VISIBLE);

        TextView rewardTitle = findTextViewById(R.id.rewards_title);
        rewardTitle.setText("REWARDS (1)");

        GridView rewards_grid = findViewById(R.id.rewards);
        // The adapter is given the activity itself as its context; it inflates cells with the
        // grid's own context.
        rewards_grid.setAdapter(new TutorialQuestRewardsAdapter(TutorialQuestResultActivity.this));
        buttonView.setText("Collect and Go Home");

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The metrics ping is sent before completeTutorial, so it goes out before the
                // activity finishes.
                TutorialQuestResultActivity.this.metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_collect));
                completeTutorial();
            }
        });
    }

    @Override
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    @Override
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same shape as the quest screen's rewards adapter: two cells built from the position, with
     * getItem returning null. Position 0 shows "+2,500" cash, and position 1 shows "+1" beer
     * fridge.
     */
    public class TutorialQuestRewardsAdapter extends ArrayAdapter<ShowcaseItem> {

        public TutorialQuestRewardsAdapter(Context context) {
            super(context, R.layout.quest_reward_items);
        }

        @Override
        public ShowcaseItem getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.quest_reward_items, parent, false);
            }

            TextView description = convertView.findViewById(R.id.quest_item_text);
            ImageView rewardImage = convertView.findViewById(R.id.quest_item_image);

            if (position == 0) {
                description.setText("+2,500");
                rewardImage.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
            } else {
                description.setText("+1");
                rewardImage.setImageResource(ata.squid.common.R.drawable.tutorial_beer_fridge);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
