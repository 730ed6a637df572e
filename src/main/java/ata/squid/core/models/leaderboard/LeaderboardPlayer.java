/*
 * A player row on a leaderboard: the player plus a rank and an optional value.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.squid.core.models.player.Player;

public class LeaderboardPlayer extends Player {
	@JsonModel.Optional public long value;
	public int rank;
}
