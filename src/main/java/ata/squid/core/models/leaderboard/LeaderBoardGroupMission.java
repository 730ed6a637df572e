/*
 * Names a group mission for leaderboards, with an optional best time.
 */
package ata.squid.core.models.leaderboard;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class LeaderBoardGroupMission extends Model {
	public Integer id;
	public String title;
	@JsonModel.Optional public Integer bestTime;
}
