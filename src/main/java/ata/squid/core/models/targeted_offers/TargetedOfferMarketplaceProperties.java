/*
 * Places a targeted offer in the marketplace by section type, with an optional image override for
 * its tile.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

/**
 * Where a marketplace offer goes: the marketplace section type it is listed under, and an
 * optional tile image that replaces the item image.
 */
public class TargetedOfferMarketplaceProperties extends Model {
    public String sectionType;
    public String tileIconOverride;
}
