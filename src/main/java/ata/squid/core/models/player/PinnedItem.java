/*
 * Records, for userId, whether the pin on counterUnitId is active.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

public class PinnedItem extends Model {

    public boolean active;
    public int counterUnitId;
    public int userId;
}
