/*
 * Handles gifts: accepting one or all, rejecting, sending, listing requests, and polling the
 * pending request count. The shared state is SocialStore's gift request count. The poller
 * overwrites it with the server's figure, accepting all sets it to 0, and accepting or rejecting
 * one lowers it by one. The accept callbacks write the accepted items into the AccountStore
 * inventory before the caller sees them, while sending a gift leaves local state unchanged.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RatePollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.GiftRequest;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftManager extends BaseRemoteManager {
    SocialStore socialStore;
    AccountStore accountStore;

    public GiftManager(Client client, AccountStore accountStore, SocialStore socialStore) {
        super(client);

        this.accountStore = accountStore;
        this.socialStore = socialStore;
    }

    /**
     * Both accept calls set accept_gift_result; their callbacks then read the accepted items from
     * the response.
     */
    public void acceptAllGifts(RemoteClient.Callback<ImmutableList<PlayerItem>> callback) {
        Bundle b = new Bundle();
        b.putBoolean("accept_gift_result", true);
        client.performRemoteCall("game/gift/accept_all_gifts/", b, new AcceptAllCallback(callback));
    }
    public void acceptGiftById(int giftId, RemoteClient.Callback<PlayerItem> callback) {
        Bundle b = new Bundle();
        b.putInt("gift_id", giftId);
        b.putBoolean("accept_gift_result", true);
        client.performRemoteCall("game/gift/accept_gift/", b, new AcceptGiftCallback(callback));
    }
    public void getAllGiftRequests(RemoteClient.Callback<ImmutableList<GiftRequest>> callback) {
        client.performRemoteCall("game/gift/get_all_gift_requests/",
                new ModelListCallback<GiftRequest>(callback, GiftRequest.class));
    }
    /**
     * Only sends the gift; the void callback changes no local inventory or count.
     */
    public void giftItemById(int itemId, int toUserId, String message, boolean regift, RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("item_id", itemId);
        b.putInt("to_user_id", toUserId);
        b.putString("message", message);
        b.putBoolean("regift", regift);

        client.performRemoteCall("game/gift/gift_item/", b, new VoidCallback(callback));
    }

    /**
     * Builds a poller bound to this manager's client; pollRate is passed through to
     * RatePollingConnection.
     */
    public Poll makePoll(int pollRate) throws ModelException {
        return new Poll(pollRate);
    }
    public void rejectGiftById(int giftId, RemoteClient.Callback<Void> callback) {
        Bundle b = new Bundle();
        b.putInt("gift_id", giftId);
        client.performRemoteCall("game/gift/reject_gift/", b, new RejectGiftCallback(callback));
    }

    // utils
    private void setGiftRequestCount(int _giftRequestCount) {
        socialStore.setGiftRequestCount(_giftRequestCount);
    }

    // pollers
    public class Poll extends RatePollingConnection {
        public Poll(int pollRate) throws ModelException {
            // No initial parameters are given, and the polling runs on ATAApplication.WORKERS.
            super(client, pollRate, null, ATAApplication.WORKERS);
        }

        @Override
        public String getRemotePath() {
            return "game/gift/get_num_gift_requests/";
        }

        @Override
        public void onPollResult(JSONObject json) throws JSONException {
            // The count is read from the response's int field and replaces the stored count
            // outright, so local adjustments last only until the next poll result.
            setGiftRequestCount(json.getInt("int"));
        }

        @Override
        public Bundle updateParameters(Bundle params, JSONObject pollResult) {
            return null;
        }
    }

    // callbacks
    public class AcceptAllCallback extends ModelListCallback<PlayerItem> {
        public AcceptAllCallback(RemoteClient.Callback<ImmutableList<PlayerItem>> callback) {
            // Items are read from the accept_gift_items array of the response.
            super(callback, "accept_gift_items", PlayerItem.class);
        }

        @Override
        public ImmutableList<PlayerItem> chain(JSONObject json) throws ModelException, JSONException {
            ImmutableList<PlayerItem> list = super.chain(json);
            // The items are wrapped in one InventoryUpdate as user item updates, so the inventory
            // applies them in a single call.
            InventoryUpdate inventoryUpdate = new InventoryUpdate();
            inventoryUpdate.userItemUpdates = list;
            accountStore.getInventory().updateInventory(inventoryUpdate);

            // After accepting everything no requests remain, so the count is set straight to 0.
            setGiftRequestCount(0);

            return list;
        }
    }
    public class AcceptGiftCallback extends ModelCallback<PlayerItem> {
        public AcceptGiftCallback(RemoteClient.Callback<PlayerItem> callback) {
            super(callback, PlayerItem.class);
        }

        @Override
        public PlayerItem chain(JSONObject json) throws ModelException {
            // A missing or empty accept_gift_item gives null, with no inventory or count change.
            JSONObject itemJson = json.optJSONObject("accept_gift_item");
            if (itemJson == null || itemJson.length() == 0) {
                return null;
            }

            PlayerItem playerItem = super.chain(itemJson);
            if (playerItem == null) {
                return null;
            }

            accountStore.getInventory().updateInventory(playerItem);

            // Decrements the stored count; e.g. 5 becomes 4, and 0 becomes -1 since nothing clamps
            // it.
            setGiftRequestCount(socialStore.giftRequestCount - 1);

            return playerItem;
        }
    }
    public class RejectGiftCallback extends VoidCallback {
        public RejectGiftCallback(RemoteClient.Callback<Void> callback) {
            super(callback);
        }

        @Override
        public Void chain(JSONObject json) {
            // Rejecting also takes one pending request off the count, with no inventory change.
            setGiftRequestCount(socialStore.giftRequestCount - 1);
            return null;
        }
    }
}
