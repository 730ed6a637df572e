/*
 * Shows the tutorial's single quest screen, filled with scripted text and images instead of loaded
 * quest data. onLogin builds the layout, fills the NPC panel, sizes the scroll filler and attaches
 * two adapters whose rows come from the row position alone. Each tab header sets tasksTabSelected
 * and calls updateTabs, which shows one list and hides the other. Tapping the task row's hint icon
 * moves the tutorial arrow from that icon to the action bar's home button. A back press opens
 * TutorialRevampHomeActivity and finishes this screen.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.models.quest.QuestTask;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

public class TutorialQuestActivity extends TutorialActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.content)
    private RelativeLayout content;

    @Injector.InjectView(R.id.npc_message)
    private TextView dialogueMessage;

    @Injector.InjectView(R.id.quest_npc_name)
    private TextView npcName;

    @Injector.InjectView(R.id.quest_npc_portrait)
    private ImageView npc_portrait;

    @Injector.InjectView(R.id.quest_details_timer)
    private TextView timer;

    @Injector.InjectView(R.id.quest_details_timer_layout)
    private LinearLayout timerLayout;

    @Injector.InjectView(R.id.quest_tasks)
    private ListView quest_tasks;

    @Injector.InjectView(R.id.quest_rewards)
    private GridView quest_rewards;

    @Injector.InjectView(R.id.quest_tasks_tab_header)
    private MagicTextView quest_tasks_header;

    @Injector.InjectView(R.id.quest_rewards_tab_header)
    private MagicTextView quest_rewards_header;

    @Injector.InjectView(R.id.tutorial_arrow)
    private ImageView tutorialArrow;
    
    @Injector.InjectView(R.id.tutorial_arrow_2)
    private ImageView tutorialArrow2;

    @Injector.InjectView(R.id.quest_background_image)
    private ImageView background;

    /**
     * Starts true so the tasks list is the visible tab on first display; only the two header click
     * listeners change it afterwards.
     */
    boolean tasksTabSelected = true;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_quest));
        // The layout is set before any of the injected view fields above are used.
        setContentViewWithBareActionBarShell(R.layout.activity_quest);
        if (this.actionBar != null) {
            this.actionBar.setTitle("Story");
            // The home button does not navigate on its own: it hands off to the back-press
            // dispatcher, the same route as the system back key.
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
        dialogueMessage.setText("Hey, great to meet you! Stick with me, I'll show you how to party!");
        background.setImageResource(R.drawable.campusxhallyway_640x1008);

        npcName.setText("JD");
        npc_portrait.setImageResource(ata.squid.common.R.drawable.avatar_jd);

        // GONE rather than INVISIBLE, so the hidden timer row takes no space in the layout.
        timerLayout.setVisibility(View.GONE);

        // scroll view filler sized to a third of the screen height
        Space spacer = findViewById(R.id.scrollview_filler);
        ViewGroup.LayoutParams layoutParams = spacer.getLayoutParams();
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenHeight = displayMetrics.heightPixels;
        // Integer division truncates, so a 1920 px tall screen gives a 640 px filler and a 2000 px
        // screen gives 666 px.
        layoutParams.height = screenHeight / 3;
        
        // Both adapters start with no backing items; what they show comes from their getCount and
        // getView overrides.
        quest_tasks.setAdapter(new TutorialTasksAdapter(getBaseContext()));
        quest_rewards.setAdapter(new TutorialQuestRewardsAdapter(getBaseContext()));

        quest_tasks_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tasksTabSelected = true;
                updateTabs();
            }
        });

        quest_rewards_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tasksTabSelected = false;
                updateTabs();
            }
        });

        // Applies the starting tab state so the headers and lists match tasksTabSelected before
        // any click happens.
        updateTabs();
    }

    /**
     * Each branch sets selection, visibility and text color on both tabs, so no state is left over
     * from the previous choice: the chosen header gets black text and its list is shown, the other
     * gets white text and is hidden.
     */
    public void updateTabs() {
        if (tasksTabSelected) {
            quest_tasks_header.setSelected(true);
            quest_tasks.setVisibility(View.VISIBLE);
            quest_tasks_header.setTextColor(Color.BLACK);

            quest_rewards_header.setSelected(false);
            quest_rewards.setVisibility(View.GONE);
            quest_rewards_header.setTextColor(Color.WHITE);
        } else {
            quest_rewards_header.setSelected(true);
            quest_rewards.setVisibility(View.VISIBLE);
            quest_rewards_header.setTextColor(Color.BLACK);

            quest_tasks_header.setSelected(false);
            quest_tasks.setVisibility(View.GONE);
            quest_tasks_header.setTextColor(Color.WHITE);
        }
    }
    
    @Override
    public boolean handleBackPress() {
        // Back goes to the tutorial home screen with home_type set to "party_start". The activity
        // then finishes, and returning true reports the press as handled.
        Intent intent = new Intent(this, TutorialRevampHomeActivity.class);
        intent.putExtra("home_type", "party_start");

        startActivityLogged(this, intent);

        finish();
        return true;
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

    /**
     * Logs a fixed debug line before anything else, then starts the intent. A null intent is still
     * logged but starts nothing.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Always shows exactly one row, because getCount returns 1. getItem returns null for every
     * position, and getView never reads items; it fills the row with fixed values.
     */
    public class TutorialTasksAdapter extends ArrayAdapter<QuestTask> {

        public TutorialTasksAdapter(Context context) {
            super(context, R.layout.quest_task_item);
        }

        @Override
        public QuestTask getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated with the parent for its layout params but not attached, because the
                // ListView attaches returned rows itself.
                convertView = getLayoutInflater().inflate(R.layout.quest_task_item, parent, false);
            }

            TextView description = convertView.findViewById(R.id.quest_task_description);
            ProgressBar progressBar = convertView.findViewById(R.id.quest_tasks_progressbar);
            ImageView checkmark = convertView.findViewById(R.id.quest_task_checkmark);
            ImageView hint_icon = convertView.findViewById(R.id.quest_tasks_hint_icon);
            MagicTextView progress_text = convertView.findViewById(R.id.quest_task_progress_text);

            description.setText("Complete JD's party!");
            
            // Each time the row is bound, tutorialArrow2 is passed to the helper with this row's
            // hint icon as its target, using the bottom position.
            TutorialArrowHelper.setTutorialArrow(TutorialQuestActivity.this, tutorialArrow2, hint_icon, content, "POSITION_BOTTOM");

            // A max of 1 with progress 0 gives an empty bar that matches the "0/1" text. The
            // checkmark stays hidden because the task is never shown as done here.
            progressBar.setMax(1);
            progressBar.setProgress(0);
            checkmark.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progress_text.setText("0/1");
            progress_text.setVisibility(View.VISIBLE);
            
            // On a hint tap the dialog opens, the first arrow is retargeted to the home button
            // when there is an action bar, and the second arrow's animation is cleared and the
            // arrow hidden, so only one arrow points at a time.
            hint_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityUtils.showAlertDialog(TutorialQuestActivity.this,
                            "Follow the arrows to go to the Party. Complete actions by hitting "
                            + "the action bar at the bottom of the screen!",
                            "Hint");
                    if (actionBar != null) {
                        TutorialArrowHelper.setTutorialArrow(TutorialQuestActivity.this, tutorialArrow, actionBar.findViewById(R.id.actionbar_home_btn), content, "POSITION_BOTTOM");
                    }
                    tutorialArrow2.clearAnimation();
                    tutorialArrow2.setVisibility(View.GONE);
                }
            });

            return convertView;
        }

        @Override
        public int getCount() {
            return 1;
        }

    }

    /**
     * Shows two reward cells, because getCount returns 2. Position 0 is "+500" with the cash icon,
     * and every other position, which is only position 1, is "+1" with the beer fridge image.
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
                description.setText("+500");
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
