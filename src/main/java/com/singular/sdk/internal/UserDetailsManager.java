package com.singular.sdk.internal;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.UserDetails;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds optional user identifiers (email / phone) provided by the host app and turns them
 * into the set of hashed variants that get attached to requests as the "user details" object.
 *
 * <p>The host app may supply raw email/phone (SDK hashes them), or already-hashed values
 * (SHA-256 hex, passed through untouched).
 *
 * <p>The raw input values are only kept in memory for the lifetime of the call to {@link
 * #applyFromSingularConfig(SingularConfig)}
 */
public final class UserDetailsManager {

    public static final SingularLog logger = new SingularLog("UserDetailsManager");

    private static final String KEY_PAYLOAD = "user_details_payload";
    private static final String KEY_PII_M = "pii_m";

    public static volatile UserDetailsManager instance;

    /**
     * In-memory copy of the persisted payload JSON. Loaded lazily on the first request read;
     * {@code null} when nothing is stored (or the store was unavailable / invalid).
     */
    @Nullable public String cachedPayloadJson;

    public boolean cacheLoaded;

    // ----------------------- Construction -----------------------

    @NonNull
    public static UserDetailsManager getInstance() {
        // Double-checked locking; it relies on instance being volatile so other threads see a
        // fully built object.
        if (instance == null) {
            synchronized (UserDetailsManager.class) {
                if (instance == null) {
                    instance = new UserDetailsManager();
                }
            }
        }
        return instance;
    }

    public static SingularDataStore getDataStore() {
        SingularInstance singularInstance = SingularInstance.instance;
        Application app =
                singularInstance != null ? singularInstance.context : null;
        return app != null
                ? SingularDataStore.get(app, "singular-pref-session")
                : null;
    }

    /**
     * Normalizes and hashes any user details provided on the {@link SingularConfig}, then persists
     * the resulting payload to the SDK's internal {@link SingularDataStore}. A {@code null} config
     * or a config without user details is a no-op. Raw email/phone input is hashed before it is
     * stored — it is never persisted in plaintext.
     *
     * @param singularConfig The SingularConfig carrying the user details to apply (may be
     *     {@code null}).
     */
    public final void applyFromSingularConfig(@Nullable SingularConfig singularConfig) {

        if (singularConfig == null) {
            logger.debug("applyFromSingularConfig: SingularConfig is null, nothing to apply");
            return;
        }

        UserDetails singularConfigUserDetails = singularConfig.userDetails;

        if (singularConfigUserDetails == null) {
            logger.debug("applyFromSingularConfig: no user details set on SingularConfig, nothing to apply");
            return;
        }

        LinkedHashMap<String, String> payload = new LinkedHashMap<>();

        // hash any raw email/phone fields set on singularConfig
        String email = singularConfigUserDetails.email;

        String normalizedEmail = null;
        if (!Utils.isEmptyOrNull(email)) {
            normalizedEmail = UserDetailsUtils.validateEmail(email);
        }

        String phone = singularConfigUserDetails.phone;
        String normalizedPhone = null;

        if (!Utils.isEmptyOrNull(phone)) {
            normalizedPhone = UserDetailsUtils.validatePhone(phone);
        }

        Map<String, String> hashed = UserDetailsUtils.normalizeAndHash(
                normalizedEmail,
                normalizedPhone
        );

        for (Map.Entry<String, String> entry : hashed.entrySet()) {
            String sha256Hex = UserDetailsUtils.sha256Hex(entry.getValue());
            if (!Utils.isEmptyOrNull(sha256Hex)) {
                payload.put(entry.getKey(), sha256Hex);
            }
        }

        // Assumes the map of pre-hashed values is non-null; a null map would throw here, outside
        // the try block below.
        Map<String, String> hashes = singularConfigUserDetails.preHashedValues;

        boolean manualAdded = false;
        // Pre-hashed values go in after the SDK-computed hashes, so a valid host hash replaces the
        // computed one under the same key.
        manualAdded |= addManualHash(payload, "em_s256_std", hashes.get("em_s256_std"));
        manualAdded |= addManualHash(payload, "em_s256_nd", hashes.get("em_s256_nd"));
        manualAdded |= addManualHash(payload, "ph_s256_e1", hashes.get("ph_s256_e1"));
        manualAdded |= addManualHash(payload, "ph_s256_d", hashes.get("ph_s256_d"));

        // With at least one accepted pre-hashed value the mode is 1, otherwise 2; the mode is
        // written as pii_m next to the hashes.
        int piiMode = manualAdded ? 1 : 2;

        synchronized (UserDetailsManager.this) {
            try {
                SingularDataStore ds = getDataStore();
                // Without an application context nothing is written and the existing stored
                // payload stays as it is.
                if (ds == null) {
                    logger.error("user details not stored; SDK context unavailable.");
                    return;
                }
                // An empty payload removes any earlier stored payload instead of leaving it, so a
                // config with only invalid details clears the old ones.
                if (payload.isEmpty()) {
                    clearUserDetailsPayload();
                    logger.debug("No valid user details to store; cleared existing user details payload.");
                    return;
                }

                JSONObject root = new JSONObject();
                for (Map.Entry<String, String> entry : payload.entrySet()) {
                    root.put(entry.getKey(), entry.getValue());
                }

                root.put(KEY_PII_M, piiMode - 1);

                String json = root.toString();
                ds.putString(KEY_PAYLOAD, json);

                // The cache is updated only after the write succeeds, so memory and storage stay
                // matched; a failed write leaves the old cache.
                cachedPayloadJson = json;
                cacheLoaded = true;
            } catch (Throwable t) {
                logger.error("Failed to persist user details payload", t);
            }
        }
    }

    /**
     * Validates a pre-hashed value supplied by the host app (must be a 64-character hex SHA-256)
     * and, if valid, adds it to {@code out} under the given parameter key. The value is passed
     * through as-is (lowercased) with <b>no</b> normalization or hashing.
     *
     * @param out        The map to add the accepted value to.
     * @param paramKey   The metadata parameter key to store the value under.
     * @param preHashed  The host-supplied pre-hashed value (may be {@code null}/empty).
     * @return {@code true} if the value was valid and added, {@code false} otherwise.
     */
    public static boolean addManualHash(
            @NonNull LinkedHashMap<String, String> out,
            @NonNull String paramKey,
            @Nullable String preHashed) {

        // Empty input counts as not supplied and logs nothing, unlike an invalid value.
        if (Utils.isEmptyOrNull(preHashed)) {
            return false;
        }
        if (UserDetailsUtils.validatePreHashed(preHashed)) {
            // Stored trimmed and lowercased so it matches the lowercase hex made by sha256Hex.
            out.put(paramKey, preHashed.trim().toLowerCase(Locale.ROOT));
            return true;
        }
        logger.debug("setUserDetails: rejected pre-hashed value for '" + paramKey + "'");
        return false;
    }

    /**
     * Removes the stored user details payload from the SDK's internal {@link SingularDataStore}
     * and clears the in-memory cache, so no further user details are sent with subsequent requests.
     */
    public final synchronized void clearUserDetailsPayload() {
        try {
            SingularDataStore ds = getDataStore();
            if (ds != null) {
                ds.remove(KEY_PAYLOAD);
            }
            cachedPayloadJson = null;
            cacheLoaded = true;
        } catch (Throwable t) {
            logger.error("clearUserDetailsPayload failed", t);
        }
    }

    // Read side (request building)

    /**
     * Returns the user details object to attach to an outgoing request, or {@code null} when
     * {@code limitDataSharing} is on or no payload is stored. The stored JSON is returned as-is
     * (already a flat object with the expected keys plus optional {@code pii_m}).
     */
    @Nullable
    public final synchronized JSONObject getUserDetailsPayloadForRequest() {
        try {
            // Honor the app-wide data-sharing kill switch before anything else.
            SingularInstance singularInstance = SingularInstance.instance;
            // The limit-data-sharing check runs before the cache, so a stored payload is held back
            // without being deleted.
            if (Boolean.TRUE.equals(
                    singularInstance == null ? null : singularInstance.getLimitDataSharing())) {
                return null;
            }

            // cacheLoaded is set by every write, clear and load, so storage is read at most once
            // until the next of those calls.
            if (!cacheLoaded) {
                loadPayloadIntoCache();
            }

            if (Utils.isEmptyOrNull(cachedPayloadJson)) {
                return null;
            }

            // Parsing gives a new object on each call, so callers may change it without touching
            // the cache.
            return new JSONObject(cachedPayloadJson);
        } catch (Throwable t) {
            logger.error("Failed to read user details payload for request", t);
            return null;
        }
    }

    /** Loads the stored payload into the in-memory cache. */
    public final synchronized void loadPayloadIntoCache() {
        // The cache is reset and marked loaded first, so every early return below leaves an empty
        // cache rather than stale data.
        cachedPayloadJson = null;
        cacheLoaded = true;

        SingularDataStore ds = getDataStore();
        if (ds == null) {
            return;
        }

        String stored = ds.getString(KEY_PAYLOAD, null);
        if (Utils.isEmptyOrNull(stored)) {
            return;
        }

        try {
            // Only treat the blob as valid if it parses to a JSON object.
            JSONObject parsed = new JSONObject(stored);

            // Ignore a blob that parses but carries no identifier keys besides pii_m.
            boolean hasAnyParam = false;
            for (Iterator<String> iterator = parsed.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                if (!KEY_PII_M.equals(key)) {
                    hasAnyParam = true;
                    break;
                }
            }
            // A blob holding only pii_m is left in storage but not cached, so no request carries
            // it.
            if (!hasAnyParam) {
                return;
            }
            cachedPayloadJson = stored;
        } catch (Throwable t) {
            logger.error("user details payload could not be parsed; clearing stale blob.", t);
            // Only a blob that fails to parse is removed; an empty store or one with only pii_m is
            // kept.
            ds.remove(KEY_PAYLOAD);
        }
    }
}
