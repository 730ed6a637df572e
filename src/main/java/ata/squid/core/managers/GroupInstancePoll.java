/*
 * Polls the group-mission target endpoint for one instance and stores each parsed
 * GroupMissionTarget in the GuildProfile for groupId, doing nothing while that profile is not
 * loaded. The instance id is kept both in a field and in the request parameters, and setInstanceId
 * updates both so that later requests and the failure check use the same id.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.guild.GuildProfile;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class GroupInstancePoll extends RatePollingConnection {
    private final int groupId;
    private int instanceId;

    public GroupInstancePoll(Client client, int groupId, int instanceId, int stage, int target, int pollPeriodMS, ScheduledExecutorService pollHandler) {
        super(client, pollPeriodMS, pollPeriodMS, buildBundle(instanceId, stage, target), pollHandler);
        this.groupId = groupId;
        this.instanceId = instanceId;
    }

    /**
     * Static because it runs inside the super(...) arguments, before any instance field is set.
     */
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

    @Override
    public void onPollFailure(RemoteClient.Failure error) {
        // On failure, the stored target is cleared when there is no target or the guild's current
        // instance differs from instanceId; a guild now on instance 8, polled with instanceId 7,
        // loses its target.
        if (GuildProfile.isProfileLoaded(groupId)) {
            GuildProfile profile = GuildProfile.getGuildById(groupId);
            // Keep the current target only if it still belongs to this instance
            if (profile.groupMissionTargetInfo == null || profile.guild == null || profile.guild.instance == null || profile.guild.instance.id != instanceId) {
                profile.updateGroupMissionTarget(null);
            }
        }
    }

    @Override
    public void onPollResult(JSONObject pollResult) throws ModelException {
        if (GuildProfile.isProfileLoaded(groupId)) {
            GroupMissionTarget groupTarget = Model.create(GroupMissionTarget.class, pollResult);
            GuildProfile.getGuildById(groupId).updateGroupMissionTarget(groupTarget);
        }
    }

    @Override
    public Bundle updateParameters(Bundle params, JSONObject callback) {
        return params;
    }

    public void setInstanceId(int instanceId) {
        this.instanceId = instanceId;
        // Updating currentParams as well means the next request sends the new id, not the one
        // given to the constructor.
        currentParams.putInt("instance_id", instanceId);
    }
}
