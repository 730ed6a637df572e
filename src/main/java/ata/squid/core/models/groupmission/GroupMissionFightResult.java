/*
 * Extends a fight result with the mission instance, the target state, an optional action flag and
 * optional target text.
 */
package ata.squid.core.models.groupmission;

import ata.core.meta.JsonModel;
import ata.core.meta.ModelException;
import ata.squid.core.models.fight.FightResult;

import org.json.JSONObject;

public class GroupMissionFightResult extends FightResult {
  public GroupMissionInstance groupMissionInstance;

  @JsonModel.Optional
  public boolean actionPerformed;

  public GroupMissionTarget instanceTargetPacket;

  @JsonModel.Optional
  public String targetInfo;

  /**
   * Overridden only to make loading synchronized; all parsing is the inherited FightResult logic.
   */
  @Override
  public synchronized void loadFromJSON(JSONObject obj) throws ModelException {
    super.loadFromJSON(obj);
  }
}
