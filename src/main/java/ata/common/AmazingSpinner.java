/*
 * Animates a slot-machine spin by placing rows with setSelectionFromTop from computeScroll, based
 * on wall-clock time and a small state machine. ACCELERATING eases in over SPIN_UP_TIME, SPINNING
 * runs at the speed the spin-up ends with, DECELERATING eases out over SPIN_DOWN_TIME onto a
 * chosen row, then FINISHED. switchState records the start time and scroll position that each
 * phase measures from. The scroll position assumes every row has the height of the first child.
 * startScroll clears stopModulo and both listeners, so call setStopModulo and the setters after
 * it.
 */
package ata.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;

import ata.core.util.DebugLog;

public class AmazingSpinner extends AmazingListView {
    public enum State {IDLE, ACCELERATING, SPINNING, DECELERATING, FINISHED};

    /**
     * Tuning values: times are in milliseconds and distances in pixels; STOP_OFFSET is a fraction
     * of a row.
     */
    public int SPIN_UP_TIME = 500;
    public int SPIN_UP_DISTANCE = 1500;
    public int SPIN_DOWN_TIME = 750;
    public int SPIN_DOWN_DISTANCE = 1500;
    public int MIN_SPIN_TIME = 500;
    public int MAX_SPIN_TIME = 750;
    public float INTERPOLATOR_FACTOR = 2f;
    public float STOP_OFFSET = 0.33333333333333f;

    private long stateStartTime;
    private int stateStartY;
    private State spinnerState = State.IDLE;

    /**
     * Null means no target row, and then SPINNING never moves on to DECELERATING.
     */
    private Integer stopModulo;
    private int stopOffset;

    private SpinEndListener endListener;
    private SpinStartedListener startedListener;

    public AmazingSpinner(Context context) {
        super(context);
        initialize(context);
    }

    public AmazingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AmazingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {

    }

    /**
     * stopModulo is the index within the content list that the top row should land on; stopOffset
     * is pixels added to the landing calculation.
     */
    public void setStopModulo(int stopModulo, int stopOffset) {
        this.stopModulo = stopModulo;
        this.stopOffset = stopOffset;

    }

    public void setEndListener(SpinEndListener endListener) {
        this.endListener = endListener;
    }

    public void setStartedListener(SpinStartedListener startedListener) {
        this.startedListener = startedListener;
    }

    public void startScroll() {
        stopModulo = null;
        switchState(State.ACCELERATING);
        // Moves the start one whole content-list length down when near the top, leaving room for
        // the backward dip of the anticipate curve; with 5 items of 100 px, a start of 300 becomes
        // 800.
        if(stateStartY < getCellHeight() * 10) {
            stateStartY += getAmazingAdapter().getContentListSize() * getCellHeight();
        }
        startedListener = null;
        endListener = null;
        setClickable(false);
        postInvalidate();
    }

    public void cancelSpin() {
        switchState(State.IDLE);
        setClickable(true);
    }

