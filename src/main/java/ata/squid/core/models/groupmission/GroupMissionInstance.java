/*
 * Models one group's run of a mission, with dates, plunder and completion, forfeit and reward
 * flags, and it nests per-member stats.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableMap;

public class GroupMissionInstance extends Model {
  /**
   * A player extended with one member's plunder and item rewards.
   */
  public static class MemberStats extends Player {
    public long plunder;

    public ImmutableMap<Integer, Integer> itemReward;
  }

  public int id;
  public int groupId;
  public String groupName;
  public boolean completed;
  /**
   * Read from and written to the JSON key "title" instead of the field name.
   */
  @JsonModel.JsonKey("title")
  public String groupMissionTitle;
  public boolean forfeit;
  public String description;
  public String briefDescription;
  public int groupMissionId;
  public long startDate;
  public long endDate;
  public long plunder;
  public boolean rewardDistributed;
}
