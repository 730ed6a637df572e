/*
 * Repeats one remote call on a schedule. resume sends the first request, and the shared callback
 * schedules each next one on the executor. A success is passed to onPollResult, the next
 * parameters are built through updateParameters, the delay is reset, and the next poll waits
 * getNextPollingTime seconds. A server failure doubles the delay up to maxDelay, and any other
 * failure retries after initialDelay. pause stops the chain at its next scheduling point, and the
 * running flag stops resume from starting a second chain.
 */
package ata.core.clients;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PollingConnection {
    private static final String TAG = PollingConnection.class.getName();

    private final Client client;
    protected final RemoteClient.Callback<JSONObject> callback;
    private final Bundle initialParams;

    /**
     * Replaced after each success by updateParameters; reads and writes go through this object's
     * lock.
     */
    protected Bundle currentParams;
    /**
     * Delay in seconds before the retry after a server failure; a success resets it to
     * initialDelay.
     */
    private int currentDelay;
    protected boolean paused;
    /**
     * True while a request or scheduled poll is pending. It is cleared when the chain stops
     * because of a pause or a shut-down executor, so that resume can start it again.
     */
    private boolean running;

    private ScheduledExecutorService executorService;

    public class ShutdownException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    public PollingConnection(Client client, Bundle initialParams, int initialDelay, int maxDelay) {
        this(client, initialParams, initialDelay, maxDelay, ATAApplication.WORKERS);
    }

    public PollingConnection(Client client, Bundle initialParams, int initialDelay, int maxDelay, ScheduledExecutorService executorService) {
        this.client = client;
        this.currentDelay = initialDelay;
        this.currentParams = initialParams;
        this.initialParams = initialParams;
        this.executorService = executorService;

        this.callback = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                try {
                    // If onPollResult or updateParameters throws a JSONException, it is rethrown
                    // as a FriendlyException and this method schedules no next poll.
                    onPollResult(result);

                    synchronized(PollingConnection.this) {
                        currentParams = updateParameters(currentParams, result);
                        currentDelay = initialDelay;
                    }
                }
                catch (JSONException e) {
                    throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
                }

                reschedule(result);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                onPollFailure(failure);

				if (failure instanceof RemoteClient.ServerFailure) {
					synchronized (PollingConnection.this) {
						// Example: with initialDelay 10 and maxDelay 180, successive server
						// failures wait 20, 40, 80, 160, 180, then 180 seconds.
						currentDelay = Math.min(maxDelay, 2 * currentDelay);
						reschedule(currentDelay);
					}
				} else {
					// Other failures retry after the initial delay and leave currentDelay as it
					// was.
					reschedule(initialDelay);
				}
            }
        };
    }

    public void reschedule(JSONObject json) throws RemoteClient.FriendlyException {
        try {
            // The wait comes from the subclass; a JSONException while reading it becomes a
            // FriendlyException, and nothing is scheduled.
            reschedule(getNextPollingTime(json));
        }
        catch (JSONException e) {
            throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
        }
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void reschedule(long seconds) {
        // Ends the chain rather than scheduling. Clearing running lets a later resume send a fresh
        // request.
        if (executorService.isShutdown() || paused) {
            running = false;
            return;
        }

        try {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                	// Checked again when the task fires, because pause may have been called after
                	// the task was scheduled.
                	if(paused) {
                        running = false;

                        return;
                    }

                    synchronized (PollingConnection.this) {
                        try {
                            // Every request carries receive_group_announcement_enabled set to
                            // true. A null parameter bundle is replaced by a new one that holds
                            // only this flag.
                            currentParams.putBoolean("receive_group_announcement_enabled", true);
                        } catch (NullPointerException e) {
                            currentParams = new Bundle();
                            currentParams.putBoolean("receive_group_announcement_enabled", true);
                        }
                        client.performRemoteCall(getRemotePath(), currentParams, callback);
                    }
                }
            }, seconds, TimeUnit.SECONDS);

            // Set only after the executor accepts the task. If the task is rejected, the error is
            // logged and running is left unchanged.
            running = true;
        }
        catch (RejectedExecutionException e) {
            DebugLog.wtf(TAG, e.getLocalizedMessage());
        }
    }

    public synchronized void restart(ScheduledExecutorService executorService) {
        this.executorService = executorService;
        // Restores the starting parameter bundle and switches executors. resume then throws
        // ShutdownException if the new executor is already shut down.
        currentParams = initialParams;

        resume();
    }

    public synchronized void resume() {
        if (executorService.isShutdown()) {
            throw new ShutdownException();
        }

        paused = false;

        // When a poll is already scheduled, resume only clears paused and the pending task runs as
        // normal. Otherwise it sends a request at once, on the calling thread.
        if(!running) {
            running = true;

            try {
                currentParams.putBoolean("receive_group_announcement_enabled", true);
            } catch (NullPointerException e) {
                currentParams = new Bundle();
                currentParams.putBoolean("receive_group_announcement_enabled", true);
            }

            client.performRemoteCall(getRemotePath(), currentParams, callback);
        }
    }

    public abstract String getRemotePath();
    /**
     * The result is read as seconds by reschedule.
     */
    public abstract long getNextPollingTime(JSONObject json) throws JSONException;

    public abstract void onPollResult(JSONObject json) throws RemoteClient.FriendlyException, JSONException;
    public void onPollFailure(RemoteClient.Failure failure) {}

    /**
     * The returned bundle becomes currentParams for the next request. It is called under the
     * object's lock.
     */
    public abstract Bundle updateParameters(Bundle parameters, JSONObject json) throws JSONException;

    /**
     * Replaces the parameters used by the next request, without sending one.
     */
    public synchronized void updateParameters(Bundle parameters) {
        currentParams = parameters;
    }
}
