/*
 * Serializable requirement entry whose index links it to the amounts in
 * CompanionLevelTrack.requirementAmounts.
 */
package ata.squid.core.models.companion;

import ata.core.meta.Model;

import java.io.Serializable;

public class CompanionRequirementTrack extends Model implements Serializable {
	public int trackId;
	public int index;
	public int requirementType;
	public int unit_id;
	public boolean consume;
	public int version;
	public enum RequirementType {
		ITEM;
	}

}
