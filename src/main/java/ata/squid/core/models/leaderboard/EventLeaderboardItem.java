/*
 * One ranked row of an event leaderboard, which may carry a player, a guild or neither, plus
 * optional display text and a cell style.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.Guild;
import ata.squid.core.models.player.Player;

public class EventLeaderboardItem extends Model {
	public static enum CellType {
		NORMAL, FANCY, FANCY_GUILD;
		/**
		 * Maps by ordinal position, so 0 is NORMAL, 1 FANCY and 2 FANCY_GUILD; any other value
		 * throws ArrayIndexOutOfBoundsException.
		 */
		public static CellType fromInt(int typeInt) { return CellType.values()[typeInt]; }
	}

	public Integer rank;

	@JsonModel.Optional public Player user;
	@JsonModel.Optional public Guild guild;

	/** Optional cell type */
	@JsonModel.Optional public Integer cellType;
	/** Optional description */
	@JsonModel.Optional public String description;
	/** Optional title */
	@JsonModel.Optional public String title;
}
