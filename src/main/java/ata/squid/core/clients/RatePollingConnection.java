/*
 * Polling connection that waits a fixed pingInterval seconds between calls, after successes and
 * after non-server failures alike; server failures back off by doubling, up to 180 seconds.
 */
package ata.squid.core.clients;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RatePollingConnection extends PollingConnection
{
	private static final int MAX_DELAY = 180;
	private final int pingInterval;
	
	public RatePollingConnection(RemoteClient client, int pingInterval, @Nullable ImmutableMap<String, ? extends Object> initParams)
	{
		super(client, initParams, pingInterval, MAX_DELAY);
		this.pingInterval = pingInterval;
	}

	@Override
	protected long getNextPollingTime(JSONObject result) throws JSONException
	{
		return pingInterval;
	}
	/**
	 * Schedules the next call after pingInterval seconds, ignoring any backed-off delay.
	 */
	protected void reschedule()
	{
		reschedule(pingInterval);
	}
}
