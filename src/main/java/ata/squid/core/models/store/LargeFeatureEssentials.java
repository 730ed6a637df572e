/*
 * Plain model whose endDate is a nullable Long, unlike MarketplaceFeature's primitive endDate.
 */
package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * The essentials banner of the marketplace carousel, filled from the "essentials" marketplace
 * feature; a null endDate means the banner has no time limit.
 */
public class LargeFeatureEssentials extends Model {
    public String posterName;
    public String titleOverride;
    public Long endDate;
}