    @Override
    public boolean dispatchTouchEvent (MotionEvent event) {
        // Only move events are swallowed while spinning, so drags cannot disturb the animation.
        if (event.getAction() == MotionEvent.ACTION_MOVE && spinnerState != State.IDLE) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void computeScroll() {  
        long time = System.currentTimeMillis();

        if (spinnerState == State.ACCELERATING) {
            // With no child row, there is no height to measure yet, so acceleration waits.
            if (getCellHeight() == null) return;

            if(time > stateStartTime + SPIN_UP_TIME) {
                switchState(State.SPINNING);
                if(startedListener != null)
                    startedListener.onSpinStarted();
            } else {
                AnticipateInterpolator interpolator = new AnticipateInterpolator(1.0f);
                float t = interpolator.getInterpolation((float) (time - stateStartTime) / SPIN_UP_TIME);
                int scrollY = stateStartY + (int) (t * SPIN_UP_DISTANCE);
                // Splits the absolute offset into a row and an in-row offset: 250 px with 100 px
                // rows gives row 2 with its top at -50.
                int itemIndex = scrollY / getCellHeight();
                int offsetY = scrollY % getCellHeight();
                setSelectionFromTop(itemIndex, - offsetY);
            }
        }

        if (spinnerState == State.SPINNING) {
            // The row that would be at the top if deceleration started now, since the decelerate
            // curve ends at exactly SPIN_DOWN_DISTANCE. With 100 px rows, a scroll of 4000 and
            // stopOffset 0, this is 55 - 0.333 = 54.667, so row 54, which is 4 in a 10-item list.
            float topItem = ((float)(getCurrentScrollY() + stopOffset + SPIN_DOWN_DISTANCE) / getCellHeight() - STOP_OFFSET);
            int topItemInt = (int) topItem;
            int topItemModulo = topItemInt % getAmazingAdapter().getContentListSize();

            // Stops only after MIN_SPIN_TIME on a matching row, then either once MAX_SPIN_TIME has
            // passed or on a 20% chance for each frame, which varies the spin length.
            if (time > stateStartTime + MIN_SPIN_TIME&& stopModulo != null && stopModulo == topItemModulo &&
                    (time > stateStartTime + MAX_SPIN_TIME ||
                        Math.random() < 0.2f)) {

                switchState(State.DECELERATING);
                float topItemNew = ((float)(stateStartY + stopOffset + SPIN_DOWN_DISTANCE) / getCellHeight() - STOP_OFFSET);

                // correct rounding error
                if(topItemNew + 0.01 > topItemInt + 1) {
                    DebugLog.e("spinner rounding error", "correcting down");
                    stateStartY -= getCellHeight() / 2;
                } else if(topItemNew - 0.01 < topItemInt) {
                    DebugLog.e("spinner rounding error", "correcting up");
                    stateStartY += getCellHeight() / 2;
                }

            } else {
                // A constant speed in pixels per millisecond continues the spin-up without a jump.
                int scrollY = stateStartY + (int) (getSpinVelocity() * (time - stateStartTime));
                int itemIndex = scrollY / getCellHeight();
                int offsetY = scrollY % getCellHeight();
                setSelectionFromTop(itemIndex, - offsetY);
            }
        }

        if (spinnerState == State.DECELERATING) {
            if(time > stateStartTime + SPIN_DOWN_TIME) {
                switchState(State.FINISHED);
                if(endListener != null)
                    endListener.onSpinEnd();
            } else {
                DecelerateInterpolator interpolator = new DecelerateInterpolator(INTERPOLATOR_FACTOR);
                // The interpolation reaches 1 at the end, so the last position is stateStartY plus
                // SPIN_DOWN_DISTANCE.
                float t = interpolator.getInterpolation((float) (time - stateStartTime) / SPIN_DOWN_TIME);
                int scrollY = stateStartY + (int) (t * SPIN_DOWN_DISTANCE);
                int itemIndex = scrollY / getCellHeight();
                int offsetY = scrollY % getCellHeight();
                setSelectionFromTop(itemIndex, - offsetY);
            }
        }

        // Normal list scrolling runs only in IDLE; FINISHED leaves the rows where they stopped.
        if (spinnerState == State.IDLE) {
            super.computeScroll();
        }
    }

    private void switchState(State newState) {
        stateStartTime = System.currentTimeMillis();
        spinnerState = newState;
        stateStartY = getCurrentScrollY();
    }

    public Integer getCurrentScrollY() {
        // count is null when there is no child view to measure
        Integer count = getCellHeight();
        if(count == null) {
            return null;
        }

        int offsetYTop;
        int itemIndexTop;

        offsetYTop = getYOffset();
        itemIndexTop = getFirstVisiblePosition();

        return itemIndexTop * count + offsetYTop;
    }

    public Integer getCellHeight() {
        View cell = getChildAt(0);
        if(cell != null) {
            return cell.getHeight();
        } else {
            return null;
        }
    }
    /**
     * Gets y offset of the top (possibly only partially visible) child view
     */
    public Integer getYOffset() {
        // Positive when the top row is partly scrolled above the list's top edge.
        return - getChildAt(0).getTop();
    }

    public float getSpinVelocity() {
        AnticipateInterpolator interpolator = new AnticipateInterpolator(1.0f);
        // The slope over the last millisecond of the spin-up curve, scaled to pixels: with tension
        // 1 and the defaults, about (1 - 0.992) × 1500 ≈ 12 px per ms.
        return (interpolator.getInterpolation(1) - interpolator.getInterpolation(1f - 1/(float)SPIN_UP_TIME)) * SPIN_UP_DISTANCE;
    }

    public State getSpinnerState() {
        return spinnerState;
    }

    public interface SpinEndListener {
        /**
         * Called when the spinner has just finished spinning
         */
        public void onSpinEnd();
    }

    public interface SpinStartedListener {
        /**
         * Called when the spinner has finished speeding up and is now at full speed
         */
        public void onSpinStarted();
    }
}
