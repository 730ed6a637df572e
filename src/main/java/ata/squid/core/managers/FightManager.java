/*
 * Sends fight actions and the opponent-list request. Each action (attack, assassinate, scout,
 * steal) has a short form that passes null item lists and a long form that names its endpoint, and
 * every one of them goes through genericAttack, which builds the request. Each action response is
 * parsed by FightResultCallback into a FightResult, and the item ids it reports as used are handed
 * to the AccountStore inventory's useItems before the caller gets the result.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.user.FightPlayer;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FightManager extends BaseRemoteManager {
    private final AccountStore accountStore;

    public FightManager(Client client, AccountStore accountStore) {
        super(client);

        this.accountStore = accountStore;
    }

    public void assassinate(int defenderId, RemoteClient.Callback<FightResult> callback) {
        assassinate(defenderId, null, null, callback);
    }

    public void attack(int defenderId, RemoteClient.Callback<FightResult> callback) {
        attack(defenderId, null, null, callback);
    }

    /**
     * api picks the endpoint. defenderId is always sent, while each id list is added only when
     * non-null, so the short overloads send neither key. Lists are copied into ArrayLists because
     * the Bundle needs that type.
     */
    public void genericAttack(String api, int defenderId, List<Integer> playerItemIds, List<Integer> playerTransientIds, RemoteClient.Callback<FightResult> callback) {
        Bundle b = new Bundle();
        b.putInt("defender_id", defenderId);

        if(playerItemIds != null){
            b.putIntegerArrayList("item_id", new ArrayList<Integer>(playerItemIds));
        }
        if(playerTransientIds != null){
            b.putIntegerArrayList("transient_id", new ArrayList<Integer>(playerTransientIds));
        }

        client.performRemoteCall(api, b, new FightResultCallback(callback));
    }

    public void getList(RemoteClient.Callback<ImmutableList<FightPlayer>> callback) {
        Bundle b = new Bundle();
        // Asks for DEFAULT_BATTLE_LIST_LENGTH (25) players, parsed as a list of FightPlayer
        // models.
        b.putInt("size", DEFAULT_BATTLE_LIST_LENGTH);

        client.performRemoteCall("game/fight/get_fight_list/", b,
                new ModelListCallback<FightPlayer>(callback, FightPlayer.class));
    }

    public void scout(int defenderId, RemoteClient.Callback<FightResult> callback) {
        scout(defenderId, null, null, callback);
    }

    public void steal(int defenderId, RemoteClient.Callback<FightResult> callback) {
        steal(defenderId, null, null, callback);
    }

    public void assassinate(int defenderId, List<Integer> playerItemIds, List<Integer> playerTransientIds, RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/assassinate/", defenderId, playerItemIds, playerTransientIds, callback);
    }
    public void attack(int defenderId, List<Integer> playerItemIds, List<Integer> playerTransientIds, RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/attack/", defenderId, playerItemIds, playerTransientIds, callback);
    }
    public void scout(int defenderId, List<Integer> playerItemIds, List<Integer> playerTransientIds, RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/scout/", defenderId, playerItemIds, playerTransientIds, callback);
    }
    public void steal(int defenderId, List<Integer> playerItemIds, List<Integer> playerTransientIds, RemoteClient.Callback<FightResult> callback) {
        genericAttack("game/fight/espionage/steal/", defenderId, playerItemIds, playerTransientIds, callback);
    }

    private static final int DEFAULT_BATTLE_LIST_LENGTH = 25;

    /**
     * An inner, not static, class so that chain can reach the enclosing manager's accountStore.
     */
    public class FightResultCallback extends ChainCallback<FightResult> {
        public FightResultCallback(RemoteClient.Callback<FightResult> callback) {
            super(callback);
        }

        @Override
        public FightResult chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
            FightResult result = Model.create(FightResult.class, json);
            // Items the server reports as used are applied to the inventory before the result
            // reaches the caller.
            accountStore.getInventory().useItems(result.usedItemIdList);
            return result;
        }
    }
}
