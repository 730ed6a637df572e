/*
 * Holds a typed list of ranked players and an optional rank for the user.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class UserLeaderBoard extends Model {
	public int type;
	public ImmutableList<LeaderboardPlayer> leaderboardUsers;

	@JsonModel.Optional public int userRank;
}
