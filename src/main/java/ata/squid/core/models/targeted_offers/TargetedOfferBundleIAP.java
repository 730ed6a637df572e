/*
 * Holds a store-sold bundle, identified by its product id.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

/**
 * A store (IAP) bundle of a targeted offer: the store product that sells it, and an optional
 * ribbon tag. Bundles sort by id.
 */
public class TargetedOfferBundleIAP extends Model implements Comparable<TargetedOfferBundleIAP> {
    public int id;
    public String productId;
    public String tag;

    @Override
    public int compareTo(TargetedOfferBundleIAP another) {
        // Sorts by ascending id, the same way as regular bundles.
        return Integer.compare(id, another.id);
    }
}
