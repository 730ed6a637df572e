/*
 * Plain models of a marketplace feature. type holds a Type's lower-case name. Tabbed features
 * carry their tabs in data, each tab listing item entries with optional text overrides.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

import java.util.List;

/**
 * An entry the server features in the marketplace: an item or product listed under the section of
 * its type, the essentials banner, or a tabbed feature whose tabs list items (data). endDate is in
 * server seconds, 0 meaning no end.
 */
public class MarketplaceFeature extends Model {
    public String type;
    public int itemId;
    public String productId;
    public int sortRank;
    public long endDate;
    public boolean essential;
    public boolean recommended;
    public String titleOverride;
    public String posterImageId;
    public String chatBoxText;
    public String innerImage;
    public List<MarketplaceTabbedFeatureTab> data;

    /**
     * Feature and section types, named on the server in lower case (as "vip_lounge").
     */
    public enum Type {
        ITEM,
        ITEM_ESSENTIAL,
        ITEM_RECOMMENDED,
        ESSENTIALS,
        LARGE_FEATURE_ITEM,
        SIDE_BY_SIDE,
        AVATAR,
        PET_OUTFIT,
        TABBED_FEATURE;

        /**
         * TABBED_FEATURE gives "tabbed_feature"; toLowerCase() here uses the default locale.
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * One tab of a tabbed feature: its label and the item entries shown under it.
     */
    public static class MarketplaceTabbedFeatureTab extends Model {
        public String tabName;
        public List<MarketplaceTabbedFeatureTabSubentry> tabEntries;
    }

    /**
     * An item (triggerId) listed on a tab; the overrides replace its name and description unless
     * they are absent or "(null)".
     */
    public static class MarketplaceTabbedFeatureTabSubentry extends Model {
        public int triggerId;
        public String nameOverride;
        public String descriptionOverride;
    }
}
