/*
 * Loads the app's store products from the game server, attaches localized prices from the Play
 * Billing library, and runs purchases through billing and then server confirmation. getProducts
 * fetches the list remotely, and applyLocalizedPrices fills in prices from two maps read from
 * SharedPreferences at construction. When a price is missing, it falls back to
 * updateLocalizedPrices, which queries in-app then subscription details and writes both preference
 * files. A purchase starts in purchaseProduct, which stores a single pending callback and launches
 * the billing flow; the library then calls onPurchasesUpdated, which confirms each new purchase
 * with the server and afterwards consumes or acknowledges it. Billing calls go through
 * executeRequest, which reconnects first whenever the connection flag is false.
 */
package ata.core.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ata.core.ATAApplication;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.core.util.DebugLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic over the product model so the server's JSON list can be parsed into T through
 * productClass. It also registers itself as the billing client's purchase listener, so purchase
 * results arrive in onPurchasesUpdated.
 */
public abstract class AndroidStoreManager<T extends Product> extends BaseRemoteManager implements StoreManager<T>, PurchasesUpdatedListener {
    public static final String ANDROID_STORE_MANAGER_PREFS = "android_store_manager_prefs";
    public static final String VERIFY_LICENSE_PREF_KEY = "verify_license";

    public static String TAG = AndroidStoreManager.class.getSimpleName();

    /**
     * Names of the two SharedPreferences files: product id to formatted price string, and product
     * id to price amount in hundredths of the currency unit.
     */
    private static final String GOOGLE_PRICE_CACHE = "AndroidStoreManager.priceCache";
    private static final String GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE = "AndroidStoreManager.localizedPriceAmountCache";

    private BillingClient billingClient;

    private Class<T> productClass;

    /**
     * Keyed by the requested product type, which may be null; HashMap accepts a null key, so an
     * untyped request is cached under null. Entries are written only by CacheCallback.
     */
    private Map<Integer, List<T>> productCache = new HashMap<>();

    /**
     * Read once in the constructor. The write methods return fresh maps to their caller and do not
     * assign this field or localizedPriceAmountCache.
     */
    private Map<String, String> localizedPriceCache;

    private Map<String, Long> localizedPriceAmountCache;

    private T storePromo;

    private T vipProduct;

    private Map<String, T> targetedOfferCache = new HashMap<>();

    /**
     * At most one purchase is in flight. Set in purchaseProduct and cleared by onPurchasesUpdated
     * or when the flow cannot be launched; a non-null value makes new purchases fail at once.
     */
    private RemoteClient.Callback<JSONObject> purchaseCallback;

    /**
     * Starts true and turns false after any price write. While it is true, applyLocalizedPrices
     * re-queries prices in the background even when every product already has a cached price.
     */
    private boolean cacheStale = true;

    /**
     * Null until the first successful billing setup, which sets it once from the SUBSCRIPTIONS
     * feature check.
     */
    private Boolean isSubscriptionSupported;

    /**
     * Set by the connection listener; executeRequest reconnects whenever it is false.
     */
    private boolean isConnected = false;

    /**
     * Only ever set to true, by checkForSubscriptionsV2Products; nothing in this class resets it.
     */
    public boolean hasSubscriptionV2Products = false;

    /**
     * Taken from the first product details of a successful price query and then kept unless it is
     * null or empty.
     */
    public String localizedCurrencyCode;

    /**
     * Both price maps are read before the billing client exists, so the cached getters work at
     * once. The connection started at the end queries owned purchases, so ones left unconfirmed
     * are processed on startup.
     */
    public AndroidStoreManager(Client client, Context context, Class<T> pojoClass) {
        super(client);
        productClass = pojoClass;

        localizedPriceCache = readPriceCache();
        localizedPriceAmountCache = readLocalizedPriceAmountCache();

        // Pending one-time purchases are allowed, but onPurchasesUpdated acts only on purchases
        // whose state is PURCHASED.
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        startServiceConnection();
    }

    /**
     * Passing null to the two update methods clears promo and VIP without starting a price query.
     */
    @Override
    public void clearProductCache() {
        productCache.clear();
        updateCachedPromoProduct(null);
        updateCachedVIPProduct(null);
        targetedOfferCache.clear();
    }

