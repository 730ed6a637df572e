/*
 * Tutorial home for the jobs step. The home_type extra picks one of two set-ups. The default shows
 * the jobs button with an arrow under it and leads to the job screen. "collect" adds the job's pay
 * to the stored gold, then shows a continue button leading to the quest line with the quest marked
 * completed. Either way, next forwards all incoming extras and finishes this screen.
 */
package ata.squid.pimd.tutorial;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

/**
 * Tutorial home of the jobs part, set up by the home_type extra: "jobs" points at the jobs
 * button, "collect" pays the job's gold_amount into the tutorial gold and points on to the
 * finished quest. Incoming extras (the avatar) are passed along.
 */
public class TutorialHomeActivity extends TutorialActivity {
    @Injector.InjectView(R.id.tutorial_home_content) private FrameLayout content;
    @Injector.InjectView(R.id.tutorial_home_arrow) private ImageView tutorialArrow;
    @Injector.InjectView(R.id.tutorial_home_gold_amount) private TextView goldAmountText;
    @Injector.InjectView(R.id.tutorial_home_jobs_button) private Button jobsButton;
    @Injector.InjectView(R.id.tutorial_home_continue_button) private Button continueButton;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentViewWithBareActionBarShell(R.layout.activity_tutorial_home);
        if (actionBar != null) {
            actionBar.setTitle("Home");
        }

        // Anything other than "collect", a missing extra included, gives the jobs set-up.
        String homeType = getIntent().getStringExtra(TutorialRevampHomeActivity.HOME_TYPE_TAG);
        if ("collect".equals(homeType)) {
            // Paid once: the extra is removed, so a resume does not pay it again.
            int gold = TutorialStats.getGold(this) + getIntent().getIntExtra("gold_amount", 0);
            TutorialStats.updateGold(gold, this);
            getIntent().removeExtra("gold_amount");
            jobsButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.VISIBLE);
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, continueButton, content, "POSITION_BOTTOM");
            // Passing true adds quest_completed for the quest-line screen.
            continueButton.setOnClickListener(v -> next(TutorialQuestlineActivity.class, true));
        } else {
            jobsButton.setVisibility(View.VISIBLE);
            continueButton.setVisibility(View.GONE);
            TutorialArrowHelper.setTutorialArrow(this, tutorialArrow, jobsButton, content, "POSITION_BOTTOM");
            jobsButton.setOnClickListener(v -> next(TutorialJobActivity.class, false));
        }
        // Written after any payout, so the label shows the updated total.
        goldAmountText.setText(TutorialStats.getGold(this) + "");
    }

    private void next(Class<?> screen, boolean questCompleted) {
        Intent intent = new Intent(this, screen);
        // Extras are copied before quest_completed is added, so the avatar and other incoming
        // values carry on.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        if (questCompleted) {
            intent.putExtra("quest_completed", true);
        }
        startActivity(intent);
        // Finished so back cannot reopen this tutorial step.
        finish();
    }

    /**
     * Back is consumed, so the tutorial cannot be left from here.
     */
    @Override
    public boolean handleBackPress() {
        return true;
    }
}
