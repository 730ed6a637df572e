package ata.squid.pimd.competition;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * Listener used to show arrows when the Horizontal Scroll View is scrollable.
 */
public class CompetitionProgressViewScrollListener implements ViewTreeObserver.OnScrollChangedListener, View.OnLayoutChangeListener {

    /** Tolerance in pixels when comparing the content width with the scroll view width */
    private static final int SCROLL_THRESHOLD = 1;

    private final HorizontalScrollView progressBarScrollView;
    private final FrameLayout progressBarBreakpointContainer;
    private final ImageView progressBarLeftArrow;
    private final ImageView progressBarRightArrow;

    public CompetitionProgressViewScrollListener(HorizontalScrollView progressBarScrollView,
                                                 FrameLayout progressBarBreakpointContainer,
                                                 ImageView progressBarLeftArrow,
                                                 ImageView progressBarRightArrow) {

        this.progressBarScrollView = progressBarScrollView;
        this.progressBarBreakpointContainer = progressBarBreakpointContainer;
        this.progressBarLeftArrow = progressBarLeftArrow;
        this.progressBarRightArrow = progressBarRightArrow;

        // Registers itself for layout changes; the scroll listener must be registered by the
        // caller.
        progressBarBreakpointContainer.addOnLayoutChangeListener(this);
    }

    /**
     * Shows each arrow only when the scroll view can be scrolled in its direction.
     */
    private void updateArrowVisibility(int totalBreakpointsWidth) {
        int currentScrollAmount = progressBarScrollView.getScrollX();
        int scrollViewWidth = progressBarScrollView.getWidth();
        // Disable scrolling if not needed; nearly equal widths count as equal.
        if (Math.abs(totalBreakpointsWidth - scrollViewWidth) <= CompetitionProgressViewScrollListener.SCROLL_THRESHOLD) {
            totalBreakpointsWidth = scrollViewWidth;
        }

        final boolean notScrollable = scrollViewWidth == totalBreakpointsWidth;
        final boolean canScrollLeft = !notScrollable && currentScrollAmount > 0;
        final boolean canScrollRight = !notScrollable && currentScrollAmount + scrollViewWidth < totalBreakpointsWidth;

        progressBarScrollView.setOverScrollMode(notScrollable
                ? HorizontalScrollView.OVER_SCROLL_NEVER
                : HorizontalScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS);

        // Hidden arrows stay INVISIBLE rather than GONE so they keep their space.
        progressBarLeftArrow.setVisibility(canScrollLeft ? View.VISIBLE : View.INVISIBLE);
        progressBarRightArrow.setVisibility(canScrollRight ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onLayoutChange(
            View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // Uses the new width from the layout bounds, since getWidth may still hold the old value.
        updateArrowVisibility(right - left);
    }

    @Override
    public void onScrollChanged() {
        final int totalBreakpointsWidth = progressBarBreakpointContainer.getWidth();
        updateArrowVisibility(totalBreakpointsWidth);
    }
}
