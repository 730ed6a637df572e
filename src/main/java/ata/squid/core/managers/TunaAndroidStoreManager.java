/*
 * Adapts the generic store manager to this game. It supplies the signed-in player's id, filters
 * fetched products against inventory limits from the tech tree, and applies purchase and
 * subscription results to the account. Promo and VIP products are taken out of each product list
 * and placed in their own caches, and the rest go to the caller. Purchase and subscription
 * responses go through an activity progress callback, which updates the AccountStore before
 * passing the response on. reset swaps the client, tech tree and account store, then clears the
 * product cache.
 */
package ata.squid.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.AndroidStoreManager;
import ata.core.managers.BaseRemoteManager;
import ata.core.models.Product;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.store.UserSubscriptionStatus;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.core.stores.AccountStore;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TunaAndroidStoreManager extends AndroidStoreManager<Product> {
    private AccountStore accountStore;
    private Product vipLounge;
    private TechTree techTree;

    public TunaAndroidStoreManager(
            Client client,
            Context context,
            TechTree techTree,
            AccountStore accountStore) {
        super(client, context, Product.class);
        this.accountStore = accountStore;
        this.techTree = techTree;
    }

    /**
     * All three collaborators are replaced before the cache is cleared, because later product
     * filtering reads the tech tree and account store fields.
     */
    public void reset(Client client, TechTree techTree, AccountStore accountStore) {
        this.client = client;
        this.techTree = techTree;
        this.accountStore = accountStore;
        clearProductCache();
    }

    @Override
    public Integer getUserId() {
        // Null while no player is loaded.
        return accountStore.getPlayer() == null ? null : accountStore.getPlayer().userId;
    }

    @Override
    public void clearProductCache() {
        super.clearProductCache();
    }

    @Override
    public void getProducts(
            final Integer storeId,
            final RemoteClient.Callback<List<Product>> callback) {

        super.getProducts(storeId, new RemoteClient.Callback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> products) throws RemoteClient.FriendlyException {
                List<Product> filteredProducts = new ArrayList<>();
                Product promoProduct = null;
                Product vipProduct = null;

                // A product is dropped when any of its items would push an owned item past that
                // item's maxCount. Example: if the player owns 3 and maxCount is 6, a product
                // granting 5 gives 8 > 6 and is dropped, while one granting 3 gives 6 and passes.
                // Items the player doesn't own are not checked, and a maxCount of zero or less
                // means no limit.
                for (Product product : products) {
                    boolean allowProduct = true;
                    for (Product.ProductItem productItem : product.productItemList) {
                        PlayerItem currentItem = accountStore.getInventory().getItem(productItem.itemId);
                        if (currentItem != null) {
                            int maxItemLimit = techTree.getItem(currentItem.id).maxCount;
                            if ((productItem.itemCount + currentItem.getCount()) > maxItemLimit && maxItemLimit > 0) {
                                allowProduct = false;
                            }
                        }
                    }
                    // When several allowed products are PROMO, or several are VIP, the later one
                    // in the list replaces the earlier, so at most one of each is cached. Neither
                    // type reaches the caller's list.
                    if (allowProduct) {
                        if (product.getProductType() == Product.ProductType.PROMO) {
                            promoProduct = product;
                        } else if (product.getProductType() == Product.ProductType.VIP) {
                            vipProduct = product;
                        } else {
                            filteredProducts.add(product);
                        }
                    }
                }

                // Both caches are updated on every successful fetch. Each gets null when no
                // allowed product of that type came back.
                updateCachedPromoProduct(promoProduct);
                updateCachedVIPProduct(vipProduct);
                callback.onSuccess(filteredProducts);
            }

            @Override
            public void onFailure(RemoteClient.Failure e) {
                callback.onFailure(e);
            }
        });
    }

    public void getUserSubscriptions(
            int userId,
            RemoteClient.Callback<ImmutableMap<String, UserSubscriptionStatus>> callback) {

        Bundle params = new Bundle();
        params.putInt("user_id", userId);

        // The map callback parses the response into a map from string keys to
        // UserSubscriptionStatus models before it reaches the caller.
        client.performRemoteCall("game/android/get_user_subscriptions/", params,
                new BaseRemoteManager.ModelMapCallback<>(callback, String.class, UserSubscriptionStatus.class));
    }

    /**
     * A status of the current subscriptions names the store platform it was bought on; older
     * statuses name none.
     */
    public boolean isV2SubscriptionStatus(UserSubscriptionStatus status) {
        return status != null && status.platform != null;
    }

    @Override
    public void purchaseProduct(String productSKU, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        // The activity must be a BaseActivity, or the cast throws ClassCastException. The progress
        // callback is an inner class of that activity.
        BaseActivity baseActivity = (BaseActivity)activity;
        super.purchaseProduct(productSKU, activity, baseActivity.new ProgressCallback<JSONObject>("Confirming purchase...") {
            @Override
            protected void onResult(JSONObject response) throws RemoteClient.FriendlyException {
                // The account store takes the response before the caller's callback, so the caller
                // sees the updated account. A null response reaches neither. A JSONException
                // during the update is rethrown as a FriendlyException with the invalid-response
                // message, and the caller's onSuccess is skipped.
                if (response != null) {
                    try {
                        accountStore.update(response);
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Subscribes to one of the current (tiered) subscription products; it goes through the
     * store's billing flow like any subscription.
     */
    public void subscribeProductV2(Product product, Activity activity, RemoteClient.Callback<JSONObject> callback) {
        // The product's productId serves as the SKU.
        subscribeProduct(product.productId, activity, callback);
    }

    @Override
    public void subscribeProduct(String productSKU, Activity activity, final RemoteClient.Callback<JSONObject> callback) {
        BaseActivity baseActivity = (BaseActivity)activity;
        super.subscribeProduct(productSKU, activity, baseActivity.new ProgressCallback<JSONObject>("Confirming purchase...") {
            @Override
            protected void onResult(JSONObject response) throws RemoteClient.FriendlyException {
                // Same handling as purchaseProduct: the account store takes the response first,
                // and JSON errors become a FriendlyException.
                if (response != null) {
                    try {
                        accountStore.update(response);
                        callback.onSuccess(response);
                    } catch (JSONException e) {
                        throw new RemoteClient.FriendlyException(ErrorMessage.INVALID_RESPONSE.getMessage(), e);
                    }
                }
            }
        });
    }
}
