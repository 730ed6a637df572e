/*
 * Fetches targeted offer packets, or takes them from other server payloads, and writes them into
 * TargetedOfferStore. It also sends purchase, purchase-location and viewed events to the server.
 * The viewed, purchase-location and bulk-viewed calls pass VoidCallback(null), so their responses
 * go nowhere. Store and account state change either in the chain callbacks or, for view and error
 * marking, right away on the local objects.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.core.util.DebugLog;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.targeted_offers.TargetedOfferPacket;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.TargetedOfferStore;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetedOfferManager extends BaseRemoteManager {
    private static final String TAG = "TargetedOfferManager";

    private final TargetedOfferStore targetedOfferStore;
    private final AccountStore accountStore;

    public TargetedOfferManager(Client client, final AccountStore accountStore, final TargetedOfferStore targetedOfferStore) {
        super(client);
        this.accountStore = accountStore;
        this.targetedOfferStore = targetedOfferStore;
    }

    public void getTargetedOffers(RemoteClient.Callback<TargetedOfferPacket> callback) {
        // The parsed packet is written to the store before the caller receives it.
        client.performRemoteCall("game/targeted_offers/get_active_offers/", new ModelCallback<TargetedOfferPacket>(callback, TargetedOfferPacket.class) {
            @Override
            public TargetedOfferPacket chain(JSONObject response) throws ModelException {
                TargetedOfferPacket targetedOfferPacket = super.chain(response);
                targetedOfferStore.updateTargetedOfferData(targetedOfferPacket);
                return targetedOfferPacket;
            }
        });
    }

    /**
     * Offers can arrive nested under "targeted_offers" in another response. A parse failure is
     * logged and leaves the store unchanged.
     */
    public void onTargetedOffersReceived(final JSONObject entity) {
        TargetedOfferPacket targetedOfferPacket;
        try {
            targetedOfferPacket = Model.create(TargetedOfferPacket.class, entity.getJSONObject("targeted_offers"));
        } catch (ModelException | JSONException e) {
            DebugLog.e(TAG, "Unable to parse targeted offer packet", e);
            return;
        }
        targetedOfferStore.updateTargetedOfferData(targetedOfferPacket);
    }

    /**
     * The location is sent as its integer value. The response updates AccountStore and is then
     * passed to the caller unchanged.
     */
    public void purchaseTargetedOffer(int offerInstanceId, int offerBundleId, TargetedOfferDisplayProperties.DisplayLocation purchaseLocation, RemoteClient.Callback<JSONObject> callback) {
        Bundle params = new Bundle();
        params.putInt("offer_instance_id", offerInstanceId);
        params.putInt("offer_bundle_id", offerBundleId);
        params.putInt("purchase_location", purchaseLocation.value);

        client.performRemoteCall("game/targeted_offers/purchase_targeted_offer/", params, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
                accountStore.update(response);
                return response;
            }
        });
    }

    public void recordTargetedOfferPurchaseLocation(int offerInstanceId, TargetedOfferDisplayProperties.DisplayLocation purchaseLocation) {
        Bundle params = new Bundle();
        params.putInt("offer_instance_id", offerInstanceId);
        params.putInt("purchase_location", purchaseLocation.value);
        // Fire-and-forget; no result is reported to anyone.
        client.performRemoteCall("game/targeted_offers/record_targeted_offer_purchase_location/", params, new VoidCallback(null));
    }

    /**
     * Local only, with no server call: removes the instance from mollyCornerInstances and records
     * its id in erroredOfferInstanceSet.
     */
    public void removeTargetedOfferError(TargetedOfferInstance targetedOfferInstance) {
        targetedOfferStore.mollyCornerInstances.remove(targetedOfferInstance);
        targetedOfferStore.erroredOfferInstanceSet.add(targetedOfferInstance.id);
    }

    /**
     * The instance and store are updated before the request is sent, so local state changes even
     * if the call later fails. viewedAt holds the raw value from getCurrentServerTime.
     */
    public void setOfferInstanceAsViewed(TargetedOfferInstance targetedOfferInstance) {
        targetedOfferInstance.viewedAt = ATAApplication.sharedApplication.getCurrentServerTime();
        targetedOfferStore.releaseUserScheduledOffer(targetedOfferInstance);

        Bundle bundle = new Bundle();
        bundle.putInt("offer_instance_id", targetedOfferInstance.id);

        client.performRemoteCall("game/targeted_offers/set_offer_instance_as_viewed/", bundle, new VoidCallback(null));
    }

    /**
     * Clears the flag before the request, so repeated calls send only one request until the store
     * sets hasNewInstance again.
     */
    public void setOffersAsViewed() {
        if (targetedOfferStore.hasNewInstance) {
            targetedOfferStore.hasNewInstance = false;

            client.performRemoteCall("game/targeted_offers/set_offers_as_viewed/", new VoidCallback(null));
        }
    }
}
