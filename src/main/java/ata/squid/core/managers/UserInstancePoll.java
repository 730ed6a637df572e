/*
 * Polls the server for one group mission instance's current target through the polling base class.
 * Each parsed GroupMissionTarget is stored in the account store under the instance id. The request
 * parameters are built once in the constructor and sent unchanged on every poll. setInstanceId is
 * the only method here that changes them.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionTarget;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class UserInstancePoll extends RatePollingConnection {
    /**
     * Kept beside the instance_id request parameter so that results are filed under the instance
     * being polled.
     */
    private int instanceId;

    public UserInstancePoll(Client client, int instanceId, int stage, int world, int target,
                            ScheduledExecutorService scheduler) {
        super(client, target, target, buildBundle(instanceId, stage, world), scheduler);
        this.instanceId = instanceId;
    }

    private static Bundle buildBundle(int instanceId, int stage, int target) {
        Bundle bundle = new Bundle();
        bundle.putInt("instance_id", instanceId);
        bundle.putInt("stage", stage);
        bundle.putInt("target", target);
        return bundle;
    }

    @Override
    public String getRemotePath() {
        DebugLog.d(getClass().getName(), "Polling group mission target request");
        return "game/group/mission/instance/get_target/";
    }

    /**
     * Returns the parameters untouched, so each poll repeats the same request.
     */
    @Override
    public Bundle updateParameters(Bundle params, JSONObject response) {
        return params;
    }

    @Override
    public void onPollResult(JSONObject response) throws ModelException {
        GroupMissionTarget groupMissionTarget = Model.create(GroupMissionTarget.class, response);
        SquidApplication.sharedApplication.accountStore.updateGroupMissionTarget(instanceId, groupMissionTarget);
    }

    /**
     * Updates both the field and the live request parameters. The next poll then asks for the new
     * instance, and its result is stored under that instance.
     */
    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
        currentParams.putInt("instance_id", instanceId);
    }

    @Override
    public void onPollFailure(RemoteClient.Failure e) {

    }
}
