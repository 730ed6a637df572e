/*
 * Static helpers for the competition screens: countdown text and colour, reward captions, item
 * overages, uncollected-reward counts, grid column counts and progress-bar fill. Times come from
 * the shared application's server clock, and item limits come from the shared tech tree.
 * getTimerText and isTimerTextRed test the same states, so the text and its colour change
 * together, and newTimerRunnable repackages that pair so it can be rerun.
 * setupProgressBarBreakpoints rebuilds a star marker for each reward threshold. It also sets the
 * bar's percentage, either linearly against the top threshold or with an equal share of the bar
 * for each reward.
 */
package ata.squid.common.competition;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ata.core.ATAApplication;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.CompetitionRewardThresholdType;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.tech_tree.TechTree;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompetitionUtils 
{
    public static String COMPETITION_SHARED_PREFS = "competition_shared_prefs";
    
    /**
     * Both sizes are in dp; calculateNumColumns multiplies them by the screen density to get
     * pixels.
     */
    static float REWARDS_RECYCLER_VIEW_MARGIN_HORIZONTAL = 26f;
    static float REWARD_ITEM_WIDTH_DP = 90f;

    /**
     * Sets the countdown text and makes it red or black; newTimerRunnable calls this each time it
     * runs.
     */
    public static void adjustTimerTextView(CompetitionInstance competitionInstance, UserCompetition competitionProgress,
            TextView timerTextView) {
        timerTextView.setText(CompetitionUtils.getTimerText(competitionInstance, competitionProgress));

        if (CompetitionUtils.isTimerTextRed(competitionInstance, competitionProgress)) {
            timerTextView.setTextColor(Color.RED);
        } else {
            timerTextView.setTextColor(Color.BLACK);
        }
    }

    public static int calculateNumColumns(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float dpHeight = displayMetrics.widthPixels;
        // Despite its name, dpHeight holds the screen width in pixels; the horizontal margin is
        // taken off both sides.
        float dpWidth = dpHeight - (displayMetrics.density * CompetitionUtils.REWARDS_RECYCLER_VIEW_MARGIN_HORIZONTAL * 2);

        // Example: width 1080 px at density 2 gives 1080 - 2*26*2 = 976 px usable; each item is
        // 2*90 = 180 px, so 976/180 = 5.42 truncates to 5 columns.
        return (int) (dpWidth / (displayMetrics.density * CompetitionUtils.REWARD_ITEM_WIDTH_DP));
    }

    public static String formatRandomizedTheme(CompetitionRandomizedProperty theme) {
        if(theme != null) {
            return theme.title + ": " + theme.description;
        }
        else {
            return "";
        }
    }

    /**
     * Builds one "\n<count> <item name>" line for each item reward that would push an owned item
     * past its max count, or returns "" if there are none. Example: 8 owned, reward of 5, max 10
     * gives "\n3 <name>".
     */
    public static String getFormattedRewardItemOverages(Inventory inventory, CompetitionInstance competitionInstance, UserCompetition competitionProgress, int tierIndex) {
        TechTree techTree = SquidApplication.sharedApplication.techTree;
        String overagesText = "";

        CompetitionReward rewardTier = competitionInstance.getCompetitionRewardTier(competitionProgress, tierIndex);
        List<Reward> rewards = rewardTier.rewards;
        for (Reward reward : rewards) {
            // Only item rewards the player already holds are checked; a reward for an unowned item
            // is skipped even if its amount alone is above the max.
            if (reward.rewardType!=ShowcaseItem.RewardType.ITEM.toInteger() || !inventory.hasItem(reward.rewardId)) {
                continue;
            }
            int userItemCount = inventory.getItem(reward.rewardId).getCount();
            int maxCount = techTree.getItem(reward.rewardId).getMaxCount();
            // Items whose max count is 0 are skipped, so they never report an overage.
            if (maxCount==0){
                continue;
            }
            int overage = userItemCount + reward.amount - maxCount;
            if (overage>0) {
                overagesText += "\n" + (overage + " " + techTree.getItem(reward.rewardId).name);
            }
        }

        return overagesText;
    }

    /**
     * Returns the largest thresholdMin as a float. The running max starts at 0, so an empty list
     * or all non-positive thresholds yield 0.
     */
    public static float getMaxPointsThreshold(List<CompetitionReward> rewardsList) {
        int maxPointsTheshold = 0;
        for (CompetitionReward reward : rewardsList) {
            if(reward.thresholdMin > maxPointsTheshold) {
                maxPointsTheshold = reward.thresholdMin; }
        }
        return (float)maxPointsTheshold;
    }

    /**
     * Sums the sizes of the uncollected-level lists across the given instances. An instance with
     * no entry in the map, or with a null list, adds nothing.
     */
    public static int getNumberOfUncollectedRewards(List<CompetitionInstance> competitionInstances, Map<Integer, UserCompetition> competitionProgressMap) {
        int numUncollected = 0;
        for (CompetitionInstance competionInstance : competitionInstances) {
            UserCompetition progress = competitionProgressMap.get( competionInstance.instanceId );
            if( progress == null || progress.uncollectedLevels == null ) {
                continue; }
            if( !progress.uncollectedLevels.isEmpty() ) {
                numUncollected += progress.uncollectedLevels.size();
            }
        }
        return numUncollected;
    }

    /**
     * Score rewards read "Gain N points". Rank rewards read as a named place for single ranks 1 to
     * 3, otherwise as a range. Any other threshold type gives "".
     */
    public static String getRewardText(CompetitionReward reward) {
        int rewardType = reward.thresholdType;
        String text;
        if(rewardType == CompetitionRewardThresholdType.SCORE_ABSOLUTE.value) {
            text = "Gain "+Utility.formatDecimal(reward.thresholdMin, true)+" points";
        }
        else if(rewardType == CompetitionRewardThresholdType.RANK.value) {
            // A 1st-place reward also matches when thresholdMax is 0 or negative, that is, when no
            // upper bound is given.
            if (reward.thresholdMin == 1 && reward.thresholdMax <= 1) {
                text = "1st place reward";
            }
            else if (reward.thresholdMin == 2 && reward.thresholdMax == 2) {
                text = "2nd place reward";
            }
            else if (reward.thresholdMin == 3 && reward.thresholdMax == 3) {
                text = "3rd place reward";
            }
            else if (reward.thresholdMax > 0){
                text = "Place in the top "+Utility.formatDecimal(reward.thresholdMin, true)+" to "+Utility.formatDecimal(reward.thresholdMax, true);
            }
            else {
                text = "Place in the top "+ TunaUtility.formatDecimal(reward.thresholdMin);
            }
        }
        else {
            text = "";
        }
        return text;
    }

    /**
     * Returns the score as a percentage of the highest reward threshold, capped at 100.
     */
    public static int getScoreForProgressBar(CompetitionInstance competitionInstance, UserCompetition competitionProgress) {
        List<CompetitionReward> orderedRewards = new ArrayList<>();
        competitionInstance.getCompetitionRewards(competitionProgress, orderedRewards, new ArrayList<>());
        float maxPointsThreshold = CompetitionUtils.getMaxPointsThreshold(orderedRewards);
        float points = competitionProgress.progress.score;
        // With a max threshold of 0 this float division yields Infinity or NaN; the int cast then
        // turns these into 100 (after the cap) or 0.
        float ratio = points / maxPointsThreshold;
        return Math.min((int)(ratio * 100), 100);
    }

    /**
     * Falls back to "00:00:00" when the instance is neither upcoming, active nor finished.
     */
    public static String getTimerText(CompetitionInstance competitionInstance, UserCompetition competitionProgress) {
        String timerText = "00:00:00";
        if (competitionInstance.isUpcoming()) {
            timerText = "Starts in " + competitionInstance.formattedTimeToStart();
        } else if (competitionInstance.isActive(competitionProgress)) {
            // Once server time passes progressionEndDate, an active competition shows its expiry
            // countdown instead of the time left; isTimerTextRed turns red at the same moment.
            if(ATAApplication.sharedApplication.getCurrentServerTime() >= competitionInstance.progressionEndDate) {
                timerText = "Expires in " + competitionInstance.formattedTimeToExpire();
            } else {
                timerText = competitionInstance.formattedTimeToEnd() + " left";
            }
        } else if (competitionInstance.isFinished(competitionProgress)){
            timerText = competitionInstance.formattedTimeToActiveEnd();
        }
        return timerText;
    }

    public static int getTokenAmount( int tokenType ) {
        Inventory inventory=SquidApplication.sharedApplication.accountStore.getInventory();
        PlayerItem item = inventory.getItem( tokenType );
        if( item != null ) {
            return item.getCount();
        }
        return 0;
    }

    /**
     * Red when the competition is active and past its progression end, or when it is finished;
     * black otherwise, including upcoming.
     */
    public static boolean isTimerTextRed(CompetitionInstance competitionInstance, UserCompetition competitionProgress) {
        if (competitionInstance.isActive(competitionProgress)) {
            return ATAApplication.sharedApplication.getCurrentServerTime() >= competitionInstance.progressionEndDate;
        } else {
            return competitionInstance.isFinished(competitionProgress);
        }
    }

    /**
     * Each run recomputes text and colour from the captured objects, so the caller can post it
     * repeatedly to keep the countdown current.
     */
    public static Runnable newTimerRunnable(final CompetitionInstance competitionInstance, final UserCompetition competitionProgress, final TextView timerTextView) {
        return new Runnable() {
            @Override
            public void run() {
                adjustTimerTextView(competitionInstance, competitionProgress, timerTextView);
            }
        };
    }

    /**
     * Rebuilds the star markers for each reward along the bar and sets its fill. orderedRewards
     * must be sorted by ascending thresholdMin. In compressed mode each reward gets an equal
     * segment of width scale; otherwise markers sit at threshold / maxPointsThreshold of the bar
     * width.
     */
    public static void setupProgressBarBreakpoints(final ProgressBar competitionProgressBar,
                                                   final ata.squid.common.BaseActivity baseActivity,
                                                   final UserCompetition competitionProgress,
                                                   final Competition competition,
                                                   final List<CompetitionReward> orderedRewards,
                                                   final ViewGroup container,
                                                   LayoutInflater layoutInflater,
                                                   double scale,
                                                   float margin)
    {
        // The container is cleared before the null-activity check, so with no activity the old
        // markers are removed and none are added.
        container.removeAllViews();
        float maxPointsThreshold = competition.maxPointsThreshold(competitionProgress.classId);

        DisplayMetrics displaymetrics = new DisplayMetrics();

        if (baseActivity == null) {
            return;
        }

        baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float paddingRight = competitionProgressBar.getPaddingRight();
        // Widths are in pixels and use the bar's measured width, so the bar must already be laid
        // out or every marker lands near the left edge.
        float progressBarWidthPx = competitionProgressBar.getWidth() - paddingRight;

        double progressBarProgress=competitionProgress.progress.score;
        Set<Integer> levelsCollected = new HashSet<>(competitionProgress.levelsCollected);
        Set<Integer> levelsUncollected = new HashSet<>(competitionProgress.uncollectedLevels);
        // Below the first threshold, the fill is a fraction of the first segment. Example: scale
        // 0.25, score 50, first threshold 100 gives 0.125.
        double progress = !orderedRewards.isEmpty() ? (progressBarProgress / orderedRewards.get(0).thresholdMin) * scale : 0;

        // We show stars at the level boundaries to indicate the reward for that level
        // as well as if the reward has been collected or is uncollected.
        for (int i = 0; i < orderedRewards.size(); i++) {
            CompetitionReward reward = orderedRewards.get(i);
            double actualScore = progressBarProgress;
            // When the score lies between threshold i and threshold i+1, the fill is i+1 full
            // segments plus a fraction of the next. Example: scale 0.25, thresholds 100, 200, 400
            // and score 300 match at i=1: 0.5 + 0.25*100/200 = 0.625. A score exactly on a
            // threshold gives the same value from both neighbouring segments.
            if (i < orderedRewards.size() -1 && actualScore >= reward.thresholdMin && actualScore <= orderedRewards.get(i + 1).thresholdMin) {
                progress = scale * (i + 1) + scale * ((progressBarProgress - reward.thresholdMin) / (orderedRewards.get(i + 1).thresholdMin - reward.thresholdMin));
            }
            else if (actualScore >= reward.thresholdMin && i == orderedRewards.size() - 1) {
                progress = 1.0;
            }

            // Create a new breakpoint
            View inflated = layoutInflater.inflate( R.layout.competition_progress_bar_breakpoint, container, false );
            ConstraintLayout breakpoint = inflated.findViewById( R.id.progress_bar_breakpoint );
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) breakpoint.getLayoutParams();
            TextView textView = (MagicTextView) breakpoint.findViewById( R.id.score_threshold );

            if (competition.properties.compressProgressBar) {
                // Compressed mode places marker i at (i+1)*scale of the bar width, shifted left by
                // margin so the star centres on that point.
                params.leftMargin = (int)((float)( scale * (i + 1)) * progressBarWidthPx - margin);
                textView.setText( Utility.formatDecimal(reward.thresholdMin, true, true) );
            }
            else {
                // Linear mode places each marker in proportion to its threshold. Example:
                // threshold 500, max 1000 and width 800 px put it at 400 px minus margin.
                params.leftMargin = (int)(reward.thresholdMin / maxPointsThreshold * progressBarWidthPx - margin);
                textView.setText( TunaUtility.formatDecimal(reward.thresholdMin) );
            }

            ImageView marker = breakpoint.findViewById( R.id.progress_bar_marker );

            // The uncollected set is tested first, so a level listed in both sets shows the
            // collectable star.
            if( levelsUncollected.contains( reward.level )) {
                // We have made it past this reward level, but we have not collected the reward.
                marker.setImageResource( R.drawable.star_competition_collectable );
            } else if( levelsCollected.contains( reward.level ) ) {
                // We have collected this reward!
                marker.setImageResource( R.drawable.star_competition_full );
            } else {
                // We haven't made it to this reward level yet.
                marker.setImageResource( R.drawable.star_competition_empty );
            }

            // Add the breakpoint to the layout
            container.addView( breakpoint, -1 );
        }

        if (competition.properties.compressProgressBar) {
            // Use the (potentially non-linear) progress that was calculated earlier for the progress bar.
            int progressPercent = Math.min( (int)(progress * 100), 100 );
            competitionProgressBar.setProgress( progressPercent );
        }
        else {
            // Linear fill uses the same score-over-max ratio as getScoreForProgressBar, but takes
            // the max from the competition for this user's class.
            int progressPercent = Math.min( (int)(competitionProgress.progress.score / maxPointsThreshold * 100), 100 );
            competitionProgressBar.setProgress( progressPercent );
        }
    }

    /**
     * Shows the player's count of the token item; a missing item counts as 0, and a null view is
     * ignored.
     */
    public static void updateTokenAmount( int tokenType, TextView textViewOwned ) {
        if (textViewOwned == null) {
            return;
        }
        int userItemCount = getTokenAmount( tokenType );
        if( userItemCount != 0 ) {
            textViewOwned.setText( Integer.toString( userItemCount ) );
        }
        else {
            textViewOwned.setText( "0" );
        }
    }

}
