package ata.squid.core.managers;

import android.os.Bundle;

import androidx.annotation.Nullable;

import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.managers.BaseRemoteManager;
import ata.core.util.DebugLog;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.collection_pack.CollectionPackJobStatus;
import ata.squid.core.stores.CollectionPackStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages communication to the server regarding multi-open jobs and uses a RatePollingConnection to get progress while active
 */
public class CollectionPackMultiOpenManager extends BaseRemoteManager implements ResponseHooks.Hook {
    private static final String MULTI_OPEN_ENABLED_KEY = "multi_box_open_enabled";
    private static final String MULTI_OPEN_JOB_PING_RATE_KEY = "collection_pack_job_ping_rate";
    private static final String MULTI_OPEN_MAX_QUEUE_AMOUNT_KEY = "multi_box_user_max_open_pack_amount";
    private static final String ACTIVE_MULTI_OPEN_JOBS_KEY = "user_collection_pack_jobs";
    private static final int DEFAULT_MULTI_OPEN_JOB_PING_RATE = 10;
    /**
     * The store containing the active multi-open job and related values
     */
    private final CollectionPackStore collectionPackStore;
    /**
     * The worker that executes scheduled tasks for the job progress polling connection
     */
    private ScheduledExecutorService jobProgressPollWorker = Executors.newScheduledThreadPool(1);
    /**
     * The rate-polling connection for the active multi-open job, managed by the active job changed property listener
     */
    private JobProgressPoll jobProgressPollingConnection;
    /**
     * Whether we've turned on the multi opening feature
     */
    private Boolean isFeatureEnabled = false;
    /**
     * Whether the progress polling is currently running
     */
    private Boolean isPolling = false;

    /**
     * How soon to ping the server for progress regarding a multi-open request
     */
    private int pingInterval;

    /**
     * Starts the job progress polling when the active job is processing, stops it otherwise
     */
    private final PropertyChangeListener activeJobListener = (event) -> onActiveJobChanged(event);

    /**
     * Registers for every "player_packet" dispatch and listens for active-job changes; clear()
     * does not unregister the response hook, so the response-hook registration outlives it.
     */
    public CollectionPackMultiOpenManager(Client client, CollectionPackStore collectionPackStore) {
        super(client);
        this.collectionPackStore = collectionPackStore;

        ResponseHooks.register("player_packet", this);
        collectionPackStore.addPropertyChangeListener(CollectionPackStore.MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, activeJobListener);
    }

    /**
     * @return Parameters for the job progress connection (only param: the job id of the active job)
     */
    private Bundle getJobProgressParameters() {
        Bundle bundle = new Bundle();
        // Assumes an active job exists; if the store returns null here, reading jobId throws a
        // NullPointerException, so this runs only from the processing-job path.
        bundle.putLong("job_id", collectionPackStore.getMultiOpenActiveJob().jobId);
        return bundle;
    }

    /**
     * Used for the following response-types:
     * - startMultiOpenJob response
     * - cancelMultiOpenJob response
     * - jobProgress response (via JobProgressPoll)
     * - markMultiOpenJobAsViewed response
     *
     * @param playerPacket The player packet object. Expects packet-data (not the json response wrapper).
     */
    private void handlePlayerPacketResponse(JSONObject playerPacket) throws JSONException, RemoteClient.FriendlyException {
        JSONArray userCollectionPackJobs = playerPacket.optJSONArray(ACTIVE_MULTI_OPEN_JOBS_KEY);
        // Stale job data is dropped before dispatch, so neither the store nor any other hook sees
        // it. A null array is still passed to the store to judge.
        if (collectionPackStore.isJobDataStale(userCollectionPackJobs)) {
            DebugLog.w("Received stale job data, ignoring response");
            return;
        }

        // Trigger a response-hook with generic packet data
        JSONObject playerPacketResponse = new JSONObject().put("player_packet", playerPacket);
        ResponseHooks.dispatch(playerPacketResponse);
    }

