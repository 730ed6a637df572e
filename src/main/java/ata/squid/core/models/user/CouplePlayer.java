/*
 * A player extended with optional couple status, guild id, name and avatar, and a status message.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.squid.core.models.player.Player;

public class CouplePlayer extends Player{
	@JsonModel.Optional	
	public boolean isCouple;
	@JsonModel.Optional	
	public int guildId;
	@JsonModel.Optional	
	public int guildAvatarId;
	@JsonModel.Optional	
	public String guildName;
	@JsonModel.Optional	
	public String statusMessage;
}
