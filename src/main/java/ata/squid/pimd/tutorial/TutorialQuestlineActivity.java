/*
 * Shows a tutorial story screen with one hard-coded quest row, and the "quest_completed" boolean
 * extra picks between its two states. When the quest is unfinished, the row shows no status and
 * back is allowed: handleBackPress then opens TutorialHomeActivity with "home_type" set to "jobs".
 * When it is finished, the row shows a completed status and a speech bubble, the tutorial arrow
 * moves onto it, and tapping it opens TutorialQuestResultActivity. onLogin builds the screen and
 * sets allowBack, which handleBackPress reads afterwards. Each screen this one opens receives this
 * screen's extras and then finishes it.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActionBar;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

public class TutorialQuestlineActivity extends TutorialActivity implements ActivityNavigator {
    @Injector.InjectView(R.id.questline_linear_layout) LinearLayout questlineLinearLayout;
    @Injector.InjectView(R.id.questline_tab_stories_button) public TextView storiesButton;
    @Injector.InjectView(R.id.questline_tab_history_button) public TextView historyButton;
    @Injector.InjectView(R.id.tutorial_arrow) private ImageView tutorialArrow;
    @Injector.InjectView(R.id.content) private FrameLayout content;

    /**
     * Stays false unless onLogin finds the quest unfinished; while false, back presses are
     * swallowed and nothing happens.
     */
    boolean allowBack = false;
    @Override
    public boolean handleBackPress() {
        if (allowBack) {
            Intent intent = new Intent(this, TutorialHomeActivity.class);
            // Extras are copied before "home_type" is set, so "jobs" replaces any "home_type"
            // value carried in from the previous screen.
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            intent.putExtra("home_type", "jobs");
            startActivitySafely(this,intent);
            // Finishing removes this screen, so going back from the home screen does not return
            // here.
            finish();
        }

        return true;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentViewWithBareActionBarShell(R.layout.questline);

        if (actionBar != null) {
            actionBar.setTitle("Stories");
            // The home button forwards to the back-press dispatcher instead of acting on its own,
            // so it is gated the same way as a hardware back press.
            actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
                @Override
                public void performAction(View view) {
                    getOnBackPressedDispatcher().onBackPressed();
                }
                @Override public void setView(View v) {}
            });
        }


        if (actionBar != null) {
            // The arrow first points at the home button; the completed branch below points it at
            // the quest row instead.
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, actionBar.findViewById(R.id.actionbar_home_btn), content, "POSITION_BOTTOM");
        }
        // The tabs are for display only: neither responds to taps, and the stories tab stays shown
        // as selected.
        storiesButton.setClickable(false);
        historyButton.setClickable(false);
        storiesButton.setSelected(true);

        // The row is inflated with no parent, so it has no layout params of its own; the params on
        // the next lines are required before it is added.
        RelativeLayout item = (RelativeLayout) getLayoutInflater().inflate(R.layout.quests_item, null, false);

        // Converts 140 dp to pixels for the row height; for example, at a density of 2.0 the row
        // is 280 px tall.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,pixels));
        // Index 0 puts the row above whatever the layout already contains.
        questlineLinearLayout.addView(item,0);


        MagicTextView npcNameText = item.findViewById(R.id.quest_item_npc_name);
        MagicTextView questDescription = item.findViewById(R.id.quest_description);
        View statusBarView = item.findViewById(R.id.quest_status_bar);
        ImageView statusIcon = item.findViewById(R.id.quest_status_icon);
        MagicTextView statusText = item.findViewById(R.id.quest_status);
        TextView timerText = item.findViewById(R.id.quest_timer);
        ImageView playerImage = item.findViewById(R.id.quest_npc_image);
        ImageView speechBubble = item.findViewById(R.id.quest_speech_bubble);

        npcNameText.setText("JD");
        questDescription.setText("Complete a party");
        playerImage.setImageResource(R.drawable.avatar_jd_half);

        timerText.setVisibility(View.GONE);
        // Falls back to false when the key is absent, so the unfinished branch is the default.
        boolean completed = getIntent().getExtras().getBoolean("quest_completed", false);
        if(!completed){
            metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_questline_ongoing));
            statusIcon.setVisibility(View.GONE);
            statusBarView.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            // Back is enabled only in the unfinished state; the completed state can be left only
            // by tapping the row.
            allowBack = true;
        }else{
            metricsManager.pingTutorial(getResources().getString(R.string.tutorial2_questline_finished));
            statusText.setText("COMPLETED");
            statusText.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(ata.squid.common.R.drawable.quest_status_giftbox);
            statusIcon.setVisibility(View.VISIBLE);
            statusBarView.setBackgroundResource(ata.squid.common.R.drawable.quest_statusbar_completed);
            speechBubble.setVisibility(View.VISIBLE);
            // Moves the arrow from the home button onto the row, which is now the only way
            // forward.
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, item, content, "POSITION_BOTTOM");

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TutorialQuestlineActivity.this, TutorialQuestResultActivity.class);
                    if (getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivitySafely(TutorialQuestlineActivity.this,intent);
                    finish();
                }
            });
        }


    }

    @Override
    public void onPetsButtonClicked(View v) {
        // Each menu button plays the shared click effect first, then opens its screen.
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    @Override
    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    // Logs the call and starts the activity, skipping a null intent
    public static void startActivitySafely(Context context, Intent intent) {
        // The log line runs before the null check, so a call is logged even when no activity
        // starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
