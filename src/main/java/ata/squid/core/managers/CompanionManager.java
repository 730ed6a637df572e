/*
 * Sends companion actions to the server and folds each reply into the shared account state. Every
 * public method packs its arguments into a Bundle, calls client.performRemoteCall on a
 * "game/companion/..." path, and wraps the caller's callback in a ChainCallback. Each chain step
 * hands the whole response to AccountStore.update. The only state held here is the AccountStore
 * passed in at construction.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.common.BaseFragment;
import ata.squid.core.stores.AccountStore;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionManager extends BaseRemoteManager {
    /**
     * The only store written to; every chain step below passes the full server response to its
     * update method.
     */
    private final AccountStore accountStore;

    public CompanionManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    /**
     * Sends companion_id and skin_id to change_pet_skin; skinId is not checked against owned skins
     * here.
     */
    public void changeCompanionSkin(int companionId, int skinId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);
        params.putInt("skin_id", skinId);

        client.performRemoteCall("game/companion/change_pet_skin", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                // The account store is refreshed from the server reply inside the chain step, the
                // same way in every method of this class.
                accountStore.update(response);
                // Returns null rather than the response, a pattern repeated by every chain step in
                // this class.
                return null;
            }
        });
    }

    /**
     * The nickname is sent exactly as given, with no trimming or length check on this side.
     */
    public void changeCompanionUsername(String companionName, int companionId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);
        params.putString("nickname", companionName);

        client.performRemoteCall("game/companion/rename_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * Sends only companion_id to equip_user_pet; unequipCompanion below is its counterpart on
     * unequip_user_pet.
     */
    public void equipCompanion(int companionId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);

        client.performRemoteCall("game/companion/equip_user_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * Sends only companion_id to feed_pet and refreshes the account store from the reply.
     */
    public void feedPet(int companionId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);

        client.performRemoteCall("game/companion/feed_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * Short overload of level_up_pet that sends only companion_id and takes a
     * BaseFragment.ProgressCallback.
     */
    public void levelUpPet(int companionId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);

        client.performRemoteCall("game/companion/level_up_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * Uses the same level_up_pet path as the one-argument overload but also sends position,
     * slot_number and unlocked_with_time, and accepts a plain RemoteClient.Callback. Both
     * overloads update AccountStore the same way, so a change to one path or reply handling likely
     * belongs in both.
     */
    public void levelUpPet(int companionId, int tokenPosition, int slotNumber, boolean unlockedWithTime, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);
        params.putInt("position", tokenPosition);
        params.putInt("slot_number", slotNumber);
        params.putBoolean("unlocked_with_time", unlockedWithTime);

        client.performRemoteCall("game/companion/level_up_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * The only method that sends no companion_id: the purchase_new_skin call is keyed by skin_id
     * alone, and it takes a plain RemoteClient.Callback.
     */
    public void purchaseCompanionSkin(int skinId, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("skin_id", skinId);

        client.performRemoteCall("game/companion/purchase_new_skin", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }

    /**
     * Sends only companion_id to unequip_user_pet, mirroring equipCompanion.
     */
    public void unequipCompanion(int companionId, BaseFragment.ProgressCallback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("companion_id", companionId);

        client.performRemoteCall("game/companion/unequip_user_pet", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response)
                    throws RemoteClient.FriendlyException, JSONException {

                accountStore.update(response);
                return null;
            }
        });
    }
}
