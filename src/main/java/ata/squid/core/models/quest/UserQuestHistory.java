/*
 * Data record of one finished quest: summary, completion flag, rewards, chosen link, category,
 * asset and collect date. date_string is optional in JSON, and the one-argument constructor sets
 * only that field.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.List;

public class UserQuestHistory extends Model {

    public int id;
    public String summary;
    public boolean completed;
    public List<QuestItem> rewards;
    public Questlink selected_questlink;
    public int quest_category;
    public int quest_asset_id;
    public int collect_date;
    @JsonModel.Optional
    public String date_string;

    public UserQuestHistory(){};

    public UserQuestHistory(String dateString) {
        super();
        date_string = dateString;
    };
}
