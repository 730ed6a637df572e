/*
 * Repeatedly posts to a remote path chosen by the subclass through RemoteClient, passes each reply
 * to the subclass, and schedules the next call on SquidApplication.WORKERS. Polling begins only
 * when resume() or restart() makes the first call. After that, every result reaches the shared
 * callback, which schedules the next call itself. The chain therefore continues until a pause or
 * an executor shutdown stops rescheduling. currentParams, currentDelay, paused and running are
 * shared between caller threads and worker threads, and are changed under this object's monitor.
 */
package ata.squid.core.clients;

import static ata.common.ActivityUtils.tr;

import ata.common.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.clients.RemoteClient.Callback;
import ata.squid.core.clients.RemoteClient.Failure;
import ata.squid.core.clients.RemoteClient.FriendlyException;
import ata.squid.core.clients.RemoteClient.ServerFailure;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableMap;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PollingConnection implements ConstantConnection
{
	/**
	 * Thrown by resume() when the shared executor is already shut down, since no further call
	 * could ever be scheduled.
	 */
	public class ShutdownException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}
	
	private static final String TAG = PollingConnection.class.getCanonicalName();
	
	private final RemoteClient client;
	/**
	 * Kept so restart() can return currentParams to the values the connection was built with; may
	 * be null.
	 */
	private final ImmutableMap<String, ? extends Object> initialParams;
	
    protected final Callback<JSONObject> callback;

    /**
     * Parameters for the next call; replaced after each successful result and read under the
     * monitor when the scheduled call fires.
     */
    protected ImmutableMap<String, ? extends Object> currentParams;
    /**
     * Seconds to wait before the next call after a server failure; reset to initialDelay on every
     * success and doubled on each server failure.
     */
    private int currentDelay;
    
	private boolean paused;
	/**
	 * True while a call is in flight or scheduled; resume() checks it to avoid starting a second
	 * chain, and reschedule clears it when the chain stops.
	 */
	private boolean running;
	  
	private final ScheduledExecutorService executorService;
	
	public PollingConnection(RemoteClient client, @Nullable ImmutableMap<String, ? extends Object> initialParams,
			final int initialDelay, final int maxDelay)
	{
	    this.client = client;
	    this.currentDelay = initialDelay;
	    this.currentParams = initialParams;
	    this.initialParams = initialParams;
	    executorService = SquidApplication.WORKERS;
	        
        // One callback shared by every call this connection makes, so each result, good or bad,
        // decides when the next call runs.
        callback = new Callback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject result) throws FriendlyException {
            	
            	try
            	{
            		// Runs before the parameters are updated, so a JSONException or
            		// FriendlyException here leaves currentParams unchanged and skips the
            		// reschedule below; the delegate turns the FriendlyException into a plain
            		// Failure for onFailure, which retries after initialDelay.
            		onPollResult(result);
                    
                    synchronized(PollingConnection.this) {
                    	currentParams = updateParameters(currentParams, result);
                        currentDelay = initialDelay;
                    }
            	} catch (JSONException e)
            	{
            		throw new FriendlyException(tr(R.string.error_couldnt_update), e);
            	}
                
                // The delay for the next call comes from getNextPollingTime on this same result; a
                // JSONException there also becomes a FriendlyException.
                reschedule(result);
            }
            @Override
            public void onFailure(Failure failure) {
            	
            	onPollFailure(failure);
                if (failure instanceof ServerFailure) // TODO: This should become more generic (e.g. not server-specific)
                    // back off by doubling the delay, up to maxDelay
	            	synchronized(PollingConnection.this) {
	                    // With initialDelay 10 and maxDelay 180, successive server failures wait
	                    // 20, 40, 80, 160, then 180 seconds; any other failure retries after
	                    // initialDelay and leaves currentDelay as it was.
	                    currentDelay = Math.min(maxDelay, currentDelay * 2);
	                    reschedule(currentDelay);
	                }
                else
                    reschedule(initialDelay);
            }
        };
	}	
	protected void onPollFailure(Failure failure)
	{
		
	}
    /**
     * Schedules one call after delay seconds unless the executor is shut down or the connection is
     * paused; in that case the chain ends and running becomes false, so the next resume() starts
     * it again. pause() cancels nothing already scheduled: a pending call still fires, and its
     * reply stops the chain here.
     */
    protected synchronized void reschedule(long delay) {
        if (executorService.isShutdown() || paused) {
            running = false;
            return;
        }
        try {
            executorService.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized(PollingConnection.this)
                    {
                        // Reads currentParams under the monitor; with a synchronous RemoteClient
                        // the whole request and its callback run while this lock is held, which
                        // works because the monitor is reentrant.
                        client.performRemoteCall(getRemotePath(), currentParams, callback);
                    }
                }}, delay, TimeUnit.SECONDS);
            running = true;
        }
        catch (RejectedExecutionException e) {
            // A rejected schedule is only logged, and no further call is scheduled.
            DebugLog.wtf(TAG, e.getLocalizedMessage());
        }
    }

	/**
	 * Builds the parameters for the next call from the current ones, which may be null when the
	 * connection was built without any, and the latest result.
	 */
	protected abstract ImmutableMap<String, ? extends Object> updateParameters(
			@Nullable ImmutableMap<String, ? extends Object> currentParams, JSONObject result) throws JSONException;
	protected abstract void onPollResult(JSONObject result) throws FriendlyException, JSONException;
	protected abstract String getRemotePath();
	/**
	 * Delay in seconds before the call that follows a successful result.
	 */
	protected abstract long getNextPollingTime(JSONObject result) throws JSONException;
    protected void reschedule(JSONObject result) throws FriendlyException {
        try {
            reschedule(getNextPollingTime(result));
        }
        catch (JSONException e) {
            throw new FriendlyException(tr(R.string.error_couldnt_update), e);
        }
    }

	/**
	 * Lets subclasses replace the parameters outside the poll cycle; the next scheduled call picks
	 * them up.
	 */
	protected synchronized void updateParameters(ImmutableMap<String, Object> params)
	{
		currentParams = params;
	}
	
    @Override
    public synchronized void pause()
    {
        paused = true;
    }
    @Override
    public synchronized void restart()
    {
    	// If a call is already in flight, resume() makes no new call, so the reset parameters take
    	// effect only from the next scheduled call.
    	currentParams = initialParams;
    	resume();
    }
    @Override
    public synchronized void resume()
    {
        if (executorService.isShutdown())
            throw new ShutdownException();
        paused = false;
        // A live chain needs only the cleared flag to keep going; a stopped chain gets an
        // immediate call, with running set first because a synchronous client may deliver the
        // reply, and reschedule, inside that call.
        if (!running)
        {
        	running = true;
            client.performRemoteCall(getRemotePath(), currentParams, callback);
        }
    }
}
