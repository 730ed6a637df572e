/*
 * A room's number, name and display priority, plus the list of its locked location numbers.
 */
package ata.squid.core.models.room;

import ata.core.meta.Model;

import java.util.List;

public class RoomView extends Model{

    public int roomNumber;
    public String roomName;
    public int displayPriority;

    public List<Integer> lockedLocations;
}
