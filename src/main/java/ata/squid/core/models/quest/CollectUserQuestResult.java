/*
 * Result model filled from the annotated JSON keys: quest and item maps keyed by integers, plus
 * the next quest id.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerItem;

import java.util.Map;

public class CollectUserQuestResult extends Model {
  @JsonModel.JsonKey("user_quests")
  public Map<Integer, UserQuest> userQuests;
  @JsonModel.JsonKey("user_items")
  public Map<Integer, PlayerItem> userItems;
  @JsonModel.JsonKey("next_user_quest_id")
  public Integer nextUserQuestId;
}
