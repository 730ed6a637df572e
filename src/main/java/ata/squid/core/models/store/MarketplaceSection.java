/*
 * Plain data for one marketplace section, with two small enums for section kinds and sort orders.
 * The fields are public and have no logic of their own, so the only behaviour is in the enums.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * A section of the marketplace from the tech tree: the feature type it lists, its header, how its
 * tiles are sorted and shown, and when it is active (server seconds, 0 meaning unbounded).
 */
public class MarketplaceSection extends Model {
    public int id;
    public String type;
    public String header;
    public String sortType;
    public int sectionDisplayType;
    public int sortRank;
    public boolean active;
    public long startDate;
    public long endDate;
    public boolean expirationCheck;
    public boolean questRestrictions;

    /**
     * Each kind carries a fixed int code: ITEM is 0 and AVATAR is 1.
     */
    public enum SectionType {
        ITEM(0),
        AVATAR(1);

        public final int value;

        SectionType(int value) {
            this.value = value;
        }
    }

    public enum SortType {
        FEATURE,
        REGULAR,
        SPEEDUP;

        public String getName() {
            // Gives the constant's name in lower case, for example SPEEDUP becomes "speedup".
            return name().toLowerCase();
        }
    }
}
