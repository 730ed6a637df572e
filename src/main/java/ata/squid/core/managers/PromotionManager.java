/*
 * Tells the server not to show a promotion again; it sends the request without a callback.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.managers.BaseRemoteManager;

public class PromotionManager extends BaseRemoteManager {

    public PromotionManager(Client client) {
        super(client);
    }

    public void dontShowAgainPromotion(int promotionSlotId) {
        Bundle params = new Bundle();
        params.putInt("promotion_id", promotionSlotId);
        // A null callback means the outcome of the request is not reported to anyone.
        client.performRemoteCall("game/promotion/dont_show_again", params, null);
    }
}