    /**
     * Returns the promo only when a price is known. The price is either already on the product or
     * found in the cached map, in which case it is copied onto the product. If no price is known,
     * it returns null even though a promo is stored.
     */
    @Nullable
    @Override
    public T getCachedPromoProduct() {
        if (storePromo != null) {
            if (storePromo.localizedPrice != null) {
                return storePromo;
            } else if (localizedPriceCache.containsKey(storePromo.productId)) {
                storePromo.localizedPrice = localizedPriceCache.get(storePromo.productId);
                if (localizedPriceAmountCache.containsKey(storePromo.productId)) {
                    storePromo.localizedPriceAmount = localizedPriceAmountCache.get(storePromo.productId);
                }
                return storePromo;
            }
        }
        return null;
    }

    /**
     * Same rule as the promo getter: a VIP product with no known price is reported as null.
     */
    @Nullable
    @Override
    public T getCachedVIPProduct() {
        if (vipProduct != null) {
            if (vipProduct.localizedPrice != null) {
                return vipProduct;
            } else if (localizedPriceCache.containsKey(vipProduct.productId)) {
                vipProduct.localizedPrice = localizedPriceCache.get(vipProduct.productId);
                if (localizedPriceAmountCache.containsKey(vipProduct.productId)) {
                    vipProduct.localizedPriceAmount = localizedPriceAmountCache.get(vipProduct.productId);
                }
                return vipProduct;
            }
        }
        return null;
    }

    /**
     * A cache hit answers the caller at once, and the remote call still runs to refresh the cache.
     * On a miss, the caller's answer comes from the remote call and price lookup.
     */
    @Override
    public void getProducts(@Nullable final Integer type, final RemoteClient.Callback<List<T>> callback) {
        // containsKey is used so that a cached list stored under a null type still counts as a
        // hit.
        boolean cacheHit = productCache.containsKey(type);
        if (cacheHit) {
            try {
                callback.onSuccess(productCache.get(type));
            } catch (RemoteClient.FriendlyException exc) {
                callback.onFailure(exc.makeFailure());
            }
        }

        Bundle parameters = new Bundle();
        parameters.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        if (type != null) {
            parameters.putInt("product_type", type);
            // The same type value is sent both as the product type and as the event id.
            parameters.putInt("event_id", type);
        }
        parameters.putBoolean("has_batch_processing", true);

        client.performRemoteCall(
                "game/android_store/get_products/",
                parameters,
                new ModelListCallback<>(
                        new RemoteClient.Callback<ImmutableList<T>>() {
                            @Override
                            public void onSuccess(ImmutableList<T> products) throws RemoteClient.FriendlyException {
                                // Runs on the raw server list, before prices are attached.
                                checkForSubscriptionsV2Products(products);
                                // On a cache hit the callback is replaced with null, so the caller
                                // is not answered a second time; the refreshed list is only
                                // stored.
                                applyLocalizedPrices(type, products, cacheHit ? null : callback);
                            }

                            @Override
                            public void onFailure(RemoteClient.Failure failure) {
                                // After a cache hit the caller already has a list, so a failed
                                // refresh is not reported.
                                if (!cacheHit)
                                    callback.onFailure(failure);
                            }
                        },
                        productClass
                )
        );
    }

    /**
     * Same price rule as the promo getter, but looked up by the offer's unique id rather than its
     * product id.
     */
    @Nullable
    public T getTargetedOfferProduct(String uniqueId) {
        T product = targetedOfferCache.get(uniqueId);
        if (product != null) {
            if (product.localizedPrice != null) {
                return product;
            } else if (localizedPriceCache.containsKey(product.productId)) {
                product.localizedPrice = localizedPriceCache.get(product.productId);
                if (localizedPriceAmountCache.containsKey(product.productId)) {
                    product.localizedPriceAmount = localizedPriceAmountCache.get(product.productId);
                }
                return product;
            }
        }
        return null;
    }

