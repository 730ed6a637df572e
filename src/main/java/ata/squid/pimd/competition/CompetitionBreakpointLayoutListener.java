package ata.squid.pimd.competition;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import ata.core.util.Utility;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Listener used to create and populate the breakpoint view. Will dynamically add as many breakpoint
 * views as there are reward thresholds.
 */
public class CompetitionBreakpointLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /** Width in `dp` of the breakpoint marker */
    private static final int BREAKPOINT_WIDTH_DP = 45;
    /** Extra padding in `dp` applied to the progress bar. */
    private static final int PROGRESS_BAR_PADDING = 3;

    private final UserCompetition competitionProgress;
    /** List of breakpoints, ordered by {@link CompetitionReward#thresholdMin} */
    private final List<CompetitionReward> progressRewards;
    private final int progressRewardsSize;

    private final ProgressBar progressBar;
    private final HorizontalScrollView progressBarScrollView;
    private final FrameLayout progressBarBreakoutContainer;
    private final LayoutInflater layoutInflater;
    private final DisplayMetrics displayMetrics;

    private float minTotalWidthPx;
    private float breakpointSizePx;

    private int progressBarPaddingPx;

    /**
     * The x-position of all the breakpoints.
     *
     * ThresholdMin -> PositionPx in Breakpoint View.
     *
     * The position is saved so that it can be used for positioning the Progress Bar.
     */
    private TreeMap<Integer, Integer> breakpointPositions;

    public CompetitionBreakpointLayoutListener(DisplayMetrics displayMetrics,
                                               List<CompetitionReward> progressRewards,
                                               UserCompetition competitionProgress,
                                               LayoutInflater layoutInflater,
                                               HorizontalScrollView progressBarScrollView,
                                               FrameLayout progressBarBreakoutContainer,
                                               ProgressBar progressBar) {

        this.displayMetrics = displayMetrics;
        this.progressRewards = progressRewards;
        // Size is captured here; the list is sorted in place later, which the caller will also
        // see.
        progressRewardsSize = progressRewards.size();

        this.competitionProgress = competitionProgress;
        this.layoutInflater = layoutInflater;
        this.progressBarScrollView = progressBarScrollView;
        this.progressBarBreakoutContainer = progressBarBreakoutContainer;
        this.progressBar = progressBar;
    }

    /**
     * Compute the breakpoint x-position in pixels.
     *
     * @param thresholdMin the threshold of the breakpoint
     * @param rangeStartSqrt the square root of the smallest threshold
     * @param rangeWidthSqrt the difference between the square roots of the largest and the
     *                      smallest thresholds.
     * @return the computed x-position of the breakpoint.
     */
    private int computeBreakpointPosition(int thresholdMin, double rangeStartSqrt,
                                          double rangeWidthSqrt) {

        // A single threshold sits at the far right, which also avoids the zero range width.
        if (progressRewardsSize == 1) {
            return (int) minTotalWidthPx;
        } else {
            // Square-root scale: with thresholds 0 and 100 and 1000 px, threshold 25 lands at 5/10
            // × 1000 = 500 px.
            return (int) ((Math.sqrt(thresholdMin) - rangeStartSqrt) / rangeWidthSqrt * minTotalWidthPx);
        }
    }

    /**
     * Computes the x-positions of each breakpoint in pixels.
     *
     * Will either be spaced at a minimum distance of the width of the breakpoint, or proportional
     * to the square root of the threshold they represent.
     */
    private void computeBreakpointPositions(float containingFrameWidth) {
        // Sorts the caller's list in place, ascending by thresholdMin; the first and last entries
        // must be min and max below.
        Collections.sort(progressRewards, (o1, o2) -> o1.thresholdMin - o2.thresholdMin);

        breakpointSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BREAKPOINT_WIDTH_DP, displayMetrics);
        // Total width is at least one marker width per reward, so many rewards overflow the view
        // and scroll.
        minTotalWidthPx = Math.max(breakpointSizePx * progressRewards.size(), containingFrameWidth);
        // Align the first breakpoint with the beginning of the Progress Bar.
        minTotalWidthPx -= breakpointSizePx / 2f;

        final int rangeStart = progressRewards.get(0).thresholdMin;
        final int rangeEnd = progressRewards.get(progressRewardsSize - 1).thresholdMin;
        double rangeStartSqrt = Math.sqrt(rangeStart);
        double rangeWidth = Math.sqrt(rangeEnd) - rangeStartSqrt;
        // Equal thresholds would give zero width and a division by zero.
        if (rangeWidth == 0f) {
            rangeWidth = 1f;
        }

        this.breakpointPositions = new TreeMap<>();
        int previousPosition = 0;
        for (CompetitionReward reward : progressRewards) {
            // With the square-root scale, it is possible for the computed position for a given
            // threshold to be less than that of the previous threshold.
            int position = computeBreakpointPosition(reward.thresholdMin, rangeStartSqrt, rangeWidth);
            // Force there to be at least some amount of separation between each threshold.
            int prevDifference = Math.max(position - previousPosition, (int) breakpointSizePx);
            previousPosition += prevDifference;
            // Duplicate thresholds share one key, so the later position overwrites the earlier
            // one.
            this.breakpointPositions.put(reward.thresholdMin, previousPosition);
        }
    }

    /**
     * Maps a score to a pixel offset by linear interpolation between the surrounding breakpoints.
     */
    private int computeProgressPosition(int totalWidth,
                                        float score,
                                        BreakpointPosition belowThreshold,
                                        BreakpointPosition aboveThreshold) {
        // No threshold known on either side.
        if (belowThreshold == null && aboveThreshold == null) {
            return 0;
        }

        // The score is past every threshold: the progress bar is full.
        if (aboveThreshold == null) {
            return totalWidth;
        } else if (belowThreshold == null) {
            // Progress hasn't reached first threshold: (`score` / `aboveThreshold.score`) = (`x` / `aboveThreshold.x`).
            return (int) ((score / aboveThreshold.threshold) * (aboveThreshold.position));
        } else if (Integer.valueOf(belowThreshold.threshold).equals(aboveThreshold.threshold)) {
            return belowThreshold.position;
        } else {
            // E.g. breakpoints 100 at 200 px and 300 at 600 px with score 200: 400 × 100 / 200 +
            // 200 = 400 px.
            float progress = (float) (aboveThreshold.position - belowThreshold.position);
            progress *= (score - belowThreshold.threshold);
            progress /= (float) (aboveThreshold.threshold - belowThreshold.threshold);
            progress += (float) belowThreshold.position;
            return (int) progress;
        }
    }

    private void updateProgressBar(int totalWidth,
                                   float score,
                                   BreakpointPosition belowThreshold,
                                   BreakpointPosition aboveThreshold) {

        // Update the width of the progress bar.
        ViewGroup.LayoutParams progressBarParams = progressBar.getLayoutParams();
        progressBarParams.width = totalWidth + progressBarPaddingPx;
        progressBar.setLayoutParams(progressBarParams);
        // Max progress should be the width of the view minus the padding.
        progressBar.setMax(totalWidth - progressBarPaddingPx);
        int currentProgress = computeProgressPosition(totalWidth - progressBarPaddingPx, score,
                belowThreshold, aboveThreshold);
        progressBar.setProgress(currentProgress);
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so this setup runs once; later layouts would otherwise add duplicate
        // markers.
        progressBarScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // With no rewards nothing is drawn and the progress bar is left unchanged.
        if (progressRewards.isEmpty()) {
            return;
        }

        progressBarPaddingPx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, PROGRESS_BAR_PADDING, displayMetrics);

        computeBreakpointPositions(progressBarScrollView.getWidth());

        long score = competitionProgress.progress.score;
        BreakpointPosition belowThreshold = null;
        BreakpointPosition aboveThreshold = null;
        int totalWidth = 0;
        for (CompetitionReward reward : progressRewards) {
            int position = breakpointPositions.get(reward.thresholdMin);
            View inflatedView = layoutInflater.inflate(R.layout.competition_progress_bar_breakpoint,
                    progressBarBreakoutContainer, false);

            ConstraintLayout breakpointLayout = inflatedView.findViewById(R.id.progress_bar_breakpoint);
            ImageView marker = breakpointLayout.findViewById(R.id.progress_bar_marker);
            if (score < reward.thresholdMin) {
                marker.setImageResource(ata.squid.common.R.drawable.star_competition_empty);
            } else {
                marker.setImageResource(ata.squid.common.R.drawable.star_competition_full);
            }

            MagicTextView scoreThreshold = breakpointLayout.findViewById(R.id.score_threshold);
            scoreThreshold.setText(Utility.formatDecimal(reward.thresholdMin, true, true));

            // Vertically center this breakpoint.
            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            // Left margin centres the marker on its position.
            layoutParams.leftMargin = (int) (position - (breakpointSizePx / 2f));

            // Iterating in ascending order, this keeps the highest threshold not above the score.
            if (reward.thresholdMin <= score) {
                belowThreshold = new BreakpointPosition(reward.thresholdMin, position - progressBarPaddingPx);
            }
            // Keeps the lowest threshold at or above the score; equal thresholds set both sides.
            if (aboveThreshold == null && reward.thresholdMin >= score) {
                aboveThreshold = new BreakpointPosition(reward.thresholdMin, position - progressBarPaddingPx);
            }

            progressBarBreakoutContainer.addView(inflatedView, layoutParams);
            // Positions are increasing, so this ends as the last breakpoint's x.
            totalWidth = Math.max(totalWidth, position);
        }

        updateProgressBar(totalWidth, score, belowThreshold, aboveThreshold);
    }

    public static class BreakpointPosition {

        public int threshold;
        public int position;

        public BreakpointPosition(int threshold, int position) {
            this.threshold = threshold;
            this.position = position;
        }
    }
}
