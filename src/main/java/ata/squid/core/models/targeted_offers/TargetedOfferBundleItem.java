/*
 * Holds one bundle entry. itemType is an int code decoded by ItemType.fromInt, and priority sets
 * the display order.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

import java.util.Collections;
import java.util.List;

/**
 * One entry of a bundle: count of the item, points, pet or pet skin with id itemId. Entries sort
 * by descending priority, so the highest priority is shown first.
 */
public class TargetedOfferBundleItem extends Model implements Comparable<TargetedOfferBundleItem> {
    public int itemId;
    public int count;
    public int priority;
    public int itemType;

    public enum ItemType {
        ITEM(1),
        POINTS(2),
        PET(3),
        PET_SKIN(4);

        public final int value;

        ItemType(int value) {
            this.value = value;
        }

        /**
         * The type with the given value, or null when none has it.
         */
        public static ItemType fromInt(int value) {
            for (ItemType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The no-argument constructor lets the model loader build an empty entry and fill it from
     * JSON.
     */
    public TargetedOfferBundleItem() {}

    public TargetedOfferBundleItem(int itemId, int count, int priority, int itemType) {
        this.itemId = itemId;
        this.count = count;
        this.priority = priority;
        this.itemType = itemType;
    }

    /**
     * Sorts the list in place, highest priority first.
     */
    public static void sortByItemPriority(List<TargetedOfferBundleItem> items) {
        // Collections.sort is stable, so entries with equal priority keep their relative order.
        Collections.sort(items);
    }

    @Override
    public int compareTo(TargetedOfferBundleItem another) {
        // The arguments are swapped to get descending order. For priorities 5 and 2, the call is
        // compare(2, 5), which is negative, so 5 sorts first.
        return Integer.compare(another.priority, priority);
    }
}
