package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * The subscription banner of the marketplace carousel; it carries no data.
 */
public class MarketplaceSubscription extends Model {
}
