/*
 * Turns Animator.AnimatorListener into two optional actions, one run when an animation starts and
 * one when it ends. Cancel and repeat events are ignored.
 */
package ata.squid.pimd.quest;

import android.animation.Animator;

class SimpleAnimatorListener implements Animator.AnimatorListener {
    public interface Action {
        void fire();
    }

    private final Action onStart;
    private final Action onEnd;

    public SimpleAnimatorListener(Action onStart, Action onEnd) {
        this.onStart = onStart;
        this.onEnd = onEnd;
    }

    /**
     * Either action may be null; a null action is simply skipped.
     */
    private void fire(Action action) {
        if (action != null) {
            action.fire();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationEnd(Animator animation) {
        fire(onEnd);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {}

    @Override
    public void onAnimationStart(Animator animation) {
        fire(onStart);
    }
}
