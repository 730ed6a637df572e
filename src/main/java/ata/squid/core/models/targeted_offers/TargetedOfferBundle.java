/*
 * Holds a regular offer bundle, its entries and its price. priceType is stored as an int and
 * decoded by PriceType.valueOf.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

import java.util.List;

/**
 * A regular (non-store) bundle of a targeted offer: the items it grants, and a price in cash,
 * points or an item (priceItemId). Bundles sort by id.
 */
public class TargetedOfferBundle extends Model implements Comparable<TargetedOfferBundle> {
    public int id;
    public int price;
    public int priceType;
    /**
     * Nullable, so JSON with no item price can leave it null.
     */
    public Integer priceItemId;
    public String tag;
    public List<TargetedOfferBundleItem> offerBundleItems;

    public enum PriceType {
        CASH(1),
        POINTS(2),
        ITEM(3);

        public final int value;

        PriceType(int value) {
            this.value = value;
        }

        /**
         * The type with the given value, or null when none has it.
         */
        public static PriceType valueOf(int value) {
            for (PriceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    @Override
    public int compareTo(TargetedOfferBundle another) {
        // Integer.compare avoids the overflow that subtracting ids could cause. Bundles with ids 7
        // and 3 sort as 3, then 7.
        return Integer.compare(id, another.id);
    }
}
