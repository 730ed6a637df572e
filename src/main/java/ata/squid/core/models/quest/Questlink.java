/*
 * Data record for a link from one quest to another: its choice text, sort rank, cost fields and
 * the reward items it carries.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;
import java.util.List;

public class Questlink extends Model implements Serializable {
    public int id;
    public String choice_text;
    public int sort_rank;
    public int cost;
    public int cost_id;
    public int cost_type;
    public int to_quest_id;
    public int from_quest_id;
    public int game_id;
    public List<QuestlinkItem> reward_items;
}
