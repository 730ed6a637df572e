/*
 * Names the three entitlement kinds shown on a subscription card, each with a lowercase string
 * value.
 */
package ata.squid.pimd.store.subscriptions;

public enum EntitlementType {
    DAILY("daily"),
    WEEKLY("weekly"),
    BONUS("bonus");

    /**
     * Used to build the card row view ids in SubscriptionsTabActivity, such as
     * "subscription_card_details_item_" plus this value.
     */
    public String value;

    EntitlementType(String value) {
        this.value = value;
    }
}
