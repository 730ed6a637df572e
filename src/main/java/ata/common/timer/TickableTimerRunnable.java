/*
 * Runs a TickableTimerDelegate repeatedly on a Handler. Each run calls onTick, then either calls
 * onTimerExpired and stops, or reposts itself after the interval, which is 1000 ms unless given.
 * The Handler is held only weakly, so the chain ends quietly once the Handler is collected. The
 * caller must post or call the first run.
 */
package ata.common.timer;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A runnable class that will tick itself at a fixed interval (1 second by default) if not stopped by TickableTimerDelegate
 *
 */
public class TickableTimerRunnable implements Runnable {

    private WeakReference<Handler> handlerRef;

    private TickableTimerDelegate delegate;

    private long updateIntervalMillis;

    public TickableTimerRunnable(Handler handler, TickableTimerDelegate delegate) {
        this(handler, delegate, 1000);
    }

    public TickableTimerRunnable(Handler handler, TickableTimerDelegate delegate, long intervalMillis) {
        this.handlerRef = new WeakReference<>(handler);
        this.delegate = delegate;
        updateIntervalMillis = intervalMillis;
    }

    @Override
    public void run() {
        delegate.onTick();
        if (delegate.isTimerExpired()) {
            delegate.onTimerExpired();
        } else {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.postDelayed(this, updateIntervalMillis);
            }
        }
    }
}
