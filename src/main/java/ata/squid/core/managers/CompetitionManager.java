/*
 * Competition game state reaches the client in two ways: a repeating Poll built by makePoll, and
 * one-off calls such as getCompetitionGameState and collectRewards. Each of these pulls the
 * competition_instances and competition_progresses objects out of a server response and hands them
 * to the competition store, instances before progresses, so the store is the shared state that
 * screens read. Leaderboard and contribution requests only build a Bundle of ids and let a model
 * callback parse the reply into CompetitionLeaderboard objects. Action descriptions and randomized
 * properties come from the local tech tree, and checkCompetitionEnded compares an end time against
 * the device clock.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.Model;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseFragment;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionLeaderboard;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.CompetitionStore;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionManager extends BaseRemoteManager {
    /**
     * Response keys shared by the poll and by each one-off call that carries competition state, so
     * renaming one changes parsing in all of them.
     */
    final public static String COMPETITION_PROGRESSES_KEY = "competition_progresses";
    final public static String COMPETITION_INSTANCES_KEY = "competition_instances";
    private final AccountStore accountStore;
    private final CompetitionStore competitionStore;
    private final TechTree techTree;

    public CompetitionManager(Client client, AccountStore accountStore, CompetitionStore competitionStore,
                              TechTree techTree) {
        super(client);
        this.accountStore = accountStore;
        this.competitionStore = competitionStore;
        this.techTree = techTree;
    }

    /**
     * Inner class, so each poll uses the outer manager's client and competitionStore; it requests
     * the same endpoint as getCompetitionGameState and keeps the last parsed objects in its two
     * fields.
     */
    public class Poll extends RatePollingConnection {
        JSONObject competitionInstances;
        JSONObject competitionProgresses;

        public Poll(int pollRate) {
            // pollRate is forwarded unchanged, and the work runs on the application's shared
            // WORKERS pool.
            super(CompetitionManager.this.client, pollRate, null, ATAApplication.WORKERS);
        }

        @Override
        public String getRemotePath() {
            return "game/competition/get_competition_game_state/";
        }

        @Override
        public Bundle updateParameters(Bundle bundle, JSONObject response) {
            return null;
        }

        @Override
        public void onPollResult(JSONObject responseObject) throws RemoteClient.FriendlyException {
            // A null response is ignored, leaving the store and both fields as they were.
            if (responseObject != null) {
                try {
                    // getJSONObject throws JSONException when the key is missing, which is
                    // rethrown as a FriendlyException; because this block runs first, a reply
                    // without instances also leaves progresses unapplied.
                    competitionInstances = responseObject.getJSONObject(COMPETITION_INSTANCES_KEY);
                    if (competitionInstances != null) {
                        competitionStore.onCompetitionInstancesUpdate(competitionInstances);
                    }
                } catch (JSONException e) {
                    throw new RemoteClient.FriendlyException(ErrorMessage.JSON_CONVERSION.getMessage(), e);
                }
                try {
                    // Runs only after instances were applied, keeping the same store update order
                    // as the one-off calls.
                    competitionProgresses = responseObject.getJSONObject(COMPETITION_PROGRESSES_KEY);
                    competitionStore.onCompetitionProgressesUpdate(competitionProgresses);
                } catch (JSONException e) {
                    throw new RemoteClient.FriendlyException(ErrorMessage.JSON_CONVERSION.getMessage(), e);
                }
            }
        }
    }

    /**
     * The returned Poll is only constructed here, not started.
     */
    public Poll makePoll(int pollRate) {
        return new Poll(pollRate);
    }

    /**
     * Looks up the instance's randomizedPropertyId in the tech tree; getActionDescriptions uses
     * this to describe a dorm battle's theme.
     */
    public CompetitionRandomizedProperty getRandomizedPropertyForInstance(CompetitionInstance competitionInstance) {
        return techTree.getCompetitionRandomizedProperty(competitionInstance.randomizedPropertyId);
    }

    public void getCompetitionGameState(RemoteClient.Callback<JSONObject> callback) {
        // Updates go through the application-wide competition store rather than the injected
        // field; instances are stored first, then progresses, and only the progresses object
        // reaches the callback. A missing key throws JSONException out of chain before any result
        // is delivered.
        this.client.performRemoteCall("game/competition/get_competition_game_state/",
                new ChainCallback<JSONObject>(callback) {
                    @Override
                    public JSONObject chain(JSONObject responseObject) throws RemoteClient.FriendlyException, JSONException {
                        JSONObject competitionInstances = responseObject.getJSONObject(COMPETITION_INSTANCES_KEY);
                        SquidApplication.sharedApplication.competitionStore.onCompetitionInstancesUpdate(competitionInstances);

                        JSONObject competitionProgresses = responseObject.getJSONObject(COMPETITION_PROGRESSES_KEY);
                        SquidApplication.sharedApplication.competitionStore.onCompetitionProgressesUpdate(competitionProgresses);

                        return competitionProgresses;
                    }
                });
    }

    /**
     * Sends the four ids in one Bundle; ModelMapCallback parses the reply into a map with Integer
     * keys and CompetitionLeaderboard values.
     */
    public void getLeaderboardTiered(int competitionInstanceId, int classId, int divisionId, int count,
                                     RemoteClient.Callback<ImmutableMap<Integer, CompetitionLeaderboard>> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("class_id", classId);
        bundle.putInt("division_id", divisionId);
        bundle.putInt("count", count);
        this.client.performRemoteCall("game/competition/get_leaderboard_tiered/", bundle,
                new ModelMapCallback<>(callback, Integer.class, CompetitionLeaderboard.class));
    }

    /**
     * Same request as the next overload except that no count key is put in the Bundle at all.
     */
    public void getLeaderboard(int competitionInstanceId, int classId, int divisionId, int leaderboardType,
                               RemoteClient.Callback<CompetitionLeaderboard> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("class_id", classId);
        bundle.putInt("division_id", divisionId);
        bundle.putInt("leaderboard_type", leaderboardType);
        ModelCallback.enqueueRemoteCall(callback, CompetitionLeaderboard.class, this.client, "game/competition/get_leaderboard/", bundle);
    }

    public void getLeaderboard(int competitionInstanceId, int classId, int divisionId, int leaderboardType, int count,
                               RemoteClient.Callback<CompetitionLeaderboard> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("class_id", classId);
        bundle.putInt("division_id", divisionId);
        bundle.putInt("leaderboard_type", leaderboardType);
        bundle.putInt("count", count);
        ModelCallback.enqueueRemoteCall(callback, CompetitionLeaderboard.class, this.client, "game/competition/get_leaderboard/", bundle);
    }

    public void getLeaderboardDirectCompetitors(int competitionInstanceId, int classId, int divisionId, int count,
                                                RemoteClient.Callback<CompetitionLeaderboard> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("class_id", classId);
        bundle.putInt("division_id", divisionId);
        bundle.putInt("count", count);
        ModelCallback.enqueueRemoteCall(callback, CompetitionLeaderboard.class, this.client, "game/competition/get_leaderboard_direct_competitors/", bundle);
    }

    /**
     * Reads the nested game_state_update object, applies its instances and then its progresses to
     * the store, and then passes the whole response to accountStore.update. The callback always
     * receives null, so callers learn only of success or failure.
     */
    public void collectRewards(int competitionInstanceId, int participantId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("participant_id", participantId);
        client.performRemoteCall("game/competition/collect_rewards/", bundle, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject responseObject) throws RemoteClient.FriendlyException, JSONException {
                JSONObject gameStateUpdate = responseObject.getJSONObject("game_state_update");
                JSONObject competitionInstances = gameStateUpdate.getJSONObject(COMPETITION_INSTANCES_KEY);
                if (competitionInstances != null) {
                    competitionStore.onCompetitionInstancesUpdate(competitionInstances);
                }

                JSONObject competitionProgresses = gameStateUpdate.getJSONObject(COMPETITION_PROGRESSES_KEY);
                competitionStore.onCompetitionProgressesUpdate(competitionProgresses);
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    /**
     * Also sends level and the add_up_to_max flag. It applies game_state_update the same way as
     * the other overload, but instead of updating the whole account it updates only the inventory,
     * built from player_packet.
     */
    public void collectRewards(int competitionInstanceId, int participantId, int level, boolean addToAllUpToMax,
                               BaseFragment.ProgressCallback<JSONArray> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("participant_id", participantId);
        bundle.putInt("level", level);
        bundle.putBoolean("add_up_to_max", addToAllUpToMax);
        client.performRemoteCall("game/competition/collect_rewards/", bundle, new ChainCallback<JSONArray>(callback) {
            @Override
            public JSONArray chain(JSONObject responseObject) throws RemoteClient.FriendlyException, JSONException {

                JSONObject gameStateUpdate = responseObject.getJSONObject("game_state_update");
                JSONObject competitionInstances = gameStateUpdate.getJSONObject(COMPETITION_INSTANCES_KEY);
                if (competitionInstances != null) {
                    competitionStore.onCompetitionInstancesUpdate(competitionInstances);
                }

                JSONObject competitionProgresses = gameStateUpdate.getJSONObject(COMPETITION_PROGRESSES_KEY);
                competitionStore.onCompetitionProgressesUpdate(competitionProgresses);

                // The store updates above have already run, so a missing player_packet or
                // competition_dialogue key fails the callback while the new competition state
                // stays in the store.
                InventoryUpdate inventoryUpdate = Model.create(InventoryUpdate.class, responseObject.getJSONObject("player_packet"));
                accountStore.inventory.updateInventory(inventoryUpdate);

                // Return the competition_dialogue array to the caller.
                return responseObject.getJSONArray("competition_dialogue");
            }
        });
    }

    /**
     * Builds the list shown to the user for an instance: empty when its competitionId is not in
     * the tech tree, otherwise an optional theme entry followed by the competition's actions in
     * their stored order. For example, actions [A social-only, B] with social features disabled
     * give [B], or [theme, B] for a dorm battle.
     */
    public List<CompetitionAction> getActionDescriptions(CompetitionInstance competitionInstance) {
        Competition competition = techTree.competitions.get(competitionInstance.competitionId);
        List<CompetitionAction> userViewableDescriptions = new ArrayList<CompetitionAction>();

        if (competition == null) {
            return userViewableDescriptions;
        }

        // Dorm battle sets its theme via RandomizedProperty and is a special case, it adds a block to describe the new theme
        if (competition.isDormBattle()) {
            // The theme entry is a new CompetitionAction with only its description set.
            CompetitionAction themeAction = new CompetitionAction();
            themeAction.description = CompetitionUtils.formatRandomizedTheme(getRandomizedPropertyForInstance(competitionInstance));
            userViewableDescriptions.add(themeAction);
        }

        // Read once before the loop so every action is filtered against the same setting.
        final boolean socialFeatDisabled = ContentSettingsUtil.getSocialFeaturesDisabled();
        for (CompetitionAction action : competition.properties.actionsDescription) {
            if (action.socialOnly && socialFeatDisabled) continue;
            userViewableDescriptions.add(action);
        }
        return userViewableDescriptions;
    }

    /**
     * contribution_scope is always sent as 0; the reply is parsed into a CompetitionLeaderboard.
     */
    public void getParticipantContributions(int competitionInstanceId, int participantId, RemoteClient.Callback<CompetitionLeaderboard> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("competition_instance_id", competitionInstanceId);
        bundle.putInt("participant_id", participantId);
        bundle.putInt("contribution_scope", 0);
        ModelCallback.enqueueRemoteCall(
                callback,
                CompetitionLeaderboard.class,
                this.client,
                "game/competition/get_participant_contributions/",
                bundle);
    }

    /**
     * The competitionId argument is sent under the competition_instance_id key. The reply becomes
     * an immutable map of String keys to Integer values via JSONObjects.buildImmutableMap, and no
     * store is updated.
     */
    public void getCompetitionParticipantScoreTypePoints(int participantId, int competitionId, RemoteClient.Callback<ImmutableMap<String, Integer>> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("participant_id", participantId);
        bundle.putInt("competition_instance_id", competitionId);
        client.performRemoteCall("game/competition/get_competition_participant_score_type_points/", bundle, new ChainCallback<ImmutableMap<String, Integer>>(callback) {
            @Override
            public ImmutableMap<String, Integer> chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                return JSONObjects.buildImmutableMap(responseObject, null, String.class, Integer.class);
            }
        });
    }

    /**
     * Integer division drops the milliseconds and the comparison is strict: with the clock at
     * 5,999 ms, nowSec is 5, so an end time of 5 counts as not ended while 4 counts as ended.
     */
    public boolean checkCompetitionEnded(long endTimeSec) {
        long nowSec = System.currentTimeMillis() / 1000L;
        return endTimeSec < nowSec;
    }
}
