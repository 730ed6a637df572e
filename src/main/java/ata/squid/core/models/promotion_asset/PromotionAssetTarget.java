/*
 * Pairs each promotion target constant with its string key, which getTarget returns.
 */
package ata.squid.core.models.promotion_asset;

public enum PromotionAssetTarget {
    STORE_EC_DN_TAB("store_ec_dn_tab");

    private final String target;
    private PromotionAssetTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return target;
    }
}
