package ata.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import ata.squid.core.application.SquidApplication;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts down a number of ticks persisted in {@link SharedPreferences} and
 * calls {@link #fire(Activity)} once the count reaches zero.
 */
public abstract class Counter {
	protected final SquidApplication core;
	private final SharedPreferences prefs;
	private final AtomicInteger count;

	/**
	 * Always throws; subclasses must use the public constructor.
	 */
	private Counter() {
		core = null;
		prefs = null;
		count = null;
		throw new IllegalStateException();
	}

	public Counter(SquidApplication core, int initialCount) {
		this.core = core;
		this.prefs = core.getSharedPreferences(Counter.class.getCanonicalName(), Context.MODE_PRIVATE);
		// Each subclass keeps its own count, keyed by its canonical name, in one shared
		// preferences file.
		this.count = new AtomicInteger(prefs.getInt(getClass().getCanonicalName(), initialCount));
	}
	
	/**
	 * Decrements the persisted count and fires when it reaches zero.
	 * @param activity the activity passed on to {@link #fire(Activity)}
	 */
	public void tick(Activity activity) {
		int remaining;
		// Locking on prefs keeps the decrement and the write in step across threads.
		synchronized (prefs) {
			remaining = count.decrementAndGet();
			// Below zero nothing is stored and fire is never called again, so a counter fires at
			// most once.
			if (remaining >= 0) {
				prefs.edit().putInt(getClass().getCanonicalName(), remaining).commit();
			}
		}
		if (remaining == 0) {
			fire(activity);
		}
	}
	
	public void success() {
		core.metricsManager.pingEvent("counter-" + getClass().getSimpleName() + "_success");
	}
	
	public void failure() {
		core.metricsManager.pingEvent("counter-" + getClass().getSimpleName() + "_failure");
	}
	
	protected abstract void fire(Activity activity);
}
