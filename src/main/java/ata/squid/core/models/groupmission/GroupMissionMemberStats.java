/*
 * Guild war member stats plus counts of item actions won and lost.
 */
package ata.squid.core.models.groupmission;

import ata.squid.core.models.guild.GuildWarMemberStats;

public class GroupMissionMemberStats extends GuildWarMemberStats {
  public int itemActionsWon;
  public int itemActionsLost;
}
