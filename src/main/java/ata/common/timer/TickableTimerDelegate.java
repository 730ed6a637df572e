/*
 * Callbacks for TickableTimerRunnable: tick, then stop once isTimerExpired returns true.
 */
package ata.common.timer;

public abstract class TickableTimerDelegate {

    public abstract void onTick();

    public boolean isTimerExpired() {
        return false;
    }

    public void onTimerExpired() { }

}
