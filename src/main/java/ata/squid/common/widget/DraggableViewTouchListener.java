/*
 * Touch listener that lets a view be dragged freely by changing its translation. On release it
 * either flings the view away or springs it back to its start. A VelocityTracker is filled from
 * DOWN and MOVE events and read on UP or CANCEL. A fast or far vertical release animates the view
 * off along its velocity while fading it, then tells the exit listener. Any other release animates
 * the translation back to zero.
 */
package ata.squid.common.widget;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class DraggableViewTouchListener implements View.OnTouchListener {

    private VelocityTracker velocityTracker;
    private DraggableViewExitListener exitListener;
    /**
     * Offset between the raw touch point and the view's translation at DOWN, so dragging keeps the
     * view under the finger without a jump.
     */
    private float _xDelta;
    private float _yDelta;

    public DraggableViewTouchListener(DraggableViewExitListener exitListener){
        this.exitListener = exitListener;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The tracker is reused if still held, otherwise obtained; UP and CANCEL recycle
                // it and null the field, so the next DOWN needs a new one.
                if(velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                }
                else {
                    velocityTracker.clear();
                }

                velocityTracker.addMovement(event);

                _xDelta = x - view.getTranslationX();
                _yDelta = y - view.getTranslationY();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give velocity in pixels per second, which the 700 and 350
                // thresholds are compared against.
                velocityTracker.computeCurrentVelocity(1000);
                final float xVelocity = velocityTracker.getXVelocity(event.getPointerId(event.getActionIndex()));
                final float yVelocity = velocityTracker.getYVelocity(event.getPointerId(event.getActionIndex()));


                final float oldTranslationX = view.getTranslationX();
                final float oldTranslationY = view.getTranslationY();
                long time;

                // A fast or far vertical fling throws the view out, otherwise it snaps back
                if(Math.abs(yVelocity) > 700 || Math.abs(oldTranslationY) > 400)
                {
                    // A slower fling gets the shorter 200 ms animation, which also shortens its
                    // travel distance.
                    if(Math.abs(yVelocity) < 350){
                        time = 200;
                    }
                    else{
                        time = 400;
                    }


                    // Travel is velocity times duration. Example: yVelocity 1000 px/s with time
                    // 400 gives deltaY = 0.4 × 1000 = 400 px. deltaX keeps the release direction:
                    // xVelocity 500 gives deltaX = 500 / 1000 × 400 = 200 px.
                    final float deltaY = (float)((time / (double)1000) * yVelocity);
                    final float deltaX = xVelocity / yVelocity * deltaY;


                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            view.setTranslationX(oldTranslationX + (deltaX * interpolatedTime));
                            view.setTranslationY(oldTranslationY + (deltaY * interpolatedTime));
                            view.setAlpha(1.f - interpolatedTime);
                        }
                    };

                    animation.setDuration(time);
                    view.startAnimation(animation);
                    // Posted with the same delay as the animation, so the exit callback fires
                    // about when the view has finished fading.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(exitListener != null){
                                exitListener.draggableViewShouldExit();
                            }
                        }
                    }, time);
                }
                else{
                    double distance = Math.sqrt(Math.pow(oldTranslationX,2) + Math.pow(oldTranslationY,2));
                    // The return takes one millisecond per pixel of distance. Example: a
                    // translation of (180, 240) is 300 px away and snaps back in 300 ms.
                    double time2 = distance / 1000;
                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            view.setTranslationX(oldTranslationX * (1 - interpolatedTime));
                            view.setTranslationY(oldTranslationY * (1 - interpolatedTime));
                        }
                    };

                    animation.setDuration((long) (time2 * 1000));
                    view.startAnimation(animation);
                }

                velocityTracker.recycle();
                velocityTracker = null;

                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(event);
                view.setTranslationX(x - _xDelta);
                view.setTranslationY(y - _yDelta);
                break;
        }

        // Every event is consumed, so the view never passes touches on to other handlers.
        return true;
    }

    public interface DraggableViewExitListener{
        void draggableViewShouldExit();
    }
}
