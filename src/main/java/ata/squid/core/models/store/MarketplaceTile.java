/*
 * A marketplace tile always holds an item and a sort rank, plus exactly one of a store product id
 * or a targeted offer; the other one stays null. Which one is set depends on the constructor used.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;

/**
 * A tile of a marketplace section: an item, a store product (productId) or a targeted offer
 * (offerInstance), with the rank it is sorted by.
 */
public class MarketplaceTile extends Model {
    public Item item;
    public String productId;
    public TargetedOfferInstance offerInstance;
    public int sortRank;

    /**
     * For a store product: offerInstance stays null.
     */
    public MarketplaceTile(Item item, String productId, int sortRank) {
        this.item = item;
        this.productId = productId;
        this.sortRank = sortRank;
    }

    /**
     * For a targeted offer: productId stays null.
     */
    public MarketplaceTile(Item item, TargetedOfferInstance offerInstance, int sortRank) {
        this.item = item;
        this.offerInstance = offerInstance;
        this.sortRank = sortRank;
    }
}
