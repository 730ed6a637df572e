/*
 * Serializable companion definition with no behaviour. UserCompanion.canFeed uses levelTrackId and
 * requirementTrackId to fetch level and requirement tracks from the tech tree.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;

public class Companion extends Model implements Serializable {
	public int companionId;
	public int companionTypeId;
	public String pet;
	public String sex;
	public String group;
	public String rarity;
	public int default_skin_id;
	@JsonModel.Optional
	public List<Integer> availableSkinIds;
	public String name;
	public String description;
	public String family;
	public int version;
	public int levelTrackId;
	public String backgroundAssetName;
	@JsonModel.Optional
	public int requirementTrackId;
	public int maxEquipmentPositions;
	@JsonModel.Optional
	public int rewardTrackId;
}