    /**
     * Sends the signed purchase data and signature to the server. If there is no user id, it
     * returns without answering the callback, so the steps chained on it in onPurchasesUpdated
     * (consume or acknowledge) do not run.
     */
    public void confirmPurchase(String originalJson, String signature, RemoteClient.Callback<JSONObject> callback) {
        if (getUserId() == null) {
            return;
        }

        Bundle parameters = new Bundle();
        parameters.putString("package_name", ATAApplication.sharedApplication.getPackageName());
        parameters.putString("signed_data", originalJson);
        parameters.putString("signature", signature);

        // An empty signature answers success with a null body and skips the server call.
        if (signature.isEmpty()) {
            try {
                callback.onSuccess(null);
            } catch (RemoteClient.FriendlyException exc) {
                callback.onFailure(new RemoteClient.Failure(Objects.requireNonNull(exc.getMessage()), exc));
            }
        } else {
            client.performRemoteCall("game/android_store/purchase_product/", parameters, callback);
        }
    }

    public void purchaseProduct(
            String productId, Activity activity, RemoteClient.Callback<JSONObject> callback) {
        purchaseProduct(productId, activity, callback, false, null);
    }

    public void subscribeProduct(String productId, Activity activity, RemoteClient.Callback<JSONObject> callback) {
        purchaseProduct(productId, activity, callback, true, null);
    }

    /**
     * The update params are passed through only for subscriptions and are applied at launch in the
     * private purchaseProduct.
     */
    public void subscribeProduct(String productId, Activity activity, RemoteClient.Callback<JSONObject> callback, BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        purchaseProduct(productId, activity, callback, true, subscriptionUpdateParams);
    }

    /**
     * Queries a price only when neither the product nor the cached map has one. No callback is
     * given; updateLocalizedPrices writes the price straight onto the same object, which the
     * getter then returns.
     */
    @Override
    public void updateCachedPromoProduct(@Nullable T promoProduct) {
        storePromo = promoProduct;

        if (storePromo != null && storePromo.localizedPrice == null && !localizedPriceCache.containsKey(storePromo.productId)) {
            updateLocalizedPrices(Collections.singletonList(storePromo), null);
        }
    }

    public void updateCachedVIPProduct(@Nullable T product) {
        vipProduct = product;

        if (vipProduct != null && vipProduct.localizedPrice == null && !localizedPriceCache.containsKey(vipProduct.productId)) {
            updateLocalizedPrices(Collections.singletonList(vipProduct), null);
        }
    }

    /**
     * Replaces the whole map and queries prices for every value, even ones already priced. With an
     * empty map, both billing queries short-circuit to empty results, and updateLocalizedPrices
     * logs "Unable to retrieve store items".
     */
    public void updateTargetedOfferProducts(Map<String, T> targetedOfferProducts) {
        targetedOfferCache = targetedOfferProducts;

        updateLocalizedPrices(new ArrayList<>(targetedOfferProducts.values()), null);
    }

    /**
     * Copies prices from the maps in list order. The first product without a cached price triggers
     * a single query for the whole list and stops the loop. That query's CacheCallback stores the
     * priced list under type and answers the callback. Example: for ids a (cached) and b (not), a
     * gets its price from the map, then b starts a query covering both.
     */
    private void applyLocalizedPrices(@Nullable Integer type, List<T> products, RemoteClient.Callback<List<T>> callback) {
        boolean needsToComplete = false;
        for (T product : products) {
            if (localizedPriceCache.containsKey(product.productId)) {
                product.localizedPrice = localizedPriceCache.get(product.productId);
                if (localizedPriceAmountCache.containsKey(product.productId)) {
                    product.localizedPriceAmount = localizedPriceAmountCache.get(product.productId);
                }
            } else {
                CacheCallback cacheCallback = new CacheCallback(type, callback);
                updateLocalizedPrices(products, cacheCallback);
                needsToComplete = true;
                break;
            }
        }

        // Reached only when every product was priced from the maps. The caller is answered at once
        // with this list, which is not stored in productCache here. If prices are stale, a
        // background query refreshes them and caches the result through a CacheCallback with no
        // inner callback.
        if (!needsToComplete) {
            if (cacheStale) {
                updateLocalizedPrices(products, new CacheCallback(type, null));
            }
            if (callback != null) {
                try {
                    callback.onSuccess(products);
                } catch (RemoteClient.FriendlyException exc) {
                    callback.onFailure(exc.makeFailure());
                }
            }
        }
    }