    /**
     * Triggered by changes to the active multi-open job property in the collection-pack-store
     *
     * @param event The event for the property change (includes values)
     */
    private void onActiveJobChanged(PropertyChangeEvent event) {
        // A null new value means there is no active job and falls through to stopping the poll.
        CollectionPackJob job = (CollectionPackJob) event.getNewValue();
        if (job != null && job.isProcessing()) {
            // Start the polling if the new job is processing
            startJobProgressPolling();
        } else {
            stopJobProgressPolling();
        }
    }

    /**
     * Any previous worker is shut down and replaced, so at most one scheduled poll runs at a time.
     * This also replaces the worker created at field initialisation.
     */
    private JobProgressPoll makePoll(int pingRate) {
        if (jobProgressPollWorker != null) {
            jobProgressPollWorker.shutdownNow();
        }
        jobProgressPollWorker = Executors.newScheduledThreadPool(1);
        // The job id is read once here; updateParameters returns the bundle unchanged, so a poll
        // keeps asking about the job it was built for.
        JobProgressPoll poll = new JobProgressPoll(pingRate, getJobProgressParameters(), jobProgressPollWorker);
        // The poll is created paused so that scheduling starts only when the caller resumes it.
        poll.pause();
        return poll;
    }

    /**
     * Sets up the polling connection for the job progress method and triggers initial poll/sets up rate-polling
     */
    private void startJobProgressPolling() {
        // The isPolling guard makes repeated change events for a still-processing job a no-op,
        // instead of restarting the worker and rebuilding the poll.
        if (isPolling) {
            return;
        }
        isPolling = true;
        //create a new poll in a paused state
        jobProgressPollingConnection = makePoll(pingInterval);
        //start the work schedule
        jobProgressPollingConnection.resumeAndSchedule();
    }

    /**
     * Called on activeJobChanged when there's no processing active job
     */
    private void stopJobProgressPolling() {
        // Without this guard a second stop would dereference the nulled connection and worker.
        if (!isPolling) {
            return;
        }
        // The flag is cleared first; the connection and worker are then released so the next start
        // builds fresh ones.
        isPolling = false;
        //kill the poll
        jobProgressPollingConnection.pause();
        jobProgressPollingConnection = null;
        //kill the executor running the polling
        jobProgressPollWorker.shutdownNow();
        jobProgressPollWorker = null;
    }

    /**
     * Take json data that contains active multi-open jobs and pass to the CollectionPackStore for processing
     * <p>
     * Json data can come from:
     * - player packet response hooks
     * - the login packet
     *
     * @param json The json to modify model values based on
     */
    private void updateActiveJobsFromJSONResponse(JSONObject json) {
        // A packet without the jobs key leaves the store untouched, so partial packets do not
        // clear existing jobs.
        JSONArray jobsJson = json.optJSONArray(ACTIVE_MULTI_OPEN_JOBS_KEY);
        if (jobsJson == null) {
            return;
        }
        collectionPackStore.updateMultiOpenJobsFromJSONArray(jobsJson);
    }

    public CollectionPackJob getActiveJob() {
        return collectionPackStore.getMultiOpenActiveJob();
    }

    /**
     * While the feature is off the queue limit reports 0, whatever value the store holds.
     */
    public int getMaxQueueCount() {
        if (!isFeatureEnabled) {
            return 0;
        }
        return collectionPackStore.getMultiOpenMaxQueueAmount();
    }

    public Boolean isFeatureEnabled() {
        return isFeatureEnabled;
    }

    /**
     * This is true only for a job that has finished (COMPLETED or CANCELLED) and whose result has
     * not been marked viewed.
     */
    public boolean activeJobReadyToBeViewed() {
        CollectionPackJob activeJob = collectionPackStore.getMultiOpenActiveJob();
        if (activeJob == null) {
            return false;
        }

        return !activeJob.viewed &&
                (activeJob.status == CollectionPackJobStatus.COMPLETED || activeJob.status == CollectionPackJobStatus.CANCELLED);
    }

    /**
     * Called on player packet updates; stores the updated job data into CollectionPackStore
     * - no dispatching needed from this request
     *
     * @param packet The player packet data
     */
    @Override
    public void responseHookTriggered(JSONObject packet) throws JSONException, RemoteClient.FriendlyException {
        // This fires for every dispatched player packet, including those this manager dispatches
        // itself after the stale check.
        updateActiveJobsFromJSONResponse(packet);
    }

