/*
 * A two-position horizontal scroller that snaps to its left or right end and drags a target scroll
 * view along in proportion. onScrollChanged maps each scroll offset onto the target, while
 * onTouchEvent and the fling detector decide which end to settle on. Both report the result
 * through isScrolledLeft and the optional ScrollViewListener. scrollFromRight plays a one-time
 * peek from right to left after the first layout. The parallax runs only after setTarget has been
 * called.
 */
package ata.squid.pimd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class ParallaxDetectingHorizontalScrollView extends HorizontalScrollView {

    /**
     * Callbacks for scroll changes, for settling at either end and for raw touches. fullWidth is
     * passed as 0.
     */
    public abstract static class ScrollViewListener {
        public abstract void OnScrollChanged(int l, int t, int oldl, int oldt, int maxScroll, int fullWidth);
        public abstract void OnScrollLeft();
        public abstract void OnScrollRight();
        public abstract void OnTouchEvent(MotionEvent event);
    };

    private HorizontalScrollView target;
    public ScrollViewListener scrollViewListener = null;
    /**
     * True while settled on, or heading to, the left end; cleared during a drag.
     */
    public boolean isScrolledLeft = true;

    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // A fling settles by direction alone: a negative velocityX goes to the right end, and
            // zero or positive goes to the left.
            if (getChildAt(0) != null)
            {
                int maxScroll = getMaxScroll();
                if (velocityX < 0) {
                    smoothScrollTo(maxScroll, 0);
                    isScrolledLeft = false;
                    if (scrollViewListener != null) {
                        scrollViewListener.OnScrollRight();
                    }
                } else {
                    smoothScrollTo(0, 0);
                    isScrolledLeft = true;
                    if (scrollViewListener != null) {
                        scrollViewListener.OnScrollLeft();
                    }
                }
            }
            // Returning true makes onTouchEvent return before its snap logic.
            return true;
        }
    });

    /**
     * Horizontal range in px, the child's width minus this view's width, e.g. 1600 - 800 = 800. It
     * needs a child.
     */
    public int getMaxScroll()
    {
        return getChildAt(0).getWidth() - getWidth();
    }

    public HorizontalScrollView getTarget()
    {
        return target;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (getChildAt(0) != null && target != null) {
            int maxScroll = getMaxScroll();
            // Example: own width 800, child 1600 and target child 1200 give ratio = 400 / 800 =
            // 0.5, so a scroll of 600 moves the target to 300.
            float ratio = (float)(target.getChildAt(0).getWidth() - getWidth()) / (float)maxScroll;
            // Clamping to 0..maxScroll keeps overscroll from pushing the target beyond its ends.
            int targetScroll = (int) (ratio * Math.max(0, Math.min(l, maxScroll)));

            target.scrollTo(targetScroll, 0);
        }

        if (scrollViewListener != null) {
            int maxScroll = getChildAt(0).getWidth() - getWidth();
            scrollViewListener.OnScrollChanged(l, t, oldl, oldt, maxScroll, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The base class handles the drag first, so normal scrolling still happens before
        // snapping.
        super.onTouchEvent(ev);

        if (gestureDetector.onTouchEvent(ev))
            return true;

        if (scrollViewListener != null) {
            scrollViewListener.OnTouchEvent(ev);
        }

        // Any touch not taken by the fling detector clears the flag; the snap below sets it again
        // on release.
        isScrolledLeft = false;
        if (getChildAt(0) != null && (ev.getActionMasked() == MotionEvent.ACTION_CANCEL || ev.getActionMasked() == MotionEvent.ACTION_UP))
        {
            // Example with maxScroll 800: a release at 450 passes 400 and snaps right, while a
            // release at 400 or less snaps left.
            int maxScroll = getChildAt(0).getWidth() - getWidth();
            //if scroll position is past half the distance to the other pad, return to other pad, otherwise go to the new pad
            if(getScrollX()>maxScroll/2) {
                smoothScrollTo(maxScroll,0);
                isScrolledLeft = false;
                if (scrollViewListener != null) {
                    scrollViewListener.OnScrollRight();
                }
            }
            else {
                smoothScrollTo(0, 0);
                isScrolledLeft = true;
                if (scrollViewListener != null) {
                    scrollViewListener.OnScrollLeft();
                }
            }
        }
        // Every path returns true, so the touch stays consumed by this view.
        return true;
    }

    /**
     * Waits for the first global layout, jumps to the right end, then smooth-scrolls back to the
     * left after 3000 ms, notifying the listener each time. Without a child or a target, nothing
     * moves.
     */
    public void scrollFromRight(){
        final ViewTreeObserver vto = getViewTreeObserver();

        vto.addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getChildAt(0) != null && target != null)
                        {
                            int maxScroll = getMaxScroll();
                            scrollTo(maxScroll, 0);
                            isScrolledLeft = false;
                            if (scrollViewListener != null) {
                                scrollViewListener.OnScrollRight();
                            }

                            postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    if (getChildAt(0) != null && target != null)
                                    {
                                        smoothScrollTo(0, 0);
                                        isScrolledLeft = true;
                                        if (scrollViewListener != null) {
                                            scrollViewListener.OnScrollLeft();
                                        }
                                    }
                                }
                            }, 3000);
                        }

                        // The listener removes itself after its first run, so each call peeks at
                        // most once, even when the peek was skipped.
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
    }

    /**
     * While target is null, scrolling only updates the listener.
     */
    public void setTarget(HorizontalScrollView target) {
        this.target = target;
    }

    public ParallaxDetectingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ParallaxDetectingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxDetectingHorizontalScrollView(Context context) {
        super(context);
    }

}
