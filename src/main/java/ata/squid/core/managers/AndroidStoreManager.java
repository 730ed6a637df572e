/*
 * Talks to the store endpoints through an OAuth-signed client. getProducts fetches the products
 * for this app's package name and drops any that would push an owned item past its tech-tree cap,
 * reading the inventory from the account store. confirmPurchases sends the signed purchase data
 * and signature, lets the account store absorb the reply, and returns the reply's notification
 * ids. Both do their processing inside ChainCallback.chain before the UI callback sees the result.
 */
package ata.squid.core.managers;

import ata.common.JSONObjects;
import ata.squid.core.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.clients.RemoteClient;
import ata.squid.core.clients.RemoteOAuthClient;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.Product;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidStoreManager extends BaseRemoteManager {
    private final AccountStore accountStore;
    private final TechTree techTree;

    public AndroidStoreManager(RemoteOAuthClient client, TechTree techTree, AccountStore accountStore) {
        super(client);
        this.accountStore = accountStore;
        this.techTree = techTree;
    }

    public void getProducts(final RemoteClient.Callback<List<Product>> uiCallback) {
        ImmutableMap<String, Object> params = ImmutableMap.of(
                "package_name", SquidApplication.sharedApplication.getPackageName()
        );
        client.performRemoteCall("game/android/get_products/", params, new ChainCallback<List<Product>>(uiCallback) {
            @Override
            public List<Product> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                List<Product> results = JSONObjects.buildList(json.getJSONArray("array"), Product.class);
                List<Product> filtered = Lists.newArrayList();
                for (Product p : results) {
                    boolean shouldAdd = true;
                    // A product is dropped if any one of its items would overflow. Items not in
                    // the inventory never cause a drop, and a maxCount of zero or less means no
                    // cap. E.g. owning 8 of an item with maxCount 10 and a product granting 3
                    // gives 11 > 10, so the product is left out.
                    for (Product.ProductItem i : p.productItemList) {
                        PlayerItem item = accountStore.getInventory().getItem(i.itemId);
                        if (item != null && (item.count + i.itemCount) > techTree.getItem(item.id).maxCount
                                && techTree.getItem(item.id).maxCount > 0) {
                            shouldAdd = false;
                        }
                    }
                    if (shouldAdd) {
                        filtered.add(p);
                    }
                }
                // The test products are added after filtering, so they are never filtered out.
                if (Utility.DEBUG) {
                    filtered.add(new Product("android.test.purchased", null, "A Test Purchase", "A test description.", 0));
                    filtered.add(new Product("android.test.canceled", null, "A Test Canceled Purchase", "A test description.", 0));
                }
                return filtered;
            }
        });
    }

    public void confirmPurchases(String signedData, String signature, final RemoteClient.Callback<List<String>> uiCallback) {
        // A TreeMap keeps the parameter keys sorted.
        Map<String, Object> params = Maps.newTreeMap();
        params.put("package_name", SquidApplication.sharedApplication.getPackageName());
        params.put("signed_data", signedData);
        params.put("signature", signature);

        client.performRemoteCall("game/android/purchase_products/", params, new ChainCallback<List<String>>(uiCallback) {
            @Override
            public List<String> chain(JSONObject json) throws RemoteClient.FriendlyException, JSONException {
                // The account store is updated before the notification ids are read. A missing
                // "notification_ids" array therefore still leaves the account changes applied,
                // while the caller receives an invalid-response error.
                accountStore.update(json);
                return JSONObjects.buildImmutableList(json.getJSONArray("notification_ids"), String.class);
            }
        });
    }
}
