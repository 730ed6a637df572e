/*
 * Sends group-mission requests to the server under "game/group/mission/", turning each JSON reply
 * into models through callback wrappers before handing the result to the caller. Some replies also
 * update client-side state. Fight results spend inventory items and refresh the account store's
 * instance and target. Target lookups update either a loaded guild profile or the account store.
 * Polling runs on two static single-thread schedulers, one shared by both instance-poll kinds and
 * one for the battle log. Each make* call shuts down the previous scheduler of its kind before
 * creating a new one, and the kill* methods stop them. LogPoll pages through the battle log by
 * sending the id of the last entry it received.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.leaderboard.LeaderBoardGroupMission;
import ata.squid.core.stores.AccountStore;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMissionManager extends BaseRemoteManager {
    /**
     * Static, so these workers are shared by every manager instance. makeGroupInstancePoll and
     * makeUserInstancePoll both replace instancePollWorker, so creating either kind stops
     * whichever instance poll was running before.
     */
    private static ScheduledExecutorService instancePollWorker;
    private static ScheduledExecutorService logPollWorker;
    private final AccountStore accountStore;

    /**
     * Wraps the caller's callback for every instance action. The JSON becomes a
     * GroupMissionFightResult, and its side effects are applied to local state before the result
     * is returned for delivery.
     */
    public class GroupMissionFightResultCallback extends ChainCallback<GroupMissionFightResult> {
        public GroupMissionFightResultCallback(RemoteClient.Callback<GroupMissionFightResult> callback) {
            super(callback);
        }

        @Override
        public GroupMissionFightResult chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
            GroupMissionFightResult fightResult = Model.create(GroupMissionFightResult.class, json);
            // Items the server reports as used are removed from this manager's inventory, so the
            // local item counts follow the server's.
            GroupMissionManager.this.accountStore
                    .getInventory()
                    .useItems(fightResult.usedItemIdList);
            SquidApplication.sharedApplication.accountStore
                    .updateGroupMissionInstance(fightResult.groupMissionInstance);
            // The target update is keyed by the instance id, so it runs only when the result
            // carries an instance. The instance update above is called either way.
            if (fightResult.groupMissionInstance != null)
                SquidApplication.sharedApplication.accountStore
                        .updateGroupMissionTarget(fightResult.groupMissionInstance.id, fightResult.instanceTargetPacket);
            return fightResult;
        }
    }

    /**
     * Repeating poll for an instance's battle log. Each reply is parsed into a list of
     * GroupMissionBattleLog for the caller, and updateParameters moves the request forward past
     * the last entry seen.
     */
    public class LogPoll extends RatePollingConnection {
        private final RemoteClient.Callback<JSONObject> callback;
        /**
         * Starts at 0, and updateParameters copies it into every follow-up request. setInstanceId
         * should therefore be called before polling yields useful parameters.
         */
        private int instanceId = 0;

        public LogPoll(int pollRate, RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>> callback, ScheduledExecutorService worker) {
            // Starts with an empty Bundle, so until setInstanceId runs the request carries no
            // instance_id.
            super(GroupMissionManager.this.client, pollRate, pollRate, new Bundle(), worker);
            // Converts the raw JSON reply into the typed list the caller's callback expects, so
            // onPollResult can pass the response straight through.
            this.callback = new ModelListCallback(callback, GroupMissionBattleLog.class);
        }

        public String getRemotePath() {
            return RemotePaths.ROOT + RemotePaths.GET_LOG;
        }

        public void onPollFailure(RemoteClient.Failure message) {
            this.callback.onFailure(message);
        }

        public void onPollResult(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
            this.callback.onSuccess(response);
        }

        public void setInstanceId(int instanceId) {
            // Parameters are rebuilt only when the id changes. Repeating the same id keeps the
            // current last_id paging. Switching to another instance drops last_id, so the new
            // instance's log is requested without it.
            if (instanceId != this.instanceId) {
                this.instanceId = instanceId;
                this.currentParams = new Bundle();
                this.currentParams.putInt("instance_id", instanceId);
            }
        }

        // Next poll continues after the last received log entry.
        public Bundle updateParameters(Bundle currentParams, JSONObject response) throws JSONException {
            // The entries arrive under the "array" key of the response.
            JSONArray log = response.getJSONArray("array");
            // An empty page returns the current parameters unchanged, so the next poll repeats the
            // same request, including any last_id, instead of losing its place.
            if (log.length() <= 0) {
                return currentParams;
            }
            // Example: entries with ids 5, 6, 7 produce instance_id plus last_id 7. The id is
            // taken from the final element of the array.
            JSONObject lastModel = log.getJSONObject(log.length() - 1);
            Bundle params = new Bundle();
            params.putInt("instance_id", this.instanceId);
            params.putInt("last_id", lastModel.getInt("id"));
            return params;
        }
    }

    /**
     * Path fragments, each appended to ROOT. instanceAction builds its path from ROOT plus the
     * action name instead of using a constant here.
     */
    private static class RemotePaths {
        private static final String FORFEIT = "instance/forfeit/";
        private static final String GET_HISTORY = "get_history/";
        private static final String GET_LEADERBOARD_MISSIONS = "get_leaderboard_missions/";
        private static final String GET_LOG = "instance/get_log/";
        private static final String GET_MEMBER_STATS = "instance/get_member_stats/";
        private static final String GET_MISSION = "get_mission/";
        private static final String GET_MISSION_LEADERBOARDS = "get_mission_leaderboards/";
        private static final String GET_RECORD = "get_record";
        private static final String GET_SERIES = "get_series/";
        private static final String GET_SERIES_MISSIONS = "get_series_missions/";
        private static final String GET_USER_GROUP_MISSION_INSTANCES = "get_user_group_mission_instances";
        private static final String INSTANCE_REQUEST = "instance/request/";
        private static final String INSTANCE_TARGET = "instance/get_target/";
        private static final String ROOT = "game/group/mission/";

        private RemotePaths() {
        }
    }

    public GroupMissionManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    /**
     * Same request as getSeriesMissions plus include_all_locked. That flag is sent as the string
     * "True", not as a boolean.
     */
    public void getAllSeriesMissions(int groupType, int groupId, int series,
                                     RemoteClient.Callback<ImmutableList<GroupMission>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        parameters.putInt("group_id", groupId);
        parameters.putInt("series", series);
        parameters.putString("include_all_locked", "True");
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_SERIES_MISSIONS, parameters,
                new ModelListCallback(callback, GroupMission.class));
    }

    public void getGroupMission(int groupId, RemoteClient.Callback<GroupMission> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_id", groupId);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_MISSION, parameters,
                new ModelCallback<GroupMission>(callback, GroupMission.class));
    }

    /**
     * Shortcut that fixes group_type to 1.
     */
    public void getHistory(int groupId, int missionId, int limit, int offset, RemoteClient.Callback<ImmutableList<GroupMissionInstance>> callback) {
        getHistory(1, groupId, missionId, limit, offset, callback);
    }

    public void getHistory(int groupType, int groupId, int missionId, int limit, int offset, RemoteClient.Callback<ImmutableList<GroupMissionInstance>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        parameters.putInt("group_id", groupId);
        // Zero or negative values are left out of the request entirely, so passing 0 means the
        // filter or paging value is simply not sent.
        if (missionId > 0) {
            parameters.putInt("group_mission_id", missionId);
        }
        if (limit > 0) {
            parameters.putInt("limit", limit);
        }
        if (offset > 0) {
            parameters.putInt("offset", offset);
        }
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_HISTORY, parameters,
                new ModelListCallback(callback, GroupMissionInstance.class));
    }

    /**
     * Passes missionId 0, which the check below drops, so no group_mission_id is sent.
     */
    public void getHistory(int groupId, int limit, int offset, RemoteClient.Callback<ImmutableList<GroupMissionInstance>> callback) {
        getHistory(1, groupId, 0, limit, offset, callback);
    }

    public void getLeaderboardGroupMissionRecords(int groupId,
                                                  RemoteClient.Callback<ImmutableList<LeaderBoardGroupMission>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_id", groupId);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_LEADERBOARD_MISSIONS,
                parameters,
                new ModelListCallback(callback, LeaderBoardGroupMission.class));
    }

    public void getMissionLeaderboards(int groupId, RemoteClient.Callback<ImmutableList<GroupMission>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_id", groupId);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_MISSION_LEADERBOARDS,
                parameters,
                new ModelListCallback(callback, GroupMission.class));
    }

    /**
     * Same endpoint as getSeries; the only difference is the extra get_new_series flag, sent as
     * the string "True".
     */
    public void getNewSeries(int groupType, RemoteClient.Callback<ImmutableList<GroupMission.GroupMissionSeries>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        parameters.putString("get_new_series", "True");
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_SERIES, parameters,
                new ModelListCallback(callback, GroupMission.GroupMissionSeries.class));
    }

    public void getSeries(int groupType, RemoteClient.Callback<ImmutableList<GroupMission.GroupMissionSeries>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_SERIES, parameters,
                new ModelListCallback(callback, GroupMission.GroupMissionSeries.class));
    }

    public void getSeriesMissions(int groupType, int groupId, int series,
                                  RemoteClient.Callback<ImmutableList<GroupMission>> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        parameters.putInt("group_id", groupId);
        parameters.putInt("series", series);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_SERIES_MISSIONS, parameters,
                new ModelListCallback(callback, GroupMission.class));
    }

    /**
     * Passes null for the transient and equipped item lists; the size checks in the full overload
     * skip both.
     */
    public void instanceAction(String action, int instanceId, boolean gracefulNoEffect,
                               List<Integer> itemIdList,
                               RemoteClient.Callback<GroupMissionFightResult> callback) {
        instanceAction(action, instanceId, gracefulNoEffect, itemIdList,
                null, null, callback);
    }

    public void instanceAction(String action, int instanceId, boolean gracefulNoEffect,
                               List<Integer> itemIdList, List<Integer> transientItemIdList,
                               List<Integer> equippedItemIdList,
                               RemoteClient.Callback<GroupMissionFightResult> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("instance_id", instanceId);
        parameters.putBoolean("graceful_no_effect", gracefulNoEffect);
        // Stage and target are always sent as 1.
        parameters.putInt("stage", 1);
        parameters.putInt("target", 1);
        // Null or empty lists are not sent. Each list is copied into a new ArrayList because
        // putIntegerArrayList accepts only ArrayList.
        if (itemIdList != null && itemIdList.size() > 0) {
            parameters.putIntegerArrayList("item_id",
                    new ArrayList<>(itemIdList));
        }
        if (transientItemIdList != null && transientItemIdList.size() > 0) {
            parameters.putIntegerArrayList("transient_item_id",
                    new ArrayList<>(transientItemIdList));
        }
        if (equippedItemIdList != null && equippedItemIdList.size() > 0) {
            parameters.putIntegerArrayList("equipped_item_id",
                    new ArrayList<>(equippedItemIdList));
        }
        // The action name is spliced into the path. For example, action "attack" with this ROOT
        // gives "game/group/mission/instance/attack/". The reply goes through
        // GroupMissionFightResultCallback, so inventory and account-store updates happen for every
        // action.
        this.client.performRemoteCall(RemotePaths.ROOT + "instance/" + action + "/",
                parameters, new GroupMissionFightResultCallback(callback));
    }

    public void instanceForfeit(int instanceId, RemoteClient.Callback<Void> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("instance_id", instanceId);
        // The caller's callback takes Void. BooleanCallback is given a localized server-error
        // string alongside it.
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.FORFEIT, parameters,
                new BooleanCallback(callback, ActivityUtils.tr(R.string.error_server_error)));
    }

    /**
     * One-shot log fetch. It uses the same endpoint and parameters as LogPoll, but the caller
     * supplies last_id and limit. A value of 0 or below omits that key.
     */
    public void instanceGetLog(int instanceId, int lastId, int limit,
                               RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>> callback) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        if (lastId > 0) {
            params.putInt("last_id", lastId);
        }
        if (limit > 0) {
            params.putInt("limit", limit);
        }
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_LOG, params,
                new ModelListCallback(callback, GroupMissionBattleLog.class));
    }

    /**
     * Always asks for detailed stats. The list is parsed under the
     * "group_member_instance_stats_list" key named here.
     */
    public void instanceGetMemberStats(int instanceId,
                                       RemoteClient.Callback<ImmutableList<GroupMissionMemberStats>> callback) {
        Bundle params = new Bundle();
        params.putInt("instance_id", instanceId);
        params.putBoolean("detailed", true);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_MEMBER_STATS, params,
                new ModelListCallback(callback, "group_member_instance_stats_list",
                        GroupMissionMemberStats.class));
    }

    /**
     * This variant keys its side effect on the group. groupId is captured by the anonymous
     * callback, and the target is pushed into that guild's profile only if the profile is already
     * loaded, so nothing new is fetched.
     */
    public void instanceGetTarget(final int groupId, int instanceId, boolean forWarLog,
                                  RemoteClient.Callback<GroupMissionTarget> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("instance_id", instanceId);
        parameters.putInt("stage", 1);
        parameters.putInt("target", 1);
        parameters.putBoolean("include_initialization_info", forWarLog);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.INSTANCE_TARGET, parameters,
                new ModelCallback<GroupMissionTarget>(callback, GroupMissionTarget.class) {
                    @Override
                    public GroupMissionTarget chain(JSONObject response) throws ModelException {
                        GroupMissionTarget target = super.chain(response);
                        if (GuildProfile.isProfileLoaded(groupId)) {
                            GuildProfile.getGuildById(groupId).updateGroupMissionTarget(target);
                        }
                        return target;
                    }
                });
        // Logged as soon as the request is issued, not when the reply comes back.
        DebugLog.d(getClass().getName(), "Initial group mission target request");
    }

    /**
     * This variant has no group id and stores the parsed target in this manager's accountStore
     * under instanceId instead of a guild profile.
     */
    public void instanceGetTarget(int instanceId, boolean forWarLog,
                                  RemoteClient.Callback<GroupMissionTarget> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("instance_id", instanceId);
        parameters.putInt("stage", 1);
        parameters.putInt("target", 1);
        parameters.putBoolean("include_initialization_info", forWarLog);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.INSTANCE_TARGET, parameters,
                new ModelCallback<GroupMissionTarget>(callback, GroupMissionTarget.class) {
                    @Override
                    public GroupMissionTarget chain(JSONObject response) throws ModelException {
                        final GroupMissionTarget target = super.chain(response);
                        accountStore.updateGroupMissionTarget(instanceId, target);
                        return target;
                    }
                });
        DebugLog.d(getClass().getName(), "Initial group mission target request");
    }

    /**
     * The reply is handled by GuildProfile.GuildProfileCallback, so the caller receives a
     * GuildProfile rather than an instance model.
     */
    public void instanceRequest(int groupType, int groupId, int groupMissionId,
                                RemoteClient.Callback<GuildProfile> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("group_type", groupType);
        parameters.putInt("group_id", groupId);
        parameters.putInt("group_mission_id", groupMissionId);
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.INSTANCE_REQUEST, parameters,
                new GuildProfile.GuildProfileCallback(callback));
    }

    /**
     * shutdownNow interrupts the running poll. The field keeps the stopped executor, and the next
     * make* call replaces it. The isShutdown check makes repeated calls do nothing.
     */
    public void killInstancePoll() {
        if (instancePollWorker != null && !instancePollWorker.isShutdown()) {
            instancePollWorker.shutdownNow();
        }
    }

    public void killLogPoll() {
        if (logPollWorker != null && !logPollWorker.isShutdown()) {
            logPollWorker.shutdownNow();
        }
    }

    public GroupInstancePoll makeGroupInstancePoll(int groupType, int groupId, int pollRate,
                                                   int groupMissionId, int bountyStage) {
        // Calling shutdownNow on an executor that is already shut down is harmless, so no
        // isShutdown check is needed before a new worker is made.
        if (instancePollWorker != null) {
            instancePollWorker.shutdownNow();
        }
        // One thread, so polls on this worker never overlap each other.
        instancePollWorker = Executors.newScheduledThreadPool(1);
        return new GroupInstancePoll(this.client, groupType, groupId, pollRate,
                groupMissionId, bountyStage, instancePollWorker);
    }

    public LogPoll makeLogPoll(int pollRate,
                               RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>> callback) {
        // Only one log poll can run at a time across all managers. A second makeLogPoll stops the
        // first poll's worker.
        if (logPollWorker != null) {
            logPollWorker.shutdownNow();
        }
        logPollWorker = Executors.newScheduledThreadPool(1);
        return new LogPoll(pollRate, callback, logPollWorker);
    }

    public UserInstancePoll makeUserInstancePoll(int groupType, int groupId,
                                                 int pollRate, int groupMissionId) {
        // Shares instancePollWorker with makeGroupInstancePoll, so a user poll and a group poll
        // cannot run together.
        if (instancePollWorker != null) {
            instancePollWorker.shutdownNow();
        }
        instancePollWorker = Executors.newScheduledThreadPool(1);
        return new UserInstancePoll(this.client, groupType, groupId, pollRate,
                groupMissionId, instancePollWorker);
    }

    /**
     * Fire-and-forget refresh with no caller callback. The reply is written into the
     * application-wide account store, and failures are dropped in the empty onFailure.
     */
    public void reloadGroupMissionInstances() {
        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_USER_GROUP_MISSION_INSTANCES, new Bundle(),
                new RemoteClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                        try {
                            SquidApplication.sharedApplication.accountStore.update(response);
                        } catch (JSONException e) {
                            // JSON errors from the store update are rethrown as FriendlyException,
                            // carrying the parser's message.
                            throw new RemoteClient.FriendlyException(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                    }
                });
    }

    public void requestRecordById(int groupId, int groupMissionId,
                                  RemoteClient.Callback<Integer> callback) {
        final Bundle bundle = new Bundle();
        bundle.putInt("group_mission_id", groupMissionId);
        // group_type is fixed at 1 here and cannot be chosen by the caller.
        bundle.putInt("group_type", 1);
        bundle.putInt("group_id", groupId);

        this.client.performRemoteCall(RemotePaths.ROOT + RemotePaths.GET_RECORD,
                bundle,
                new ChainCallback<Integer>(callback) {
                    public Integer chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        // The record is read from the "int" field. If that field is missing,
                        // getInt throws JSONException, which chain declares.
                        return response.getInt("int");
                    }
                });
    }
}
