/*
 * Maps the server's tier string to a constant by an exact key match.
 */
package ata.squid.core.models.store.subscriptions;

/**
 * Subscription tiers; key is the tier's name on the server and the suffix of its themed
 * resources (subscription_card_bg_gold, ...).
 */
public enum Tier {
    GOLD("gold"),
    SILVER("silver"),
    BRONZE("bronze");

    public final String key;

    Tier(String key) {
        this.key = key;
    }

    /**
     * The tier with the given key, or null when none has it.
     */
    public static Tier fromString(String key) {
        for (Tier tier : values()) {
            // The match is case sensitive, so "Gold" and null both give null.
            if (tier.key.equals(key)) {
                return tier;
            }
        }
        return null;
    }
}
