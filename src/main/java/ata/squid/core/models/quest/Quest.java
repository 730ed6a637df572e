/*
 * Static quest definition shared by all players, with its tasks, cost and reward item lists and
 * links. Whether it is ongoing comes from its questline, looked up by questline_id in the
 * application's quest data.
 */
package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Quest shared by all players.
 */

public class Quest extends Model implements Serializable  {
	@JsonModel.Optional public int id;
	public int questline_id;
	public int category; 
	public int asset_id;
	public int min_tasks_completed;
	public String summary;
	public String details;
	public int duration;
	public int sort_rank;
	public String success_message;
	public String failure_message;
	public Map<Integer, QuestTask> tasks;
	public List<QuestItem> collect_costs;
	public List<QuestItem> rewards;
	public List<QuestItem> start_cost;
	public List<Questlink> questlinks;
    
	public boolean onGoing() {
		Questline questline = SquidApplication.sharedApplication.questData.questlineMap.get(questline_id);
		// A questline_id missing from the loaded map counts as not ongoing instead of failing.
		if (questline == null) return false;
		return questline.onGoing();
	}
}
