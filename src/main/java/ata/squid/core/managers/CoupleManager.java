/*
 * Wraps the couple endpoints: list queries whose replies ModelListCallback parses into immutable
 * lists, and relationship actions whose replies go to accountStore.update before the callback
 * receives null. The couple profile itself lives in the account store; getCoupleProfileFromServer
 * refreshes it there and copies the partner's user id and username into fields on this manager.
 * Those fields stay 0 and null until that call succeeds, so getPartnerUserId and
 * getPartnerUsername reflect only the last fetched profile.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.squid.core.models.user.CoupleDate;
import ata.squid.core.models.user.CouplePlayer;
import ata.squid.core.models.user.CoupleProfile;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoupleManager extends BaseRemoteManager {
    private final AccountStore accountStore;

    // Current partner, taken from the last couple profile fetched from the
    // server. Kept in memory only.
    private int partnerUserId = 0;
    private String partnerUsername = null;

    public CoupleManager(Client client, AccountStore accountStore) {
        super(client);

        this.accountStore = accountStore;
    }

    public CoupleProfile getCoupleProfile() {
        return accountStore.getCoupleProfile();
    }

    /**
     * Reads the cached profile from the account store without a server call, so a profile must
     * already have been stored.
     */
    public int getNextRequestCost() {
        return accountStore.getCoupleProfile().nextRequestCost;
    }

    public void getCoupleProfileFromServer(RemoteClient.Callback<CoupleProfile> callback) {
        this.client.performRemoteCall("game/couple/get_couple_profile/", null, new ChainCallback<CoupleProfile>(callback) {
            @Override
            public CoupleProfile chain(JSONObject responseObject) throws RemoteClient.FriendlyException, JSONException {
                // The response is stored first and then read back, so the partner fields and the
                // returned profile come from what the store kept, not from the raw JSON.
                accountStore.setCoupleProfile(responseObject);
                // Keep the relationship partner user id and username handy.
                if (accountStore.getCoupleProfile().partnerPlayer != null) {
                    partnerUserId = accountStore.getCoupleProfile().partnerPlayer.userId;
                    partnerUsername = accountStore.getCoupleProfile().partnerPlayer.username;
                } else {
                    // With no partner in the profile the fields are reset, so a partner from an
                    // earlier fetch is cleared.
                    partnerUserId = 0;
                    partnerUsername = null;
                }
                return accountStore.getCoupleProfile();
            }
        });
    }

    public void getDateList(RemoteClient.Callback<ImmutableList<CoupleDate>> callback) {
        // Passes a null Bundle, as the other parameterless calls here do.
        this.client.performRemoteCall("game/couple/get_date_list/", null, new ModelListCallback<>(callback, CoupleDate.class));
    }

    public void getPartnerList(RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        // The request sends size 25 under the size key.
        final int maxPartners = 25;
        Bundle bundle = new Bundle();
        bundle.putInt("size", maxPartners);

        this.client.performRemoteCall("game/couple/get_potential_partner_list/", bundle, new ModelListCallback<>(callback, CouplePlayer.class));
    }

    public void getRequestList(RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        this.client.performRemoteCall("game/couple/get_requests/", null, new ModelListCallback<>(callback, CouplePlayer.class));
    }

    public void getSentRequestList(RemoteClient.Callback<ImmutableList<CouplePlayer>> callback) {
        this.client.performRemoteCall("game/couple/get_sent_requests/", null, new ModelListCallback<>(callback, CouplePlayer.class));
    }

    /**
     * As with the relationship calls below, the whole reply goes to accountStore.update and the
     * callback receives null.
     */
    public void goDating(int dateId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("date_id", dateId);

        this.client.performRemoteCall("game/couple/initiate_date/", bundle, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    public String getPartnerUsername() {
        return partnerUsername;
    }

    public int getPartnerUserId() {
        return partnerUserId;
    }

    /**
     * partner_id holds the requester's id here; the reject, request and withdraw calls use the
     * same key for the other user.
     */
    public void acceptRelationship(int requesterId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", requesterId);

        this.client.performRemoteCall("game/couple/accept_relationship/", bundle, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    public void rejectRelationship(int requesterId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", requesterId);

        this.client.performRemoteCall("game/couple/reject_relationship/", bundle, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    public void requestRelationship(int responderId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", responderId);

        this.client.performRemoteCall("game/couple/request_relationship/", bundle, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    /**
     * Sends no Bundle. The partner fields are not reset here and change only on the next
     * getCoupleProfileFromServer.
     */
    public void terminateRelationship(RemoteClient.Callback<Void> callback) {
        this.client.performRemoteCall("game/couple/terminate_relationship/", null, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }

    /**
     * Returns the transfer_amount field as a String and, unlike the relationship calls, does not
     * update the account store.
     */
    public void transferEC(int transferAmount, RemoteClient.Callback<String> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("amount", transferAmount);

        this.client.performRemoteCall("game/couple/transfer_points_to_partner/", bundle, new ChainCallback<String>(callback) {
            @Override
            public String chain(JSONObject responseObject) throws RemoteClient.FriendlyException, JSONException {
                return responseObject.getString("transfer_amount");
            }
        });
    }

    public void withdrawRelationshipRequest(int responderId, RemoteClient.Callback<Void> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("partner_id", responderId);

        this.client.performRemoteCall("game/couple/withdraw_relationship_request/", bundle, new ChainCallback<Void>(callback) {
            @Override
            public Void chain(JSONObject responseObject) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(responseObject);
                return null;
            }
        });
    }
}
