package ata.common.timer;

import android.os.Handler;
import android.os.Looper;

import ata.core.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Timer that ticks its registered observers at a fixed interval
 *
 */
public class ObservableTickableTimer {

    /**
     * Observers are held weakly: a registered observer with no other strong reference can drop out
     * of the set without removeObserver being called.
     */
    private final Set<TickableTimerObserver> observers = Collections.newSetFromMap(new WeakHashMap<TickableTimerObserver, Boolean>());
    //observers to be removed before the next tick
    private final List<TickableTimerObserver> pendingRemovalObservers = new ArrayList<>();
    //the handler where the runnable is posted to
    private final Handler handler;

    /**
     * By default, the tick interval is 1 sec = 1000 milliseconds
     * Please use {@link #ObservableTickableTimer(long)} set to set your own custom tick interval
     */
    private long intervalMillis = 1000;
    //the tick is not reposted when it's not running
    private boolean isRunning = false;

    /**
     * the runnable that will be post on the handler to make the tick happened
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Deferred removals are applied before iterating, so removeObserver(observer) called
            // during an earlier tick takes effect only at the next tick or at stop().
            clearPendingRemovalObservers();
            for (TickableTimerObserver observer : new ArrayList<>(observers)) {
                if (observer != null) {
                    observer.onTick();
                } else {
                    DebugLog.e("Trying to tick null observer, this should not happen!",
                            new NullPointerException("TickableTimerObserver is null"));
                }
            }
            // isRunning is read after the observers run, so an observer calling stop() inside
            // onTick ends the chain without a repost.
            if (isRunning) {
                //keep ticking
                handler.postDelayed(this, intervalMillis);
            }
        }
    };

    /**
     * Observer which registers with the timer to be ticked
     */
    public interface TickableTimerObserver {
        /**
         * the public API that will be executed when the timer ticks
         */
        void onTick();
    }

    /**
     * Process all pending removal to remove expired timer observer
     */
    private void clearPendingRemovalObservers() {
        if (pendingRemovalObservers.isEmpty()) {
            return;
        }

        for (TickableTimerObserver observer : pendingRemovalObservers) {
            if (observer != null) {
                observers.remove(observer);
            } else {
                DebugLog.e("Trying to remove null observer, this should not happen!",
                        new NullPointerException("TickableTimerObserver is null"));
            }
        }
        pendingRemovalObservers.clear();
    }

    /**
     * add new {@link TickableTimerObserver}, the {@link TickableTimerObserver} who needs to tick with this timer should call
     * this method to register themselves in, or their {@link TickableTimerObserver#onTick()} will not be run.
     *
     * @param observer
     */
    public void addObserver(TickableTimerObserver observer) {
        pendingRemovalObservers.removeAll(Collections.singleton(observer));
        observers.add(observer);
    }

    /**
     * clear all observer, and the timer will be stopped
     */
    public void clear() {
        stop();
        observers.clear();
    }

    /**
     * Observer will be removed when ticked in runnable.
     */
    public void removeObserver(TickableTimerObserver observer) {
        // The observer keeps ticking until the next tick or stop(); calling this while iterating
        // does not touch the set being iterated.
        pendingRemovalObservers.add(observer);
    }

    /**
     * Remove {@link TickableTimerObserver} right away if removeImmediately is set,
     * otherwise it is removed before the next tick.
     */
    public void removeObserver(TickableTimerObserver observer, boolean removeImmediately) {
        if (removeImmediately) {
            observers.remove(observer);
        } else {
            removeObserver(observer);
        }
    }

    /**
     * Calling again while running does nothing, so the tick is never posted twice. An immediate
     * first tick happens only on the handler's own looper thread; elsewhere the first tick waits a
     * full interval.
     */
    public void start(boolean immediately) {
        if (isRunning) {
            return;
        }
        isRunning = true;
        if (immediately && Looper.myLooper() == handler.getLooper()) {
            tick.run();
        } else {
            handler.postDelayed(tick, intervalMillis);
        }
    }

    public void start() {
       start(false);
    }

    /**
     * Pending removals are flushed here because no further tick will run to flush them.
     */
    public void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        handler.removeCallbacks(tick);
        clearPendingRemovalObservers();
    }

    public ObservableTickableTimer() {
        this(new Handler(Looper.getMainLooper()));
    }

    public ObservableTickableTimer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Initialise the Timer on the main looper, and assign a customised interval to the timer
     *
     * @param intervalMills the tick interval in milliseconds
     */
    public ObservableTickableTimer(long intervalMills) {
        this(new Handler(Looper.getMainLooper()), intervalMills);
    }

    /**
     * Initialise the Timer in the given handler, and assign a customised interval to the timer
     *
     * @param intervalMillis the tick interval in milliseconds
     */
    public ObservableTickableTimer(Handler handler, long intervalMillis) {
        this.handler = handler;
        this.intervalMillis = intervalMillis;
    }

}
