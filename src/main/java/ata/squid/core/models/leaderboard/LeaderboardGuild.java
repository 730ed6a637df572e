/*
 * One guild's row on a leaderboard: group and game ids, avatar, rank and name, plus an optional
 * score and mission details.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.groupmission.GroupMissionInstance;

public class LeaderboardGuild extends Model {
	public int groupId;
	public int gameId;
	public int guildAvatarId; // Guild avatar id
	public int rank;
	public String groupName;

	@JsonModel.Optional public Info info;

	@JsonModel.Optional public Integer value;
	
	/**
	 * Adds a participant count to the group mission instance data.
	 */
	public static class Info extends GroupMissionInstance {
		@JsonModel.Optional public int participants;
	}
}
