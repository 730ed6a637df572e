/*
 * Data record for one reward item of a quest link: its type, id, count, sort rank and owning link
 * id.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;

public class QuestlinkItem extends Model implements Serializable {
    public int sort_rank;
    public int item_type;
    public int item_id;
    public int item_count;
    public int questlink_id;
    public int game_id;
}
