/*
 * Holds a typed list of ranked guilds, with optional rank and value figures for a guild and its
 * group.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class GuildLeaderBoard extends Model {
	public Integer type;
	public ImmutableList<LeaderboardGuild> leaderboardGuilds;

	@JsonModel.Optional public Integer groupValue;
	@JsonModel.Optional public Integer guildRank;
	@JsonModel.Optional public Integer groupRank;
	/**
	 * Primitive, so unlike the boxed optional fields above it is 0 rather than null unless set.
	 */
	@JsonModel.Optional public long guildValue;
}
