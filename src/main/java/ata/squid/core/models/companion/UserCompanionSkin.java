package ata.squid.core.models.companion;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * A skin unlocked by the player
 */
public class UserCompanionSkin extends Model implements Serializable {
	public int skinId;
	/**
	 * Only identifiers are stored; skin details come from CompanionSkin.
	 */
	public int companionTypeId;
	
}
