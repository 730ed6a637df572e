/*
 * One entry in a group mission battle log: id, message and timestamp, with optional short text,
 * user details, avatar and progress.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;

public class GroupMissionBattleLog extends Model {
  public int id;
  public String message;
  public long timestamp;
  @JsonModel.Optional
  public String shortMessage;
  @JsonModel.Optional
  public int userId;
  @JsonModel.Optional
  public String username;
  @JsonModel.Optional
  public PlayerAvatar userAvatar;
  @JsonModel.Optional
  public int progress;
}
