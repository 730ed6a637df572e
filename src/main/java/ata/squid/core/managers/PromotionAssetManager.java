/*
 * Fetches promotion assets from the server and hands the caller a map from string keys to lists of
 * PromotionAsset models.
 */
package ata.squid.core.managers;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.JSONObjects;
import ata.squid.core.models.promotion_asset.PromotionAsset;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionAssetManager extends BaseRemoteManager {

    private static final String GET_PROMOTION_ASSETS_URL = "game/promotion/get_promotion_assets";

    public PromotionAssetManager(Client client) {
        super(client);
    }

    public void getPromotionAssets(RemoteClient.Callback<Map<String, List<PromotionAsset>>> callback){
        // ChainCallback converts the raw JSON with chain and forwards the result, or any failure,
        // to the caller's callback.
        client.performRemoteCall(GET_PROMOTION_ASSETS_URL, new ChainCallback<Map<String, List<PromotionAsset>>>(callback){
            @Override
            public Map<String, List<PromotionAsset>> chain(JSONObject data) throws RemoteClient.FriendlyException, JSONException {
                // Each top-level key of the response becomes a map key holding its parsed
                // PromotionAsset list.
                return JSONObjects.buildListMap(data, null, String.class, PromotionAsset.class);
            }
        });
    }
}
