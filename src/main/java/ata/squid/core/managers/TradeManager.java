/*
 * Sends the game server's trade requests. Every path is "game/trade/" plus a suffix. Each method
 * packs its arguments into a Bundle and gives the client a callback that parses the response into
 * a trade model for the caller. Item offers in initialize and makeCounteroffer go out as one JSON
 * object string that maps item ids to nonzero counts. updatePostTradePlayerItems takes no caller
 * callback and writes the returned items straight into the account inventory. The shared instance
 * is read from the application object.
 */
package ata.squid.core.managers;

import android.os.Bundle;
import android.util.SparseIntArray;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.trade.TradeMaxItemCountLimit;
import ata.squid.core.models.trade.TradeUpdate;
import ata.squid.core.models.trade.TradingData;
import ata.squid.core.models.trade.TradingWarning;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TradeManager extends BaseRemoteManager {
    private static final String URL_PREFIX = "game/trade/";
    private static final String PARAM_ID = "id";
    private static final String PARAM_TRADE_ID = "trade_id";
    private static final String PARAM_OTHER_USER_ID = "other_user_id";
    private static final String PARAM_RECEIVER_ID = "receiver_id";
    private static final String PARAM_ITEM_ID = "item_id";
    private static final String PARAM_ITEMS = "items";

    public TradeManager(Client client) {
        super(client);
    }

    /**
     * Reads the manager field of the shared application each time it is called, so what it returns
     * depends on the application having assigned that field.
     */
    public static TradeManager instance() {
        return SquidApplication.sharedApplication.tradeManager;
    }

    public void getTrade(int id, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, id);
        client.performRemoteCall(URL_PREFIX + "detail/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    /**
     * Looks up the trade in progress with another user, keyed by that user's id rather than by a
     * trade id.
     */
    public void getOngoingTrade(int userOther, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_OTHER_USER_ID, userOther);
        client.performRemoteCall(URL_PREFIX + "ongoing/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    /**
     * Asks how many of one item may be sent to the given receiver; both ids go out as separate int
     * parameters.
     */
    public void getMaxLimitOfItem(int receiverId, int itemId, RemoteClient.Callback<TradeMaxItemCountLimit> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_RECEIVER_ID, receiverId);
        bundle.putInt(PARAM_ITEM_ID, itemId);
        client.performRemoteCall(URL_PREFIX + "max_limit/", bundle, new ModelCallback<TradeMaxItemCountLimit>(callback, TradeMaxItemCountLimit.class));
    }

    /**
     * Starts a trade with the receiver. Entries whose count is zero are dropped, so {12→3, 40→0}
     * is sent as items={"12":3}. An empty or all-zero array sends "{}". Keys are turned into
     * strings because JSON object keys must be strings.
     */
    public void initialize(int receiverId, SparseIntArray items, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_RECEIVER_ID, receiverId);
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < items.size(); ++i) {
            int key = items.keyAt(i);
            int value = items.valueAt(i);
            if (value != 0) {
                map.put(Integer.toString(key), value);
            }
        }
        params.putString(PARAM_ITEMS, new JSONObject(map).toString());
        client.performRemoteCall(URL_PREFIX + "initialize/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    public void rejectTrade(int tradeId, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "reject/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    public void cancelTrade(int tradeId, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "cancel/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    /**
     * Sends a revised offer for an existing trade, keyed by trade id instead of receiver. Items
     * are encoded exactly as in initialize, so the two loops must change together if the format
     * changes.
     */
    public void makeCounteroffer(int tradeId, SparseIntArray items, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < items.size(); ++i) {
            int key = items.keyAt(i);
            int value = items.valueAt(i);
            if (value != 0) {
                map.put(Integer.toString(key), value);
            }
        }
        params.putString(PARAM_ITEMS, new JSONObject(map).toString());
        client.performRemoteCall(URL_PREFIX + "counteroffer/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    public void concludeTrade(int tradeId, RemoteClient.Callback<TradingData> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_TRADE_ID, tradeId);
        client.performRemoteCall(URL_PREFIX + "conclude/", params, new ModelCallback<TradingData>(callback, TradingData.class));
    }

    /**
     * Sends the receiver under other_user_id, the same parameter name getOngoingTrade uses.
     */
    public void isTradingAllowed(int receiverId, RemoteClient.Callback<TradingWarning> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_OTHER_USER_ID, receiverId);
        client.performRemoteCall(URL_PREFIX + "is_allowed/", params, new ModelCallback<TradingWarning>(callback, TradingWarning.class));
    }

    /**
     * Fetches a TradeUpdate by the trade's id, using the plain id parameter as getTrade does.
     */
    public void getTradeUpdate(int id, RemoteClient.Callback<TradeUpdate> callback) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, id);
        client.performRemoteCall(URL_PREFIX + "update_detail/", params, new ModelCallback<TradeUpdate>(callback, TradeUpdate.class));
    }

    /**
     * Refreshes the inventory after a trade. The returned items are wrapped in an InventoryUpdate
     * that carries only userItemUpdates, and that update is applied to the account inventory.
     * Nothing reports back to a caller.
     */
    public void updatePostTradePlayerItems(int id) {
        Bundle params = new Bundle();
        params.putInt(PARAM_ID, id);
        client.performRemoteCall(URL_PREFIX + "post_trade_user_items/", params, new ModelListCallback(new RemoteClient.Callback<ImmutableList<PlayerItem>>() {
            @Override
            public void onSuccess(ImmutableList<PlayerItem> result) throws RemoteClient.FriendlyException {
                InventoryUpdate u = new InventoryUpdate();
                u.userItemUpdates = result;
                SquidApplication.sharedApplication.accountStore.getInventory().updateInventory(u);
            }

            // Failures are dropped, and the inventory is left unchanged.
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                //do nothing
            }
        }, PlayerItem.class));
    }
}
