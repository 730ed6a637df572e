/*
 * Immutable entry of the lists built by TargetedOfferUtils.convertItemsAndPointsToViewItems; those
 * lists give points entries a null bundleItem and item entries a quantity of zero.
 */
package ata.squid.pimd.targeted_offers;

import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;

/**
 * One entry shown for an offer: points when pointsQuantity is positive, else the bundle item.
 */
public class TargetedOfferViewItem {
    public final TargetedOfferBundleItem bundleItem;
    public final long pointsQuantity;

    public TargetedOfferViewItem(TargetedOfferBundleItem bundleItem, long pointsQuantity) {
        this.bundleItem = bundleItem;
        this.pointsQuantity = pointsQuantity;
    }
}
