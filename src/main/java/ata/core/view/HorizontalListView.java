/*
 * Every adapter row is created at once when the adapter is set or changes, with no view recycling,
 * and stays a child until the next change. Measuring gives each row either the full content width
 * (paginated) or its own width. Layout lines the rows up from the left padding, and scrolling
 * moves the view's scroll position over them. Touches become drags, Scroller flings advanced in
 * computeScroll, or clicks, and each settled position goes through reportPage, which updates
 * currentPage and tells the listener.
 */
package ata.core.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * Adapter view that lays its rows out side by side and scrolls sideways. Paginated, each row is
 * one page as wide as the view, and a drag snaps to the nearest page; otherwise rows keep their
 * own width and a drag or fling scrolls freely. The page is the position of the row at the left
 * edge; setPage scrolls there, and the page listener hears each page the view settles on (the
 * first one once the rows are laid out).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    private boolean paginated = false;
    private boolean disableVerticalScroll = false;
    private OnPageChangeListener pageListener;
    private int currentPage = 0;
    /**
     * Stays false until the listener has heard once, so the first page is reported even when it is
     * 0 and equals oldPage.
     */
    private boolean pageReported = false;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    /**
     * Scroll position when the finger went down; a drag scrolls to it plus the distance moved, so
     * small errors never pile up.
     */
    private int downScrollX;
    private boolean dragging = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetRows();
        }

        @Override
        public void onInvalidated() {
            resetRows();
        }
    };

    /**
     * Hears the page the view settles on, with the page before it.
     */
    public abstract class OnPageChangeListener {
        public abstract void onPageChanged(int page, int oldPage);
    }

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setPaginated(boolean paginated) {
        this.paginated = paginated;
        requestLayout();
    }

    /**
     * When set, a touch on this view keeps the parents from taking it over for vertical scrolling.
     */
    public void setDisableVerticalScroll(boolean disableVerticalScroll) {
        this.disableVerticalScroll = disableVerticalScroll;
    }

    public void setOnPageChangedListener(OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts at page 0 with its first report pending. Any running animation is
        // stopped so it cannot carry the old scroll into the new rows.
        currentPage = 0;
        pageReported = false;
        scroller.forceFinished(true);
        scrollTo(0, 0);
        resetRows();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(currentPage);
    }

    @Override
    public void setSelection(int position) {
        setPage(position);
    }

    /**
     * Scrolls to the row at position (clamped to the rows there are) and reports it as the page.
     */
    public void setPage(int page) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        // Example: with 5 rows, setPage(9) goes to 4 and setPage(-2) goes to 0.
        page = Math.max(0, Math.min(page, count - 1));
        // Before the first layout the width is 0 and nothing scrolls; onLayout later jumps to
        // currentPage because the scroller is finished.
        if (getWidth() > 0) {
            scroller.forceFinished(true);
            int target = scrollXForPage(page);
            scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
            postInvalidateOnAnimation();
        }
        reportPage(page);
    }

    private void reportPage(int page) {
        int oldPage = currentPage;
        currentPage = page;
        // With no listener nothing is marked as reported, so a listener set later still gets the
        // current page after the next layout.
        if (pageListener != null && (!pageReported || page != oldPage)) {
            pageReported = true;
            pageListener.onPageChanged(page, oldPage);
        }
    }

    private void resetRows() {
        // Each row is rebuilt from getView with no convertView, so the adapter makes a fresh view
        // for every position on every change.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    // Rows without layout params measure at their natural width and take the
                    // content height when this view's height is exact.
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
            // Example: at page 4 of 5 rows, data shrinking to 3 rows moves currentPage to 2
            // without a report; with no rows it becomes 0.
            if (currentPage >= adapter.getCount()) {
                currentPage = Math.max(0, adapter.getCount() - 1);
            }
        }
        requestLayout();
        invalidate();
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int scrollXForPage(int page) {
        View child = getChildAt(page);
        // Example: five rows 100 px wide in a 250 px view without padding give maxScrollX 250, so
        // page 4 (left edge 400) is scrolled only to 250.
        int x = child == null ? 0 : child.getLeft() - getPaddingLeft();
        return Math.max(0, Math.min(x, maxScrollX()));
    }

    private int maxScrollX() {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(count - 1).getRight() + getPaddingRight() - getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full width it is offered; only its height depends on the rows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int childWidthSpec;
            if (paginated) {
                // Paginated rows are forced to the content width, whatever their own params say.
                childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentWidth), MeasureSpec.EXACTLY);
            } else if (params.width >= 0) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
            } else {
                // WRAP_CONTENT and MATCH_PARENT widths are both measured unbounded, so such rows
                // take their natural width.
                childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            int childHeightSpec;
            if (params.height >= 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, contentHeight), MeasureSpec.AT_MOST);
            }
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Without an exact height, the tallest row plus the vertical padding is used, within the
        // parent's limit.
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec)
                : resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // The snap waits while a finger drags or an animation runs, so a relayout in the middle of
        // either does not make the rows jump.
        if (!dragging && scroller.isFinished() && getChildCount() > 0) {
            scrollTo(scrollXForPage(currentPage), 0);
        }
        if (!pageReported && pageListener != null && getChildCount() > 0) {
            // Posting runs the listener after the layout pass. The check is repeated because the
            // state can change before the runnable runs.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!pageReported && pageListener != null && getChildCount() > 0) {
                        reportPage(currentPage);
                    }
                }
            });
        }
    }

    @Override
    public void computeScroll() {
        // Runs on each draw; each step moves the scroll and asks for another frame until the
        // scroller reports it is done.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the press lets the children see it; the anchor is still
                // recorded so a later move can be measured.
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel past the touch slop takes the gesture from the children;
                // vertical moves never do here.
                return Math.abs(event.getX() - downX) > touchSlop;
        }
        return false;
    }

    private void startTouch(MotionEvent event) {
        scroller.forceFinished(true);
        downX = event.getX();
        downScrollX = getScrollX();
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        if (disableVerticalScroll && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Positions follow the distance from the press, so handing the same event in twice moves the
     * rows only once.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger moves past the slop, a press may still be a click. Once
                // dragging starts, parents are told to keep out for the rest of the gesture.
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    int x = downScrollX + (int) (downX - event.getX());
                    // Example: down at x 300 with scroll 100 and the finger now at 200 gives
                    // scroll 200, clamped to 0..maxScrollX.
                    scrollTo(Math.max(0, Math.min(x, maxScrollX())), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends a drag the same way a lift does, but only a lift without a drag
                // counts as a click.
                if (dragging) {
                    endDrag();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Adding the scroll turns the touch x into content coordinates, the same space
                    // as the rows' left and right edges.
                    clickAt((int) event.getX() + getScrollX());
                }
                dragging = false;
                if (disableVerticalScroll && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        return true;
    }

    private void endDrag() {
        if (paginated) {
            int width = pageWidth();
            // Example: with pages 300 px wide, scroll 420 gives 1.4, so page 1; scroll 470 gives
            // 1.57, so page 2.
            setPage(width > 0 ? Math.round((float) getScrollX() / width) : currentPage);
            return;
        }
        // Velocity is in pixels per second. It is negated for the fling because a finger moving
        // right lowers the scroll position.
        velocityTracker.computeCurrentVelocity(1000);
        int velocity = (int) velocityTracker.getXVelocity();
        if (Math.abs(velocity) > minFlingVelocity) {
            scroller.fling(getScrollX(), 0, -velocity, 0, 0, maxScrollX(), 0, 0);
            postInvalidateOnAnimation();
        }
        // The page is taken where the scroll will stop: the fling's final x if a fling started,
        // otherwise the current x. The left padding is added to move it into row coordinates.
        reportPage(positionAt((scroller.isFinished() ? getScrollX() : scroller.getFinalX()) + getPaddingLeft()));
    }

    private int positionAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            // Returns the first row whose right edge is past x, or the last row when x is beyond
            // them all (0 with no rows).
            if (x < getChildAt(i).getRight()) {
                return i;
            }
        }
        return Math.max(0, getChildCount() - 1);
    }

    private void clickAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A lift over no row, such as over the padding, clicks nothing.
            if (x >= child.getLeft() && x < child.getRight()) {
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }
}