    /**
     * Reads the multi-open settings and active jobs from the login packet
     */
    public void updateFromLoginPacket(JSONObject packet) {
        // A missing key reads as false. When the feature is disabled, the ping rate, queue limit
        // and jobs are left as they were.
        isFeatureEnabled = packet.optBoolean(MULTI_OPEN_ENABLED_KEY);
        if (!isFeatureEnabled) {
            return;
        }

        pingInterval = packet.optInt(MULTI_OPEN_JOB_PING_RATE_KEY, DEFAULT_MULTI_OPEN_JOB_PING_RATE);
        // A missing max-queue key stores 0.
        int maxPackCount = packet.optInt(MULTI_OPEN_MAX_QUEUE_AMOUNT_KEY);
        collectionPackStore.setMultiOpenMaxQueueAmount(maxPackCount);

        // The jobs are applied last, so a processing job that triggers polling already sees the
        // pingInterval read above.
        updateActiveJobsFromJSONResponse(packet);
    }

    /**
     * Begin a multi-open job with the given itemID and numberOfBoxes
     *
     * @param itemID the item id of the box to open
     * @param numberOfBoxes The number to open of the given item
     * @param callback Receives the response after the player packet is handled
     */
    public void startMultiOpenJob(long itemID, int numberOfBoxes, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong("item_id", itemID);
        params.putInt("amount", numberOfBoxes);

        client.performRemoteCall("game/collection/start_open_collection_pack_job", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                // The result is passed through unchanged after the store has been updated, so the
                // caller sees the same JSON that was dispatched.
                handlePlayerPacketResponse(result);
                return result;
            }
        });
    }

    /**
     * Cancel a multi-open job with the provided id
     *
     * @param jobID The id of the job to be cancelled
     * @param callback Receives the response after the player packet is handled
     */
    public void cancelMultiOpenJob(long jobID, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong("job_id", jobID);

        client.performRemoteCall("game/collection/cancel_open_collection_pack_job", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                handlePlayerPacketResponse(result);
                return result;
            }
        });
    }

    /**
     * Marks a completed or cancelled job as viewed
     *
     * @param jobID The id of the job being viewed
     * @param callback Receives the response after the player packet is handled
     */
    public void markMultiOpenJobAsViewed(long jobID, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong("job_id", jobID);

        client.performRemoteCall("game/collection/set_viewed_open_collection_pack_job", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
                handlePlayerPacketResponse(result);
                return result;
            }
        });
    }

    /**
     * Get reward info for a completed job by id
     *
     * @param jobID The multi-open job to get the total rewards for
     * @param callback Receives the raw rewards response
     */
    public void getFinalRewardsForJob(long jobID, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putLong("job_id", jobID);
        // No chaining is done here; the rewards response does not touch the store or dispatch any
        // hook.
        client.performRemoteCall("game/collection/get_open_collection_pack_job_rewards", params, callback);

    }

    public class JobProgressPoll extends RatePollingConnection {
        public JobProgressPoll(int intervalSeconds, Bundle params, ScheduledExecutorService worker) {
            super(CollectionPackMultiOpenManager.this.client, intervalSeconds, params, worker);
        }

        @Override
        public String getRemotePath() {
            return "game/collection/get_open_collection_pack_job_progress";
        }

        @Override
        public void onPollResult(JSONObject result) throws JSONException, RemoteClient.FriendlyException {
            handlePlayerPacketResponse(result);
        }

        @Override
        public Bundle updateParameters(@Nullable Bundle current, JSONObject latestResponse) throws JSONException {
            // Parameters never change between polls; the same job id is sent every time.
            return current;
        }
    }

    /**
     * The store listener is removed and any running poll and its worker are stopped here.
     */
    public void clear() {
        collectionPackStore.removePropertyChangeListener(CollectionPackStore.MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, activeJobListener);
        stopJobProgressPolling();
    }

    @Override
    public String friendlyName() {
        return "CollectionPackMultiOpenManager";
    }
}
