/*
 * Exposes cross-promotion campaign data held in the account store and runs three token requests.
 * Each request parses its reply with ModelCallback and stores the model in the account store
 * before returning it to the callback. The link code request and linkToken record outgoing data,
 * while redeemToken records the incoming campaign.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.models.cross_promo.ActiveCrossPromoCampaign;
import ata.squid.core.models.cross_promo.UserCrossPromoLinkCode;
import ata.squid.core.stores.AccountStore;

import org.json.JSONObject;

public class CrossPromoManager extends BaseRemoteManager {
    private final AccountStore accountStore;

    public CrossPromoManager(Client client, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
    }

    public ActiveCrossPromoCampaign getActiveIncomingCampaign() {
        return accountStore.getIncomingCrossPromoCampaign();
    }

    /**
     * These getters dereference the stored campaign directly, so callers check hasActiveCrossPromo
     * first; with no campaign they throw NullPointerException.
     */
    public int getCrossPromoCampaignId() {
        return this.accountStore.getCrossPromoCampaign().id;
    }

    public String getCrossPromoCampaignName() {
        return this.accountStore.getCrossPromoCampaign().name;
    }

    public String getCrossPromoCampaignDescription() {
        return this.accountStore.getCrossPromoCampaign().description;
    }

    /**
     * Same precondition, checked with hasActiveOutgoingCrossPromo.
     */
    public String getOutgoingCrossPromoToken() {
        return this.accountStore.getOutgoingCrossPromoCampaign().token;
    }

    public boolean hasActiveCrossPromo() {
        return this.accountStore.getCrossPromoCampaign() != null;
    }

    public boolean hasActiveOutgoingCrossPromo() {
        return this.accountStore.getOutgoingCrossPromoCampaign() != null;
    }

    public void getUserCrossPromoLinkCode(RemoteClient.Callback<UserCrossPromoLinkCode> callback) {
        Bundle bundle = new Bundle();
        // campaign_id comes from getCrossPromoCampaignId, so this call also needs an active
        // campaign.
        bundle.putInt("campaign_id", getCrossPromoCampaignId());

        client.performRemoteCall("game/cross_promo/external/get_user_cross_promo_campaign_link_code/", bundle, new ModelCallback<UserCrossPromoLinkCode>(callback, UserCrossPromoLinkCode.class) {
            @Override
            public UserCrossPromoLinkCode chain(JSONObject data) throws ModelException {
                // super.chain builds the model from the reply before it is stored.
                UserCrossPromoLinkCode outgoingCrossPromoToken = super.chain(data);
                accountStore.updateUserCrossPromoLinkCode(outgoingCrossPromoToken);
                return outgoingCrossPromoToken;
            }
        });
    }

    public void linkToken(String token, RemoteClient.Callback<ActiveCrossPromoCampaign> callback) {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);

        client.performRemoteCall("game/cross_promo/tokens/link_token/", bundle, new ModelCallback<ActiveCrossPromoCampaign>(callback, ActiveCrossPromoCampaign.class) {
            @Override
            public ActiveCrossPromoCampaign chain(JSONObject data) throws ModelException {
                ActiveCrossPromoCampaign outgoingCrossPromoToken = super.chain(data);
                accountStore.updateOutgoingCrossPromoCampaign(outgoingCrossPromoToken);
                return outgoingCrossPromoToken;
            }
        });
    }

    public void redeemToken(String token, RemoteClient.Callback<ActiveCrossPromoCampaign> callback) {
        Bundle bundle = new Bundle();
        bundle.putString("token", token);

        client.performRemoteCall("game/cross_promo/tokens/redeem_token/", bundle, new ModelCallback<ActiveCrossPromoCampaign>(callback, ActiveCrossPromoCampaign.class) {
            @Override
            public ActiveCrossPromoCampaign chain(JSONObject data) throws ModelException {
                ActiveCrossPromoCampaign incomingCrossPromoCampaign = super.chain(data);
                accountStore.updateIncomingCrossPromoCampaign(incomingCrossPromoCampaign);
                return incomingCrossPromoCampaign;
            }
        });
    }
}
