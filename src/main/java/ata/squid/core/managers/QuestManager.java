/*
 * Sends quest requests through the shared client and writes each server reply into the injected
 * QuestData, so quest state lives in that store rather than in the replies. Most calls wrap the
 * caller's callback in a chain step that parses the JSON, updates QuestData and then yields a
 * value. Collecting a quest, choosing a questlink and starting a questline also refresh the active
 * user quests, and the first two push reward items into the account inventory. Task states come
 * either from a one-off fetch or from a Poll built by makePoll, and both feed the same
 * QuestData.updateQuestTasks path.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.CollectUserQuestResult;
import ata.squid.core.models.quest.QuestData;
import ata.squid.core.models.quest.Questline;
import ata.squid.core.models.quest.QuestlineDetails;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.quest.UserQuest;
import ata.squid.core.models.quest.UserQuestHistory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestManager extends BaseRemoteManager {

    public static final String TAG = "QuestManager";

    /**
     * Request keys shared by several calls; make_questlink_selection writes the same
     * "user_quest_id" key as a literal.
     */
    private static final String PARAM_QUESTLINE_ID = "questline_id";
    private static final String PARAM_USER_QUEST_ID = "user_quest_id";
    private static final String PARAM_QUEST_ID = "quest_id";

    /**
     * Store that every reply handler here writes into; it is passed in rather than created, so the
     * same instance can be shared.
     */
    private final QuestData questData;

    public QuestManager(Client client, QuestData questData) {
        super(client);
        this.questData = questData;

        // Requests quest history as soon as the manager exists, with no callback, so the store's
        // history is filled without any caller asking.
        getUserQuestHistory(null);
    }

    /**
     * Non-static so it can reach the enclosing manager's client and questData; each result is a
     * map from integer keys to longs, handled exactly as in getUserQuestTaskStates.
     */
    public class Poll extends RatePollingConnection {

        public Poll(int rate) {
            super(QuestManager.this.client, rate, null, ATAApplication.WORKERS);
        }

        @Override
        public String getRemotePath() {
            return "game/quest/get_user_quest_task_states/";
        }

        @Override
        public Bundle updateParameters(Bundle params, JSONObject result) throws JSONException {
            // No per-poll parameters are built from the previous result.
            return null;
        }

        @Override
        public void onPollResult(JSONObject result_json) throws JSONException, RemoteClient.FriendlyException {
            ImmutableMap<Integer, Long> result = JSONObjects.buildImmutableMap(result_json, Long.class);
            questData.updateQuestTasks(result);
        }
    }

    public Poll makePoll(int rate){
        return new Poll(rate);
    }

    /**
     * Collects a user quest from the server.
     */
    public void collect_user_quest(int quest_id, int user_quest_id,
                                   @Nullable final RemoteClient.Callback<JSONObject> callback) {
        // Defaults addUpToMax to false.
        collect_user_quest(quest_id, user_quest_id, false, callback);
    }

    public void collect_user_quest(int quest_id, int user_quest_id,
                                   boolean addUpToMax,
                                   @Nullable final RemoteClient.Callback<JSONObject> callback) {
        Bundle b = new Bundle();
        b.putLong(PARAM_QUEST_ID, quest_id);
        b.putLong(PARAM_USER_QUEST_ID, user_quest_id);
        // The flag is passed through unchanged from the caller.
        b.putBoolean("add_up_to_max", addUpToMax);

        // The chain step parses the reply, updates the store and the inventory, and returns the
        // raw JSON unchanged.
        ChainCallback<JSONObject> wrapper = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // getJSONObject throws JSONException when user_quests is absent, so the reply must
                // carry that key for any of the later updates to run.
                ImmutableMap<Integer, UserQuest> user_quests = JSONObjects.buildImmutableMap(result.getJSONObject("user_quests"), UserQuest.class);
                questData.addUserQuests(user_quests);

                // The next id is optional: it is overwritten only when the key is present and not
                // JSON null, so otherwise the previous nextUserQuestId is kept.
                if (result.has("next_user_quest_id") && !result.isNull("next_user_quest_id")) {
                    questData.nextUserQuestId = result.getInt("next_user_quest_id");
                }

                // Inventory update.
                JSONObject item_json = result.getJSONObject("user_items");
                // rewardItems is replaced by this reply's items, so it holds only the latest
                // collection's rewards; the same values are then copied into one InventoryUpdate
                // for the shared inventory.
                questData.rewardItems = JSONObjects.buildImmutableMap(item_json, PlayerItem.class);
                InventoryUpdate update = new InventoryUpdate();
                update.userItemUpdates = ImmutableList.copyOf(questData.rewardItems.values());
                Inventory inv = SquidApplication.sharedApplication.accountStore.getInventory();
                inv.updateInventory(update);

                // Refreshes active user quests only after the store and inventory are updated,
                // with no callback.
                getActiveUserQuests(null);
                return result;
            }
        };
        client.performRemoteCall("game/quest/collect_user_quest", b, wrapper);
    }

    /**
     * Same endpoint as collect_user_quest, but the reply is parsed into a CollectUserQuestResult
     * by ModelCallback and no add_up_to_max flag is sent. Each returned quest also gets
     * updateStatus, and items are applied one at a time rather than as a single InventoryUpdate.
     * nextUserQuestId and rewardItems are left untouched.
     */
    public void collectUserQuest(int quest_id, int user_quest_id, final RemoteClient.Callback<CollectUserQuestResult> callback) {
        Bundle b = new Bundle();
        b.putLong(PARAM_QUEST_ID, quest_id);
        b.putLong(PARAM_USER_QUEST_ID, user_quest_id);

        RemoteClient.Callback<CollectUserQuestResult> wrapper = new RemoteClient.Callback<CollectUserQuestResult>() {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(CollectUserQuestResult result) throws RemoteClient.FriendlyException {
                questData.addUserQuests(result.userQuests);
                for(Map.Entry<Integer, UserQuest> user_quest : result.userQuests.entrySet()) {
                    user_quest.getValue().updateStatus();
                }

                Inventory inv = SquidApplication.sharedApplication.accountStore.getInventory();
                for (PlayerItem item : result.userItems.values()) {
                    inv.updateInventory(item);
                }

                // Issued before callback.onSuccess, so the refresh request is already sent when
                // the caller reacts.
                getActiveUserQuests(null);
                callback.onSuccess(result);
            }
        };

        client.performRemoteCall("game/quest/collect_user_quest", b, new ModelCallback<>(wrapper,CollectUserQuestResult.class));
    }

    /**
     * Notifies activities once if at least one questline the store lists as unmet now reports its
     * requirements met. With an empty list, or with none met, nothing is notified. Example: three
     * unmet questlines where only the second is now met lead to a single notifyActivities call.
     */
    public void checkQuestlineRequirements() {
        ArrayList<Questline> unmet_questlines = questData.unmetQuestlines();
        boolean met = false;
        if(!unmet_questlines.isEmpty()) {
            for(Questline questline : unmet_questlines) {
                if(questline.requirementsMet()) {
                    met = true;
                }
            }
        }

        if(met) {
            questData.notifyActivities();
        }
    }

    /**
     * Gets all the quests that can be "started"
     */
    public void getActiveQuestlines(@Nullable final RemoteClient.Callback<ImmutableMap<Integer, Questline>> callback) {
        // Default look_ahead sent to the server: 60 × 60 × 24 = 86400.
        int lookAhead = 60 * 60 * 24;
        getActiveQuestlines(lookAhead, callback);
    }

    public void getActiveQuestlines(int look_ahead, @Nullable final RemoteClient.Callback<ImmutableMap<Integer, Questline>> callback) {
        Bundle b = new Bundle();
        b.putLong("look_ahead", look_ahead);

        ChainCallback<ImmutableMap<Integer, Questline>> wrapper = new ChainCallback<ImmutableMap<Integer, Questline>>(callback) {
            @Override
            public ImmutableMap<Integer, Questline> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                // The whole reply is the map, keyed by integer id; it goes to updateQuestlines and
                // is also returned.
                ImmutableMap<Integer, Questline> questlines = JSONObjects.buildImmutableMap(result, Questline.class);
                questData.updateQuestlines(questlines);
                return questlines;
            }
        };
        client.performRemoteCall("game/quest/get_active_questlines", b, wrapper);
    }

    /**
     * Start a quest by using its questline_id.
     */
    public void startQuestline(int questline_id, final RemoteClient.Callback<QuestlineDetails> callback) {
        // The reply is parsed into QuestlineDetails by ModelCallback. Its idToQuestMap is added to
        // the store before the active-list refresh and before the caller's onSuccess. Unlike
        // startQuestline2, no dialogue is cached.
        Bundle b = new Bundle();
        b.putLong(PARAM_QUESTLINE_ID, questline_id);

        RemoteClient.Callback<QuestlineDetails> wrapper = new RemoteClient.Callback<QuestlineDetails>() {
            @Override
            public void onFailure(RemoteClient.Failure error) {
                callback.onFailure(error);
            }

            @Override
            public void onSuccess(QuestlineDetails result) throws RemoteClient.FriendlyException {
                questData.addUserQuests(result.idToQuestMap);
                getActiveUserQuests(null);
                callback.onSuccess(result);
            }
        };

        client.performRemoteCall("game/quest/start_questline", b, new ModelCallback<>(wrapper, QuestlineDetails.class));
    }

    /**
     * Fetches the user's quest task states.
     */
    public void getUserQuestTaskStates(@Nullable final RemoteClient.Callback<ImmutableMap<Integer, Long>> callback) {

        // The endpoint takes no parameters, so an empty bundle is sent.
        Bundle b = new Bundle();
        ChainCallback<ImmutableMap<Integer, Long>> wrapper = new ChainCallback<ImmutableMap<Integer, Long>>(callback) {
            @Override
            public ImmutableMap<Integer, Long> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                ImmutableMap<Integer, Long> updates = JSONObjects.buildImmutableMap(result, Long.class);
                // Same store update the Poll performs, so a one-off fetch and polling leave the
                // store in the same form.
                questData.updateQuestTasks(updates);
                return updates;
            }
        };
        this.client.performRemoteCall("game/quest/get_user_quest_task_states/", b, wrapper);
    }

    /**
     * Fetches the task states again (how a pending poll of them is replayed).
     */
    public void checkQuestTaskStates() {
        // Passes no callback, so the parsed map is dropped and only the store update takes effect.
        getUserQuestTaskStates(null);
    }

    public void getActiveUserQuests(@Nullable final RemoteClient.Callback<ImmutableMap<Integer, UserQuest>> callback) {
        ChainCallback<ImmutableMap<Integer, UserQuest>> wrapper = new ChainCallback<ImmutableMap<Integer, UserQuest>>(callback) {
            @Override
            public ImmutableMap<Integer, UserQuest> chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                ImmutableMap<Integer, UserQuest> user_quests = JSONObjects.buildImmutableMap(result, UserQuest.class);
                // The full active list goes to updateActiveUserQuests, not addUserQuests.
                questData.updateActiveUserQuests(user_quests);
                return user_quests;
            }
        };
        // This overload sends no parameter bundle.
        client.performRemoteCall("game/quest/get_active_user_quests", wrapper);
    }

    public void getUserQuestsHistory(RemoteClient.Callback<ImmutableList<UserQuestHistory>> callback) {
        // Fetches the same history as getUserQuestHistory but only hands the parsed list to the
        // callback; the store is not updated.
        client.performRemoteCall("game/quest/get_user_quest_history", new ModelListCallback<>(callback,UserQuestHistory.class));
    }

    public void getUserQuestHistory(@Nullable final RemoteClient.Callback<ImmutableList<UserQuestHistory>> callback) {
        ModelListCallback<UserQuestHistory> wrapper = new ModelListCallback<UserQuestHistory>(callback,UserQuestHistory.class) {
            @Override
            public ImmutableList<UserQuestHistory> chain(JSONObject result) throws JSONException, ModelException {
                // super.chain parses the list; the override only adds the store write before
                // returning that same list.
                ImmutableList<UserQuestHistory> updates = super.chain(result);
                questData.updateUserQuestHistory(updates);
                return updates;
            }
        };
        client.performRemoteCall("game/quest/get_user_quest_history", wrapper);
    }

    // Starts the questline and caches the loadable user quest with the lowest sort rank along with its dialogue.
    public void startQuestline2(final int questline_id, @Nullable final RemoteClient.Callback<UserQuest> callback) {
        Bundle b = new Bundle();
        b.putLong(PARAM_QUESTLINE_ID, questline_id);

        ChainCallback<UserQuest> wrapper = new ChainCallback<UserQuest>(callback) {
            @Override
            public UserQuest chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                try {
                    ImmutableList<QuestlineDialogue> dialogues = JSONObjects.buildImmutableList(result.getJSONArray("questline_dialogue"), QuestlineDialogue.class);
                    ImmutableMap<Integer, UserQuest> user_quests = JSONObjects.buildImmutableMap(result.getJSONObject("user_quests"), UserQuest.class);
                    questData.addUserQuests(user_quests);

                    // Picks the loadable quest with the smallest sort_rank. Because the test is
                    // strict, a tie keeps the first quest seen in map order. Example: loadable
                    // ranks 5, 2, 2 pick the first quest with rank 2. If none is loadable, null is
                    // cached and returned.
                    int min_sort_rank = Integer.MAX_VALUE;
                    UserQuest min_sort_rank_user_quest = null;
                    for (UserQuest user_quest : user_quests.values()) {
                        if(user_quest.loadable()) {
                            int quest_sort_rank = user_quest.getQuest().sort_rank;
                            if (quest_sort_rank < min_sort_rank) {
                                min_sort_rank = quest_sort_rank;
                                min_sort_rank_user_quest = user_quest;
                            }
                        }
                    }
                    questData.cacheAvailableUserQuestAndDialogues(min_sort_rank_user_quest, dialogues);
                    getActiveUserQuests(null);
                    return min_sort_rank_user_quest;
                } catch (Exception e) {
                    Log.v(TAG, e.getLocalizedMessage());
                }
                return null;
            }
        };

        this.client.performRemoteCall("game/quest/start_questline", b, wrapper);
    }

    /**
     * Mirrors collect_user_quest against the make_questlink_selection endpoint, sending the chosen
     * questlink id in place of a quest id.
     */
    public void make_questlink_selection(int selection, int user_quest_id, boolean addUpToMax, @Nullable final RemoteClient.Callback<JSONObject> callback) {
        Bundle b = new Bundle();
        b.putLong("user_quest_id", user_quest_id);
        b.putLong("questlink_id", selection);
        b.putBoolean("add_up_to_max", addUpToMax);
        ChainCallback<JSONObject> wrapper = new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject result) throws RemoteClient.FriendlyException, JSONException {
                ImmutableMap<Integer, UserQuest> user_quests = JSONObjects.buildImmutableMap(result.getJSONObject("user_quests"), UserQuest.class);
                questData.addUserQuests(user_quests);
                // Unlike collect_user_quest, each returned user quest also gets updateStatus here.
                for(Map.Entry<Integer, UserQuest> user_quest : user_quests.entrySet()) {
                    user_quest.getValue().updateStatus();
                }

                if (result.has("next_user_quest_id") && !result.isNull("next_user_quest_id")) {
                    questData.nextUserQuestId = result.getInt("next_user_quest_id");
                }

                // Reward items.
                JSONObject item_json = result.getJSONObject("user_items");
                questData.rewardItems = JSONObjects.buildImmutableMap(item_json, PlayerItem.class);
                InventoryUpdate update = new InventoryUpdate();
                update.userItemUpdates = ImmutableList.copyOf(questData.rewardItems.values());
                Inventory inv = SquidApplication.sharedApplication.accountStore.getInventory();
                inv.updateInventory(update);

                getActiveUserQuests(null);
                return result;
            }
        };
        this.client.performRemoteCall("game/quest/make_questlink_selection", b, wrapper);
    }
}
