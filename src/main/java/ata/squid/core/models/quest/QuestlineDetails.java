/*
 * Maps a response's questline_dialogue list and user_quests object onto fields whose names differ
 * from the JSON keys.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;
import java.util.Map;

public class QuestlineDetails extends Model {
    @JsonModel.JsonKey("questline_dialogue")
    public List<QuestlineDialogue> dialogues;

    @JsonModel.JsonKey("user_quests")
    public Map<Integer, UserQuest> idToQuestMap;
}
