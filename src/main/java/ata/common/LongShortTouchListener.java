package ata.common;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class LongShortTouchListener implements View.OnTouchListener {
    /**
     * PressInterface is an interface that can be implemented to listen to the long or short presses.
     */
    public interface PressInterface {
        /**
         * Fired when the provided threshold time has been met.
         * @param v The view that was long pressed
         */
        public void onLongPress(View v);

        /**
         * Fired when the view has been pressed for fewer than the provide threshold time.
         * @param v The view that was short pressed
         */
        public void onShortPress(View v);
    }

    //The maximum allowable move before cancelling the event and assuming it isn't a long press.
    private final static float maxAllowedMove = 50f;

    private float pressOriginX;
    private float pressOriginY;

    private ValueAnimator valAnim;

    private int thresholdTime;

    private DonutProgress donutProgress;

    private PressInterface pressInterface;

    /**
     * Used to create a long and short press setup.
     * @param donutProg The progress indicator to interface with
     * @param thresholdLongPress Specify press duration in ms to indicate a long press. Releasing earlier fires a short press
     * @param pressInterface The interface that will receive the events.
     */
    public LongShortTouchListener(DonutProgress donutProg, int thresholdLongPress, PressInterface pressInterface) {
        donutProgress = donutProg;
        thresholdTime = thresholdLongPress;
        this.pressInterface = pressInterface;

        // The ring's max is the threshold, so one progress unit is one millisecond.
        if(thresholdLongPress > 0) {
            donutProgress.max = thresholdLongPress;
            donutProgress.invalidate();
        } else {
            donutProgress.getClass(); //TODO make value equal to default max
        }
        donutProgress.showText = false;
        donutProgress.startingDegree = -90;
        donutProgress.invalidate();
    }

    private void cancelProgress(View v) {
        v.setPressed(false);
        donutProgress.setProgress(0);
        // A still-running animator means the threshold was not reached, so release counts as a
        // short press.
        if(valAnim.isRunning()) {
            valAnim.cancel();
            pressInterface.onShortPress(v);
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //Create the animator
                v.setPressed(true);

                pressOriginX = e.getX();
                pressOriginY = e.getY();

                // Progress ticks from 0 to the threshold over the threshold in ms; onLongPress
                // fires when the final value is reached.
                valAnim = ValueAnimator.ofInt(0, thresholdTime);
                valAnim.setDuration(thresholdTime);

                valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valAnim) {
                        int progress = (Integer) valAnim.getAnimatedValue();
                        donutProgress.setProgress(progress);
                        if(progress == thresholdTime) {
                            pressInterface.onLongPress(v);
                        }
                    }
                });

                valAnim.start();
                break;
            case MotionEvent.ACTION_MOVE:
                //Moved too far from the press origin, cancel the event
                float currentX = e.getX();
                float currentY = e.getY();
                double change = Math.pow(pressOriginX - currentX, 2) + Math.pow(pressOriginY - currentY, 2);

                // Compares squared distances, so 50 pixels away or more cancels without a square
                // root.
                if(change >= Math.pow(maxAllowedMove, 2)) {
                    v.setPressed(false);
                    donutProgress.setProgress(0);
                    if(valAnim.isRunning()) {
                        // Cancelling here means a later release finds the animator stopped and
                        // fires no short press.
                        valAnim.cancel();
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelProgress(v);
                break;
        }
        // Consumes every event, so the view's own click handling never runs.
        return true;
    }
}
