/*
 * Maps the server's platform string to a constant by comparing keys.
 */
package ata.squid.core.models.store.subscriptions;

/**
 * The store a subscription was bought on; any store other than Google Play is UNKNOWN here.
 */
public enum Platform {
    UNKNOWN(null),
    GOOGLE("google");

    private final String key;

    Platform(String key) {
        this.key = key;
    }

    public static Platform fromString(String key) {
        for (Platform platform : values()) {
            // UNKNOWN's null key is skipped, and equalsIgnoreCase(null) is false. So "Google"
            // gives GOOGLE, while null or any other string falls through to UNKNOWN.
            if (platform.key != null && platform.key.equalsIgnoreCase(key)) {
                return platform;
            }
        }
        return UNKNOWN;
    }
}
