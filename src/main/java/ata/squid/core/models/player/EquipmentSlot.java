/*
 * Model with a location, a world and a lastChecked value that may be absent from the JSON.
 */
package ata.squid.core.models.player;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class EquipmentSlot extends Model {
	public int location;
	public int world;
	@JsonModel.Optional public long lastChecked;
}