    /**
     * A product counts only if it is flagged as a subscription, has the SUBSCRIPTION type and has
     * subscriptionDisplayDetails. The loop stops at the first match.
     */
    private void checkForSubscriptionsV2Products(ImmutableList<T> products) {
        for (Product product : products) {
            boolean isSubscriptionV2 = product.productType == Product.ProductType.SUBSCRIPTION.type && product.subscriptionDisplayDetails != null;
            if (product.isSubscription && isSubscriptionV2 ) {
                hasSubscriptionV2Products = true;
                break;
            }
        }
    }

    /**
     * Runs the request immediately when connected; otherwise it reconnects and runs the request
     * after setup succeeds. If setup fails, the callback gets onFailure on the main thread; with a
     * null callback, the request is dropped without notice.
     */
    private void executeRequest(Runnable request, RemoteClient.Callback<?> callback) {
        if (isConnected) {
            request.run();
        } else {
            startServiceConnection(request, callback);
        }
    }

    /**
     * Compares the account identifier stored on the purchase at launch with the current user id as
     * a string: user 42 matches only "42". A purchase is rejected if either value is missing.
     */
    private boolean purchaseMatchesUser(Purchase purchase) {
        String accountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
        Integer userId = getUserId();
        return (userId != null && accountId != null) && userId.toString().equals(accountId);
    }

