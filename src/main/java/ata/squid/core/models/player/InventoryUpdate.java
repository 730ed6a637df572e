/*
 * Carries the changed player items from an inventory update payload.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class InventoryUpdate extends Model {

    public ImmutableList<PlayerItem> userItemUpdates;

}
