/*
 * Groups one tier's card resource ids: background and title drawables, item text colours, and an
 * icon per entitlement type in a map created empty.
 */
package ata.squid.pimd.store.subscriptions;

import java.util.HashMap;

public class SubscriptionCardAssets {
    public int cardBackground;
    public int cardTitle;
    /**
     * Keyed by entitlement type; the constructor's empty map lets callers put icons straight in
     * without a null check.
     */
    public HashMap<EntitlementType, Integer> entitlementIcons;
    public int cardItemAmountColor;
    public int cardItemAmountStrokeColor;
    public int cardItemDescriptionColor;

    public SubscriptionCardAssets() {
        this.entitlementIcons = new HashMap<>();
    }
}