    /**
     * All ids are queried under one product type. An empty or null id list answers OK with an
     * empty result synchronously, without connecting, which lets updateLocalizedPrices chain its
     * two queries even when one group is empty. An empty list with a null listener does nothing.
     */
    private void queryProductDetailsAsync(@Nullable final List<String> productIds, final String type,
                                          RemoteClient.Callback<?> callback, final ProductDetailsResponseListener listener) {
        if (productIds == null || productIds.isEmpty()) {
            if (listener == null) {
                return;
            }

            listener.onProductDetailsResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), QueryProductDetailsResult.create(Collections.<ProductDetails>emptyList(), Collections.emptyList()));
            return;
        }

        executeRequest(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String id : productIds) {
                    productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, listener);
            }
        }, callback);
    }

    /**
     * Values are written with putLong, and any entry stored as an Integer is widened to Long;
     * other value types would fail the cast.
     */
    private Map<String, Long> readLocalizedPriceAmountCache() {
        SharedPreferences priceCache = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE, Context.MODE_PRIVATE);
        Map<String, Long> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : priceCache.getAll().entrySet()) {
            Long value = entry.getValue() instanceof Integer ? Long.valueOf(((Integer) entry.getValue()).longValue()) : (Long) entry.getValue();
            result.put(entry.getKey(), value);
        }

        return result;
    }

    /**
     * Each value is cast to String, matching what writePriceCache stores.
     */
    private Map<String, String> readPriceCache() {
        SharedPreferences priceCache = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : priceCache.getAll().entrySet()) {
            result.put(entry.getKey(), (String) entry.getValue());
        }

        return result;
    }

    /**
     * Prefers the one-time offer price. Otherwise it uses the first pricing phase of the first
     * subscription offer, in the order the library returns them, and gives "" when neither is
     * present.
     */
    private String getFormattedPrice(ProductDetails details) {
        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }

        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
        }

        return "";
    }

    /**
     * Gives -1 when there is no price; writeLocalizedPriceAmountCache divides that by 10,000,
     * which stores 0.
     */
    private long getPriceAmountMicros(ProductDetails details) {
        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        }

        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros();
        }

        return -1;
    }

    private String getPriceCurrencyCode(ProductDetails details) {
        if (details.getOneTimePurchaseOfferDetails() != null) {
            return details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }

        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
        }

        return "";
    }

    /**
     * Only the first element of the list is read. If it has no offer, the code becomes "", and
     * because empty counts as unset, a later query tries again.
     */
    private void setLocalizedCurrencyCode(List<ProductDetails> products) {
        if (localizedCurrencyCode != null && !localizedCurrencyCode.isEmpty()) {
            return;
        }

        for (ProductDetails product : products) {
            this.localizedCurrencyCode = getPriceCurrencyCode(product);
            break;
        }
    }

    /**
     * Splits products into in-app and subscription groups because one details query covers a
     * single product type. It queries in-app first and subscriptions only if that succeeds, then
     * merges both detail lists. The callback receives only products that got a price from this
     * query; the others keep their old values and are left out.
     */
    private void updateLocalizedPrices(List<T> products, final RemoteClient.Callback<List<T>> callback) {
        final List<T> finalizedProducts = products;

        final List<T> subs = new ArrayList<>();
        final List<T> iap = new ArrayList<>();

        for (T product : products) {
            if (product.isSubscription) {
                subs.add(product);
            } else {
                iap.add(product);
            }
        }

        com.google.common.base.Function<Product, String> extract = new com.google.common.base.Function<Product, String>() {
            @Override
            public String apply(Product input) {
                return input.productId;
            }
        };
        // Copied into ArrayLists because Lists.transform returns a lazy view backed by the source
        // list.
        final List<String> iapProductIds = new ArrayList<>(Lists.transform(iap, extract));
        final List<String> subProductIds = new ArrayList<>(Lists.transform(subs, extract));
        queryProductDetailsAsync(iapProductIds, BillingClient.ProductType.INAPP, callback, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull final QueryProductDetailsResult queryProductDetailsResultIAP) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetailsAsync(subProductIds, BillingClient.ProductType.SUBS, callback, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                final List<ProductDetails> allDetails = new ArrayList<>();
                                allDetails.addAll(queryProductDetailsResultIAP.getProductDetailsList());
                                allDetails.addAll(queryProductDetailsResult.getProductDetailsList());

                                // Moves cache writes, product updates and the callback onto the
                                // main thread, whatever thread the billing library answered on.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // An empty combined result is treated as a failure, even
                                        // when both queries returned OK.
                                        if (allDetails.isEmpty()) {
                                            DebugLog.wtf(new Exception("Unable to retrieve store items"));
                                            if (callback != null) {
                                                callback.onFailure(new RemoteClient.Failure("Unable to retrieve store items"));
                                            }

                                            return;
                                        }

                                        // The freshly returned maps are used here because the
                                        // fields still hold the values read at construction.
                                        Map<String, String> priceCache = writePriceCache(allDetails);
                                        Map<String, Long> localizedPriceAmountCache = writeLocalizedPriceAmountCache(allDetails);
                                        setLocalizedCurrencyCode(allDetails);

                                        List<T> updatedProducts = new ArrayList<>();
                                        for (T product : finalizedProducts) {
                                            String localizedPrice = priceCache.get(product.productId);
                                            if (localizedPrice != null) {
                                                product.localizedPrice = localizedPrice;
                                                if (localizedPriceAmountCache.containsKey(product.productId)) {
                                                    product.localizedPriceAmount = localizedPriceAmountCache.get(product.productId);
                                                }
                                                updatedProducts.add(product);
                                            }
                                        }

                                        if (callback != null) {
                                            try {
                                                callback.onSuccess(updatedProducts);
                                            } catch (RemoteClient.FriendlyException exc) {
                                                callback.onFailure(exc.makeFailure());
                                            }
                                        }
                                    }
                                });
                            } else {
                                // A failed subscription query is reported to the callback only;
                                // unlike an in-app failure, it is not logged.
                                if (callback != null) {
                                    callback.onFailure(new RemoteClient.Failure("Unable to retrieve subscription items." + billingResult.getDebugMessage()));
                                }
                            }
                        }
                    });
                } else {
                    String msg = String.format("Unable to retrieve IAP items. Error: %d; %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
                    DebugLog.wtf(new Exception(msg));

                    if (callback != null) {
                        callback.onFailure(new RemoteClient.Failure(msg));
                    }
                }
            }
        });
    }

    /**
     * Micros divided by 10,000 gives hundredths of the currency unit: 4,990,000 micros is stored
     * as 499. apply() writes the file asynchronously, while the returned map is ready at once.
     */
    private Map<String, Long> writeLocalizedPriceAmountCache(List<ProductDetails> products) {
        Map<String, Long> results = new HashMap<>();
        SharedPreferences priceCache = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_LOCALIZED_PRICE_AMOUNT_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = priceCache.edit();
        for (ProductDetails product : products) {
            String productId = product.getProductId();
            long value = getPriceAmountMicros(product) / 10_000;
            editor.putLong(productId, value);
            results.put(productId, value);
        }
        editor.apply();

        cacheStale = false;

        return results;
    }

    /**
     * Null entries are skipped. Products with no offer are stored with an empty price string.
     */
    private Map<String, String> writePriceCache(List<ProductDetails> products) {
        Map<String, String> results = new HashMap<>();
        SharedPreferences priceCache = ATAApplication.sharedApplication.getSharedPreferences(GOOGLE_PRICE_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = priceCache.edit();
        for (ProductDetails product : products) {
            if (product == null) {
                continue;
            }

            String productId = product.getProductId();
            String localizedPrice = getFormattedPrice(product);
            editor.putString(productId, localizedPrice);
            results.put(productId, localizedPrice);
        }
        editor.apply();

        cacheStale = false;

        return results;
    }

    /**
     * Checks run in this order: a user is present, no purchase is already pending, then
     * subscription support. The callback is then stored as the pending one, and only a single
     * product's details are fetched before the flow is launched.
     */
    private void purchaseProduct(String productId, Activity activity, RemoteClient.Callback<JSONObject> callback,
                                 boolean isSubscription, BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams) {
        if (getUserId() == null) {
            callback.onFailure(new RemoteClient.Failure("Unable to connect to Google at this time. Please try again later."));
            return;
        }

        // Only one purchase may wait on onPurchasesUpdated at a time.
        if (purchaseCallback != null) {
            callback.onFailure(new RemoteClient.Failure("Already waiting on a purchase"));
            return;
        }

        purchaseCallback = callback;

        String type = BillingClient.ProductType.INAPP;
        if (isSubscription) {
            if (!isSubscriptionSupported) {
                callback.onFailure(new RemoteClient.Failure("Subscription not supported. Please upgrade Android."));
                return;
            } else {
                type = BillingClient.ProductType.SUBS;
            }
        }

        queryProductDetailsAsync(Collections.singletonList(productId), type, callback, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                // The launch proceeds only if the query returned exactly one details entry for the
                // single requested id.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList.size() == 1) {
                    ProductDetails details = productDetailsList.get(0);
                    BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                    // Subscriptions are launched with the offer token of the first offer returned;
                    // in-app products need no token.
                    if (isSubscription && details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                        productDetailsParamsBuilder.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(productDetailsParamsBuilder.build()));

                    // The user id is read again because it may have changed while the details
                    // query was running.
                    Integer userId = getUserId();
                    if (userId == null) {
                        callback.onFailure(new RemoteClient.Failure("Error launching billing, please try again."));
                        return;
                    }
                    // This is the account identifier that purchaseMatchesUser later compares
                    // against the current user.
                    flowParams.setObfuscatedAccountId(userId.toString());

                    if (isSubscription && subscriptionUpdateParams != null) {
                        flowParams.setSubscriptionUpdateParams(subscriptionUpdateParams);
                    }

                    BillingFlowParams params = flowParams.build();
                    BillingResult result = billingClient.launchBillingFlow(activity, params);
                    // If the launch fails, the pending slot is freed so another purchase can
                    // start. If it succeeds, the callback waits for onPurchasesUpdated.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.onFailure(new RemoteClient.Failure("Error launching billing. " + result.getDebugMessage()));
                        purchaseCallback = null;
                    }
                } else {
                    callback.onFailure(new RemoteClient.Failure("Error getting product details. " + billingResult.getDebugMessage()));
                    purchaseCallback = null;
                }
            }
        });
    }

    /**
     * After connecting, it queries owned in-app purchases and, when supported, subscriptions, then
     * feeds each successful list into onPurchasesUpdated. This confirms and finalizes purchases
     * left unhandled from earlier sessions.
     */
    public void startServiceConnection() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The list is passed on with a newly built OK result, so
                            // onPurchasesUpdated processes it like a fresh purchase update.
                            onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
                        }
                    }
                });

                if (isSubscriptionSupported) {
                    params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                    billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), list);
                                    }
                                }
                            });
                }
            }
        }, null);
    }

    /**
     * A disconnect only clears the flag; reconnection happens later, when executeRequest next
     * runs. Subscription support is checked once, on the first successful setup. A setup failure
     * is reported on the main thread: directly if already there, otherwise posted.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final RemoteClient.Callback<?> callback) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                isConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isConnected = true;
                    if (isSubscriptionSupported == null) {
                        isSubscriptionSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                    }
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    if (callback != null) {
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            callback.onFailure(new RemoteClient.Failure("Unable to connect to Google Play Store"));
                            return;
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new RemoteClient.Failure("Unable to connect to Google Play Store"));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Takes and clears the pending callback first, so any outcome frees the slot for a new
     * purchase. For an OK result, each purchased, unacknowledged purchase belonging to this user
     * is confirmed with the server, and the same callback is chained to every such purchase. A
     * cancellation is reported as success with null, and any other code as a failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        final RemoteClient.Callback<JSONObject> purchaseCallback = this.purchaseCallback;
        this.purchaseCallback = null;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledged purchases have already been finalized, so they are skipped;
                    // re-delivered owned purchases therefore do not call the server again.
                    if (purchase.isAcknowledged()) {
                        continue;
                    }

                    if (!purchaseMatchesUser(purchase)) {
                        continue;
                    }

                    confirmPurchase(purchase.getOriginalJson(), purchase.getSignature(),
                            new ChainCallback<JSONObject>(purchaseCallback) {
                                @Override
                                public JSONObject chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                                    // Runs after the server confirms the purchase. The product
                                    // cache is cleared so the next getProducts reloads from the
                                    // server.
                                    productCache.clear();
                                    List<String> products = new ArrayList<>(purchase.getProducts());
                                    // The choice rests on the first product id: without
                                    // "subscription" in it, the purchase is consumed so it can be
                                    // bought again; with it, the purchase is only acknowledged.
                                    // For example, "gems_100" is consumed and
                                    // "vip_subscription_monthly" is acknowledged.
                                    if (products.isEmpty() || !products.get(0).contains("subscription")) {
                                        executeRequest(new Runnable() {
                                            @Override
                                            public void run() {
                                                billingClient.consumeAsync(ConsumeParams
                                                        .newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build(), new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) { }
                                                });
                                            }
                                        }, null);
                                    } else {
                                        executeRequest(new Runnable() {
                                            @Override
                                            public void run() {
                                                billingClient.acknowledgePurchase(AcknowledgePurchaseParams
                                                        .newBuilder()
                                                        .setPurchaseToken(purchase.getPurchaseToken())
                                                        .build(), new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) { }
                                                });
                                            }
                                        }, null);
                                    }

                                    return response;
                                }
                            });
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A cancelled purchase is reported as success with a null body, not as a failure.
            if (purchaseCallback != null) {
                try {
                    purchaseCallback.onSuccess(null);
                } catch (RemoteClient.FriendlyException exc) {
                    purchaseCallback.onFailure(exc.makeFailure());
                }
            }
        } else {
            if (purchaseCallback != null) {
                purchaseCallback.onFailure(new RemoteClient.Failure("Unable to complete purchase. " + billingResult.getDebugMessage()));
            }
        }
    }

    /**
     * Ends the billing connection that was started in the constructor.
     */
    public void stopBillingService() {
        billingClient.endConnection();
    }

    /**
     * Stores a successful list in productCache under its type, then forwards it. Failures are
     * forwarded and nothing is cached. With a null inner callback, it only caches. From
     * updateLocalizedPrices, the stored list contains only the products that received a price.
     */
    public class CacheCallback implements RemoteClient.Callback<List<T>> {

        private final RemoteClient.Callback<List<T>> callback;

        private final Integer type;

        public CacheCallback(Integer type, RemoteClient.Callback<List<T>> callback) {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            if (callback != null) {
                callback.onFailure(failure);
            }
        }

        @Override
        public void onSuccess(List<T> products) throws RemoteClient.FriendlyException {
            productCache.put(type, products);

            if (callback != null) {
                callback.onSuccess(products);
            }
        }
    }
}
