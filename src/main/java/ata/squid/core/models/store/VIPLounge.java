package ata.squid.core.models.store;

import ata.core.meta.Model;

/**
 * The VIP lounge banner of the marketplace carousel; it carries no data.
 */
public class VIPLounge extends Model {
}
