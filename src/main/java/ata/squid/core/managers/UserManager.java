/*
 * Sends inventory, equipment, clan and profile requests for the account and keeps the AccountStore
 * inventory in step with them. Requests that return changed items use callbacks that parse the
 * response and apply it to the inventory before returning the result. Read markers and pins are
 * applied locally right after the request is issued, not taken from the response. Equipment
 * checked-time calls stamp the request with the application's current server time.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.tech_tree.DeconstructItemRequest;
import ata.squid.core.models.user.Ally;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManager extends BaseRemoteManager {

    /**
     * Parses the response into an InventoryUpdateWithResult through the base callback, then
     * applies it to the account's inventory before returning it. The store therefore already
     * reflects the change when the parsed object is handed on. Used by deconstruct, transmute and
     * upgrade.
     */
    public static class UpdateInventoryWithResultCallback extends ModelCallback<InventoryUpdateWithResult> {
        private final AccountStore userAccountStore;

        public UpdateInventoryWithResultCallback(RemoteClient.Callback<InventoryUpdateWithResult> callback, AccountStore userAccountStore) {
            super(callback, InventoryUpdateWithResult.class);
            this.userAccountStore = userAccountStore;
        }

        @Override
        public InventoryUpdateWithResult chain(JSONObject response) throws ModelException {
            InventoryUpdateWithResult update = super.chain(response);
            userAccountStore.getInventory().updateInventory(update);
            return update;
        }
    }

    /**
     * Same pattern for a single equipment slot: the parsed slot is written to the inventory as the
     * latest state of that location.
     */
    public static class UpdateEquipmentLocationCallback extends ModelCallback<EquipmentSlot> {
        private final AccountStore userAccountStore;

        public UpdateEquipmentLocationCallback(RemoteClient.Callback<EquipmentSlot> callback, AccountStore userAccountStore) {
            super(callback, EquipmentSlot.class);
            this.userAccountStore = userAccountStore;
        }

        @Override
        public EquipmentSlot chain(JSONObject response) throws ModelException {
            EquipmentSlot location = super.chain(response);
            userAccountStore.getInventory().updateEquipmentLocationLatest(location);
            return location;
        }
    }
    /**
     * The inventory that the chain callbacks and the local pin and read changes write to.
     */
    private final AccountStore accountStore;

    public UserManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    @SuppressWarnings("unused")
	private static final String IS_CLAN_MEMBER_PATH = "game/user/is_clan_member";

    public void isClanMember(final int otherUserId, final RemoteClient.Callback<Boolean> callback) {
        Bundle params = new Bundle();
        params.putInt("other_user_id", otherUserId);

        // The server answers with an object whose "boolean" key holds the result. getBoolean
        // throws JSONException if that key is missing or cannot be read as a boolean.
        client.performRemoteCall(IS_CLAN_MEMBER_PATH, params, new ChainCallback<Boolean>(callback) {
            @Override
            public Boolean chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return response.getBoolean("boolean");
            }
        });
    }

    @SuppressWarnings("unused")
	private static final String GET_UNREAD_ITEMS_FROM_SERVER_PATH = "game/inventory/get_unread_items/";

    /**
     * The unread_items array from the response is handed to the inventory, and the caller's
     * callback is given null rather than the array.
     */
    public void getUnreadItemsFromServer(RemoteClient.Callback<JSONArray> jsonArrayCallback) {
    	client.performRemoteCall(GET_UNREAD_ITEMS_FROM_SERVER_PATH, new ChainCallback<JSONArray>(jsonArrayCallback) {
            @Override
            public JSONArray chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
    			JSONArray unreadItems = response.getJSONArray("unread_items");

                accountStore.getInventory().updateUnreadItems(unreadItems);

    			return null;
    		}
    	});
    }

    @SuppressWarnings("unused")
	private static final String SET_ALL_ITEMS_AS_READ_PATH = "game/inventory/set_all_items_as_read/";

    /**
     * Sends no parameters. removeAllItems runs right after the request is issued, not inside
     * chain, so it does not depend on the response. On success the callback receives null.
     */
    public void setAllItemsAsRead(RemoteClient.Callback<JSONArray> jsonArrayCallback) {
    	client.performRemoteCall(SET_ALL_ITEMS_AS_READ_PATH, null, new ChainCallback<JSONArray>(jsonArrayCallback) {
            @Override
            public JSONArray chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });

        accountStore.getInventory().removeAllItems();
    }

    private static final String GET_CLAN_PATH = "game/user/get_clan/";

    /**
     * Sends no parameters; the response is parsed into a list of Ally models.
     */
    public void getClan(final RemoteClient.Callback<ImmutableList<Ally>> callback) {
        client.performRemoteCall(GET_CLAN_PATH, new ModelListCallback(callback, Ally.class));
    }

    /**
     * Same path as GET_CLAN_PATH; the overload below differs only by adding profile_user_id.
     */
    private static final String GET_CLAN_PATH_WITH_PROFILE_USER_ID = "game/user/get_clan/";
    private static final String GET_USER_ACHIEVEMENTS_PATH = "game/user/get_user_achievements/";

    public void getClan(int profileUserId, final RemoteClient.Callback<ImmutableList<Ally>> callback) {
        Bundle params = new Bundle();
        params.putInt("profile_user_id", profileUserId);
        ModelListCallback modelCallback = new ModelListCallback(callback, Ally.class);

        client.performRemoteCall(GET_CLAN_PATH_WITH_PROFILE_USER_ID, params, modelCallback);
    }

    /**
     * Lists the achievements of the given profile as PlayerAchievement models.
     */
    public void getUserAchievements(int profileUserId, final RemoteClient.Callback<ImmutableList<PlayerAchievement>> callback) {
        Bundle params = new Bundle();
        params.putInt("profile_user_id", profileUserId);
        ModelListCallback modelCallback = new ModelListCallback(callback, PlayerAchievement.class);

        client.performRemoteCall(GET_USER_ACHIEVEMENTS_PATH, params, modelCallback);
    }

    @SuppressWarnings("unused")
	private static final String SET_ITEM_AS_READ_PATH = "game/inventory/set_item_as_read/";

    /**
     * The response must carry an unread_items array, or getJSONArray throws JSONException; the
     * array's contents are not used, and the callback gets null. The local unread marker is
     * removed right after the request is issued.
     */
    public void setItemAsRead(int itemId, RemoteClient.Callback<JSONArray> jsonArrayCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);

        client.performRemoteCall(SET_ITEM_AS_READ_PATH, params, new ChainCallback<JSONArray>(jsonArrayCallback) {
            @Override
            public JSONArray chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                response.getJSONArray("unread_items");
                return null;
            }
        });

        accountStore.getInventory().removeUnreadItem(itemId);
    }

    private static final String EQUIP_ITEM_PATH = "game/inventory/equip_item/";

    /**
     * Sends the item's current world and location together with the target to_world and
     * to_location. The parsed InventoryUpdate goes only to the caller; this method does not apply
     * it to the store.
     */
    public void equipItem(int itemId, int itemWorld, int equippedLocation, int toWorld, int toLocation, RemoteClient.Callback<InventoryUpdate> inventoryUpdateCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", itemWorld);
        params.putInt("location", equippedLocation);
        params.putInt("to_world", toWorld);
        params.putInt("to_location", toLocation);

        client.performRemoteCall(EQUIP_ITEM_PATH, params, new ModelCallback<InventoryUpdate>(inventoryUpdateCallback, InventoryUpdate.class));
    }

    private static final String UNEQUIP_ITEM_PATH = "game/inventory/unequip_item/";

    /**
     * Sends the item and its equipped world and location. As with equipItem, the parsed
     * InventoryUpdate is passed only to the caller.
     */
    public void unequipItem(int itemId, int itemWorld, int equippedLocation, RemoteClient.Callback<InventoryUpdate> inventoryUpdateCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", itemWorld);
        params.putInt("location", equippedLocation);

        client.performRemoteCall(UNEQUIP_ITEM_PATH, params, new ModelCallback<InventoryUpdate>(inventoryUpdateCallback, InventoryUpdate.class));
    }

    private static final String SET_LAST_VIEWED_WORLD_PATH = "game/user/set_last_viewed_world/";

    /**
     * Passes a null callback, so no code here handles the response.
     */
    public void setLastViewedWorld(int world) {
        Bundle params = new Bundle();
        params.putInt("world", world);
        client.performRemoteCall(SET_LAST_VIEWED_WORLD_PATH, params, null);
    }

    private static final String PIN_ITEM_PATH = "game/inventory/pin_item/";

    /**
     * The callback only signals completion, with null. The pin flag is set in the inventory right
     * after the request is issued; unpinItem mirrors this with unpinItem on the inventory.
     */
    public void pinItem(int itemId, RemoteClient.Callback<JSONArray> jsonArrayCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);

        client.performRemoteCall(PIN_ITEM_PATH, params, new ChainCallback<JSONArray>(jsonArrayCallback) {
            @Override
            public JSONArray chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });

        accountStore.getInventory().pinItem(itemId);
    }

    private static final String UNPIN_ITEM_PATH = "game/inventory/unpin_item/";

    public void unpinItem(int itemId, RemoteClient.Callback<JSONArray> jsonArrayCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);

        client.performRemoteCall(UNPIN_ITEM_PATH, params, new ChainCallback<JSONArray>(jsonArrayCallback) {
            @Override
            public JSONArray chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                return null;
            }
        });

        accountStore.getInventory().unpinItem(itemId);
    }

    @SuppressWarnings("unused")
	private static final String SEARCH_CLAN_MEMEBERS_BY_COST_PATH = "game/user/search_clan_members_by_cost/";
    private static final String SEARCH_CLAN_MEMEBERS_BY_COST_ARRAY_KEY = "users";

    /**
     * Sends min_cost and max_cost as longs, with limit and offset to page the results. The Ally
     * list is read from the "users" array of the response.
     */
    public void searchClanMembersByCost(long minCost, long maxCost, int limit, int offset, RemoteClient.Callback<ImmutableList<Ally>> callback) {
        Bundle params = new Bundle();
        params.putLong("min_cost", minCost);
        params.putLong("max_cost", maxCost);
        params.putInt("limit", limit);
        params.putInt("offset", offset);
        ModelListCallback modelCallback = new ModelListCallback(callback, SEARCH_CLAN_MEMEBERS_BY_COST_ARRAY_KEY, Ally.class);

        client.performRemoteCall(SEARCH_CLAN_MEMEBERS_BY_COST_PATH, params, modelCallback);
    }

    private static final String SET_STATUS_MESSAGE_PATH = "game/user/set_status_message/";

    /**
     * A null message leaves the message key out of the request entirely instead of sending an
     * empty value. The response body is ignored: the caller's onSuccess gets null, and failures
     * are passed through unchanged.
     */
    public void setStatusMessage(String statusMessage, final RemoteClient.Callback<Void> callback) {
        Bundle params = new Bundle();

        if(statusMessage != null) {
            params.putString("message", statusMessage);
        }

        RemoteClient.Callback<JSONObject> jsonObjectCallback = new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject result)
                    throws RemoteClient.FriendlyException {
                callback.onSuccess(null);
            }
        };

        client.performRemoteCall(SET_STATUS_MESSAGE_PATH, params, jsonObjectCallback);
    }

    /**
     * Stamps one equipment location with the current server time. The returned slot is written to
     * the inventory through UpdateEquipmentLocationCallback.
     */
    public void updateEquipmentLocationCheckedTime(int equipmentWorld, int equipmentLocation, RemoteClient.Callback<EquipmentSlot> callback) {
        Bundle params = new Bundle();
        params.putInt("world", equipmentWorld);
        params.putInt("location", equipmentLocation);
        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());

        client.performRemoteCall(
                "game/inventory/update_equipment_location_checked_time/",
                params,
                new UpdateEquipmentLocationCallback(callback, accountStore));
    }

    /**
     * Applies the same stamp to the location's sister locations. The response's "array" is built
     * into EquipmentSlot models, which go to the inventory in one bulk update before the list is
     * returned to the caller.
     */
    public void updateEquipmentSisterLocationsCheckedTime(int equipmentWorld, int equipmentLocation, RemoteClient.Callback<List<EquipmentSlot>> callback) {
        Bundle params = new Bundle();
        params.putInt("world", equipmentWorld);
        params.putInt("location", equipmentLocation);
        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());

        client.performRemoteCall(
                "game/inventory/update_equipment_sister_locations_checked_time/",
                params,
                new ChainCallback<List<EquipmentSlot>>(callback) {
                    @Override
                    public List<EquipmentSlot> chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                        JSONArray array = response.getJSONArray("array");

                        List<EquipmentSlot> locs = JSONObjects.buildList(array, EquipmentSlot.class);

                        accountStore.getInventory().bulkUpdateEquipmentLocationLatest(locs);

                        return locs;
                    }
                });
    }

    /**
     * Sends only checked_time, with no world or location. The returned slot goes through the same
     * callback as an ordinary equipment location.
     */
    public void updateGuildAvatarCheckedTime(RemoteClient.Callback<EquipmentSlot> callback) {
        Bundle params = new Bundle();

        params.putLong("checked_time", SquidApplication.sharedApplication.getCurrentServerTime());

        client.performRemoteCall("game/inventory/update_guild_avatar_checked_time/", params, new UpdateEquipmentLocationCallback(callback, accountStore));
    }

    private static final String DECONSTRUCT_ITEM_PATH = "game/inventory/deconstruct_item/";
    private static final String DECONSTRUCT_ITEM_STRUCTS_PATH = "game/inventory/deconstruct_items/";

    /**
     * Deconstructs one copy of the item, since count is fixed at 1. The resulting inventory change
     * is applied to the store before the caller receives it.
     */
    public void deconstructItem(int itemId, int itemWorld, int equippedLocation, RemoteClient.Callback<InventoryUpdateWithResult> createdItemCallback){
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", itemWorld);
        params.putInt("location", equippedLocation);
        params.putInt("count", 1);

        client.performRemoteCall(DECONSTRUCT_ITEM_PATH, params, new UpdateInventoryWithResultCallback(createdItemCallback, accountStore));
    }

    /**
     * Batch form: the requests go out as one parcelable list under deconstruct_item_requests, and
     * the combined result is applied to the inventory the same way.
     */
    public void deconstructItems(ArrayList<DeconstructItemRequest> cache, RemoteClient.Callback<InventoryUpdateWithResult> createdItemCallback) {
        Bundle params = new Bundle();
        params.putParcelableArrayList("deconstruct_item_requests", cache);

        client.performRemoteCall(DECONSTRUCT_ITEM_STRUCTS_PATH, params, new UpdateInventoryWithResultCallback(createdItemCallback, accountStore));
    }

    private static final String TRANSMUTE_ITEM_PATH = "game/inventory/transmute_item/";

    /**
     * Transmutes one copy (count 1) at the given world and location, and applies the result to the
     * inventory as deconstruction does.
     */
    public void transmuteItem(int itemId, int itemWorld, int equippedLocation, RemoteClient.Callback<InventoryUpdateWithResult> createdItemCallback){
        Bundle params = new Bundle();
        params.putInt("item_id", itemId);
        params.putInt("world", itemWorld);
        params.putInt("location", equippedLocation);
        params.putInt("count", 1);

        client.performRemoteCall(TRANSMUTE_ITEM_PATH, params, new UpdateInventoryWithResultCallback(createdItemCallback, accountStore));
    }

    private static final String UPGRADE_ITEM_PATH = "game/inventory/upgrade_item/";

    /**
     * equippedItemId is sent as item_id and itemId as upgrade_id, so callers must pass them in
     * this order.
     */
    public void upgradeItem(int equippedItemId, int itemId, int world, int location, RemoteClient.Callback<InventoryUpdateWithResult> craftedItemCallback) {
        Bundle params = new Bundle();
        params.putInt("item_id", equippedItemId);
        params.putInt("upgrade_id", itemId);
        params.putInt("world", world);
        params.putInt("location", location);
        client.performRemoteCall(UPGRADE_ITEM_PATH, params, new UpdateInventoryWithResultCallback(craftedItemCallback, accountStore));
    }
}
