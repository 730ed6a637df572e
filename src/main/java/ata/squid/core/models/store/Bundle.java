/*
 * Data model of a store bundle. pointsCost is an Integer, so it may be absent. content lists each
 * granted item id with its count.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

import java.util.List;

/**
 * A pro pack sold for points (Extra Credits): its name, description, cost and the items it grants.
 */
public class Bundle extends Model {
    public int id;
    public String name;
    public String description;
    public Integer pointsCost;
    public List<BundleItem> content;

    /**
     * count of the item with id itemId granted by the bundle.
     */
    public static class BundleItem extends Model {
        public int itemId;
        public int count;
    }
}
