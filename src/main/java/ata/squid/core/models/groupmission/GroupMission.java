/*
 * Describes a group mission: text, series, duration, flags and optional reward, requirement,
 * difficulty and promotion details. It is Serializable with a fixed serialVersionUID, and it nests
 * integer type constants and a series model.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class GroupMission extends Model implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Integer codes for mission types, kept as constants rather than an enum.
   */
  public static class GroupMissionType {
    public static final int GUILD_TYPE = 1;
    public static final int PARTY_TYPE = 2;
  }

  public int id;
  public String briefDescription;
  public String title;
  public String description;
  public int series;
  public int duration;
  public boolean enabled;
  public boolean hasLeaderboard;
  @JsonModel.Optional
  public ImmutableList<Integer> potentialRewards;
  @JsonModel.Optional
  public ImmutableMap<Integer, Integer> potentialRewardRarity;
  @JsonModel.Optional
  public Integer requiredGroupMembers;
  @JsonModel.Optional
  public Integer requiredItemId;
  @JsonModel.Optional
  public Integer requiredItemCount;
  @JsonModel.Optional
  public String groupDifficulty;
  @JsonModel.Optional
  public String individualDifficulty;
  @JsonModel.Optional
  public Integer promoMultiplierPercentage;
  /**
   * Kept as a raw string rather than a Date, so callers parse it themselves.
   */
  @JsonModel.Optional
  public String promoEndDate;
  @JsonModel.Optional
  public Integer bestTime;

  public static class GroupMissionSeries extends Model {
    public String description;
    public String title;
    public int type;
    public int series;
  }
}
