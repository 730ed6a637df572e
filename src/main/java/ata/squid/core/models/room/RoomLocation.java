/*
 * A numbered location in a room, with a cost amount, cost item, active flag and equipment config
 * id.
 */
package ata.squid.core.models.room;

import ata.core.meta.Model;

import java.io.Serializable;

public class RoomLocation extends Model implements Serializable {
    public int location;
    public int roomNumber;
    public int costAmount;
    public int costItemId;
    public boolean active;
    public int equipmentLocationConfigId;

}
