package ata.squid.core.models.quest;

import ata.core.meta.JsonModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Periodic questline. start_date and end_date are server times in seconds; interval and duration
 * are in minutes. A period starts every interval minutes after start_date and lasts duration minutes.
 */
public class Questline extends PeriodicModel implements Serializable {
	@JsonModel.Optional public int id;
	@SuppressWarnings("unused")
	public int version; 
	public int category; 
	public int sort_rank;
	public String summary;
	public String details;
	public String requirements_json;
	public Map<Integer, Quest> quests;
    
	public List<Quest> getSortedQuests() {
		ArrayList<Quest> quests = new ArrayList<Quest>(this.quests.values());
		Collections.sort(quests, new Comparator<Quest>() {
			@Override
			public int compare(Quest lhs, Quest rhs) {
				// Descending sort_rank, the reverse of how questlines are ordered.
				return rhs.sort_rank - lhs.sort_rank;
			}
		});
		return quests;
	}

	public boolean hasUserQuest() {
		// Also counts unloadable user quests, since getAllUserQuests includes them.
		for( UserQuest uq : QuestData.getAllUserQuests()){
			if (uq.questlineId == this.id) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isStatic() {
		// Static means no end date and not both duration and interval, so it never repeats or
		// ends.
		return end_date == null && !(duration != null && interval != null);
	}
	
	public boolean onGoing() {
		return periodActive();
	}
	
	/**
	 * Evaluate requirements_json.
	 * @return <code>true</code> if all requirements are true, <code>false</code> if not or on error
	 */
    public boolean requirementsMet() {
    	try {
    		// Any parse or evaluation error counts as not met, so a bad requirements_json hides
    		// the questline.
    		return new JsonPredicate(requirements_json).eval();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			return false;
		}
    }
}
