package ata.squid.common.notice;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import ata.squid.common.BaseFragment;
import ata.squid.common.R;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.HashMap;

public abstract class SwipeClosePopupFragment extends BaseFragment {

    protected static HashMap<Integer, Long> userQuestIdDuration = new HashMap<Integer, Long>();

    /**
     * Auto close delay in milliseconds; currentDuration holds the time left.
     */
    private final long DURATION = 4000;
    private boolean closed = false;
    private CountDownTimer autoCloseTimer;
    public long currentDuration = DURATION;
    private FragmentActivity activity;

    @Override
    public void onPause() {
        super.onPause();
        if (autoCloseTimer != null)
            autoCloseTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (autoCloseTimer != null && !closed) {
            autoCloseTimer.cancel();
            startAutoCloseTimer();
        }
    }

    public abstract void onClick();

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        v.setOnTouchListener(new swipeUpOnTouchListener(this));
    }

    public boolean isClosed() {
        return this.closed;
    }

    public class swipeUpOnTouchListener implements View.OnTouchListener {

        private int defaultViewHeight;
        private float initFingerPosition;
        private SwipeClosePopupFragment fragment;

        public swipeUpOnTouchListener(SwipeClosePopupFragment fragment) {
            this.fragment = fragment;
        }

        private void closeUp(final View view) {
            // Set first so onTouch ignores further events while the animation runs.
            closed = true;

            // Translation and duration use the same distance: a view 120 px from the top and 80 px
            // tall moves 200 px over 200 ms.
            ViewPropertyAnimator.animate(view).alpha(0f).translationY(-view.getTop() - defaultViewHeight).setDuration(view.getTop() + defaultViewHeight).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    close();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            }).start();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float fingerPosition = event.getY();
            int difference = Math.round(initFingerPosition - fingerPosition);

            // Once closing has begun, touches are consumed but ignored.
            if (closed)
                return true;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP: {
                    // Difference is upward travel. On release, a move within a quarter of the
                    // height either way counts as a tap; further up slides the popup away, further
                    // down does nothing.
                    if (difference >= -defaultViewHeight / 4) {
                        if (difference < defaultViewHeight / 4) {
                            close();
                            onClick();
                            break;
                        }
                        closeUp(v);
                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    defaultViewHeight = v.getHeight();
                    initFingerPosition = fingerPosition;
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Dragging up past a quarter of the height closes the popup without waiting
                    // for release.
                    if (difference > (defaultViewHeight / 4)) {
                        closeUp(v);
                    }
                    break;
            }

            return true;
        }
    }

    public void show (FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Only a full, unstarted duration plays the enter animation; a popup shown again with time
        // left appears without it.
        if (currentDuration == DURATION) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.notification_in_down, R.anim.notification_out_up);
            transaction.add(android.R.id.content, this, null);
            transaction.commit();
        } else {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, this, null);
            transaction.commit();
        }

        // The timer starts only when the fragment is not already attached to an activity, so a
        // repeated show does not start a second timer.
        if (this.activity == null) {
            this.activity = activity;
            closed = false;
            startAutoCloseTimer();

        }
    }

    /**
     * Ticks every 100 ms record the remaining time, so a later show or resume goes on from there.
     */
    private void startAutoCloseTimer() {
        autoCloseTimer = new CountDownTimer(currentDuration, 100) {
            @Override
            public void onTick(long milliseconds) {
                currentDuration = milliseconds;
            }

            @Override
            public void onFinish() {
                close();
            }
        };
        autoCloseTimer.start();
    }


    public void close() {
        closed = true;
        if(activity != null && !activity.isFinishing()){
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.notification_in_down, R.anim.notification_out_up);
            transaction.remove(this);
            // Allows state loss because the timer or animation may fire after the activity saved
            // its state.
            transaction.commitAllowingStateLoss();
        }
        // Clearing the activity lets a later show start a new timer.
        this.activity = null;
    }
}
