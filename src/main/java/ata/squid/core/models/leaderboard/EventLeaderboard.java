/*
 * Groups the ranked items of one event leaderboard with its event and leaderboard ids and an
 * update stamp.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class EventLeaderboard extends Model {
	public Integer eventId;
	public Integer leaderboardId;
	public ImmutableList<EventLeaderboardItem> leaderboard;
	public Integer lastUpdated;
}
