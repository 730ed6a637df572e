/*
 * Item entry in a quest's cost or reward lists. getQuest looks up quest_id in the shared
 * QuestData.questMap.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class QuestItem extends Model implements Serializable {
	@JsonModel.Optional int id;
	public int quest_id;
	public int category;
	public int item_id;
	public int item_type;
	public int item_count;
	
	public Quest getQuest() {
		return QuestData.questMap.get(quest_id);
	}
}
