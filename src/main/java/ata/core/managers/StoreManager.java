/*
 * Declares store operations for one product type: the user id, product lookup and purchase with
 * results delivered through callbacks, billing shutdown, and getters and setters for a cached VIP
 * product and a cached promo product, plus clearing that cache.
 */
package ata.core.managers;

import android.app.Activity;

import ata.core.clients.RemoteClient;
import ata.core.models.Product;

import java.util.List;

import org.json.JSONObject;

/**
 * Responsible for interactions with the billing provider(store).
 */
public interface StoreManager<T extends Product> {

    Integer getUserId();

    void getProducts(Integer productId,final RemoteClient.Callback<List<T>> callback);

    void purchaseProduct(String productId, Activity activity, final RemoteClient.Callback<JSONObject> callback);

    void stopBillingService();

    T getCachedVIPProduct();
    T getCachedPromoProduct();

    void clearProductCache();
    void updateCachedVIPProduct(T vipProduct);
    void updateCachedPromoProduct(T promoProduct);

}
