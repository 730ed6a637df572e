/*
 * Static quest task definition held in Quest.tasks. progress_goal is a long, like the progress
 * values QuestData applies to user quest tasks.
 */
package ata.squid.core.models.quest;

import ata.core.meta.Model;

import java.io.Serializable;

/**
 * Quest tasks shared by all players.
 */
public class QuestTask extends Model implements Serializable {
	public int id;
	public int quest_id;
	public int progress_type;
	public int initial_source;
	public long progress_goal;
	public String summary;
	public String details;
	public int sort_rank;
	public boolean optional;
}
