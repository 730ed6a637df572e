/*
 * Polls at a fixed interval: each successful response schedules the next poll pingInterval seconds
 * later. pingInterval is also the starting delay that server failures double from, up to MAX_DELAY
 * of 180 seconds unless a maxDelay is given.
 */
package ata.core.clients;

import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of PollingConnection which polls at a fixed interval.
 */
public abstract class RatePollingConnection extends PollingConnection {
	private static final int MAX_DELAY = 180;

	private int pingInterval;

	public RatePollingConnection(final Client client, final int pingInterval, final Bundle initialParams) {
		super(client, initialParams, pingInterval, MAX_DELAY);
		this.pingInterval = pingInterval;
	}

	public RatePollingConnection(final Client client, final int pingInterval, final Bundle initialParams, final ScheduledExecutorService executorService) {
		super(client, initialParams, pingInterval, MAX_DELAY, executorService);
		this.pingInterval = pingInterval;
	}

	public RatePollingConnection(final Client client, final int pingInterval, final int maxDelay, final Bundle initialParams, final ScheduledExecutorService executorService) {
		super(client, initialParams, pingInterval, maxDelay, executorService);
		this.pingInterval = pingInterval;
	}

	@Override
	public long getNextPollingTime(JSONObject json) throws JSONException {
		return pingInterval;
	}

	public void reschedule() {
		reschedule(pingInterval);
	}

	/**
	 * Acts only when paused. Unlike resume, it sends no immediate request and instead schedules
	 * the next poll pingInterval seconds ahead.
	 */
	public void resumeAndSchedule(){
		if(paused) {
			paused = false;
		}
		else{
			return;
		}
		reschedule();
	}

	/**
	 * Changes the wait after later successes and in reschedule(). The backoff base given to the
	 * superclass at construction stays unchanged.
	 */
	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}
}
