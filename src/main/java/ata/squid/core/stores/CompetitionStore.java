/*
 * Keeps competition instances, the player's progress for each instance, dorm battle entries keyed
 * by competition instance id, and competition dialogue grouped by conversation. Server updates
 * arrive as JSON objects keyed by numeric instance id; they are merged into the maps, and
 * registered Observers are then notified through the Observable base class. The query methods
 * classify instances by comparing the current server time against each instance's progression,
 * reward and visible end dates, separate battle pass instances from the rest, and sort with
 * CompetitionsComparator. Dialogue is loaded once from the tech tree when the store is
 * constructed.
 */
package ata.squid.core.stores;

import ata.core.ATAApplication;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.quest.QuestlineDialogue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionStore extends Observable {

	public Map< Integer, CompetitionInstance > competitionInstances = new HashMap< Integer, CompetitionInstance >();
	public Map< Integer,  UserCompetition > competitionProgresses = new HashMap< Integer,  UserCompetition >();
	public Map< Integer, DormBattleEntry > dormBattleEntryMap = new HashMap< Integer, DormBattleEntry >();
	/**
	 * Outer key is a conversation id and inner key is a dialogue id; access in
	 * updateCompetitionDialogueConversations is synchronized on this map.
	 */
	private final Map<Integer, Map<Integer, QuestlineDialogue>> competitionDialogueConversations = new HashMap<>();
	/**
	 * Holds the largest lastUpdatedDate seen on any updated instance; it only increases and is
	 * never reset when instances are removed.
	 */
	public int lastInstanceUpdatedDate;
	public boolean competitionScoreTypeCapEnabled = true;

	/**
	 * The constructor reads the tech tree through the shared application, so that tree must
	 * already be set when the store is built; a null dialogue map leaves the conversations empty.
	 */
	public CompetitionStore() {
		ImmutableMap<Integer, QuestlineDialogue> competitionIdToQuestlineDialogue =
				SquidApplication.sharedApplication.techTree.getCompetitionDialogues();

		if (competitionIdToQuestlineDialogue != null) {
			updateCompetitionDialogueConversations(competitionIdToQuestlineDialogue.values().asList());
		}
	}

	private void updateCompetitionDialogueConversations(List<QuestlineDialogue> questlineDialogues) {
		synchronized (this.competitionDialogueConversations) {
			for (int i = 0; i < questlineDialogues.size(); i++) {
				QuestlineDialogue questlineDialogue = questlineDialogues.get(i);
				// A fresh inner map is used for a conversation not seen before; a dialogue whose
				// id already exists in its conversation is replaced.
				Map<Integer, QuestlineDialogue> existingConversation = new HashMap<>();
				if (this.competitionDialogueConversations.containsKey(questlineDialogue.conversationId)) {
					existingConversation = this.competitionDialogueConversations.get(questlineDialogue.conversationId);
				}
				existingConversation.put(questlineDialogue.id, questlineDialogue);
				this.competitionDialogueConversations.put(questlineDialogue.conversationId, existingConversation);
			}
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Every element must be a JSON object; a non-object element makes getJSONObject throw and
	 * abandons the whole conversion.
	 */
	public ArrayList<QuestlineDialogue> convertJSONDialogueToArray(JSONArray jsonDialogues) throws ModelException, JSONException {
		ArrayList<QuestlineDialogue> dialogueArray = new ArrayList<QuestlineDialogue>();
		for (int i = 0; i < jsonDialogues.length(); i++) {
			dialogueArray.add(Model.create(QuestlineDialogue.class,
					jsonDialogues.getJSONObject(i)));
		}

		return dialogueArray;
	}

	public HashMap<Integer, CompetitionInstance> deserializeCompetitionInstancesJSON(JSONObject object) throws JSONException, ModelException {
		HashMap<Integer, CompetitionInstance> result = new HashMap<Integer, CompetitionInstance>();
		Iterator<String> keys = object.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			CompetitionInstance val = Model.create(CompetitionInstance.class, object.getJSONObject(key));
			// Keys must be decimal integers, since a key such as "12" becomes 12 but a non-numeric
			// key makes Integer.parseInt throw NumberFormatException.
			result.put(Integer.parseInt(key), val);
		}
		return result;
	}

	public HashMap<Integer, UserCompetition> deserializeCompetitionProgressesJSON(JSONObject object) throws JSONException, ModelException {
		HashMap<Integer, UserCompetition> result = new HashMap<Integer, UserCompetition>();
		Iterator<String> keys = object.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			UserCompetition val = Model.create(UserCompetition.class, object.getJSONObject(key));
			result.put(Integer.parseInt(key), val);
		}
		return result;
	}

	/**
	 * Time windows use strict comparisons. Example: start 100, end 200, reward end 300; at time
	 * 150 the instance is active, at 250 it is listed only if levels remain uncollected, and at
	 * exactly 200 it falls in neither window.
	 */
	public List<CompetitionInstance> getActiveCompetitions() {
		List<CompetitionInstance> output = new ArrayList<CompetitionInstance>();
		int curTime = SquidApplication.sharedApplication.getCurrentServerTime();
		for (CompetitionInstance instance : competitionInstances.values()) {
			UserCompetition prog =  competitionProgresses.get(instance.instanceId);
			if (instance.isBattlePass()) {
				continue;
			}
			if (curTime > instance.progressionStartDate && curTime < instance.progressionEndDate) { // active
				output.add(instance);
			} else if (curTime > instance.progressionEndDate && curTime < instance.rewardEndDate) {	// finished not expired
				if (prog != null && prog.uncollectedLevels != null && prog.uncollectedLevels.size() > 0) {
					output.add(instance);
				}
			}
		}
		Collections.sort(output, new CompetitionsComparator());
		return output;
	}

	/**
	 * Unlike getActiveCompetitions, this includes battle pass instances, reads the time from
	 * ATAApplication, and leaves the result unsorted.
	 */
	public ArrayList<CompetitionInstance> getAllInProgressCompetitions() {
		ArrayList<CompetitionInstance> output = new ArrayList<CompetitionInstance>();
		int curTime = ATAApplication.sharedApplication.getCurrentServerTime();
		for (CompetitionInstance instance : competitionInstances.values()) {
			if (curTime > instance.progressionStartDate && curTime < instance.progressionEndDate) { // active
				output.add(instance);
			}
		}
		return output;
	}

	/**
	 * Same windows as getActiveCompetitions, limited to battle pass instances, and returned
	 * unsorted.
	 */
	public List<CompetitionInstance> getBattlePassCompetitions() {
		int curTime = SquidApplication.sharedApplication.getCurrentServerTime();
		ArrayList<CompetitionInstance> output = new ArrayList<>();
		for (CompetitionInstance instance : competitionInstances.values()) {
			if (!instance.isBattlePass()) {
				continue;
			}
			UserCompetition prog =  competitionProgresses.get(instance.instanceId);
			if (curTime > instance.progressionStartDate && curTime < instance.progressionEndDate) { // active
				output.add(instance);
			} else if (curTime > instance.progressionEndDate && curTime < instance.rewardEndDate) {	// finished not expired
				if (prog != null && prog.uncollectedLevels != null && !prog.uncollectedLevels.isEmpty()) {
					output.add(instance);
				}
			}
		}
		return output;
	}

	/**
	 * The argument is looked up as a conversation key; dialogue is ordered by section and then by
	 * index within a section, and an unknown key yields an empty list.
	 */
	public ArrayList<QuestlineDialogue> getCompetitionDialogue(int questlineDialogueId) {
		if (this.competitionDialogueConversations.containsKey(questlineDialogueId)) {
			ArrayList<QuestlineDialogue> returnConversations = new ArrayList<>(this.competitionDialogueConversations.get(questlineDialogueId).values());
			Collections.sort(returnConversations, new Comparator<QuestlineDialogue>() {
				@Override public int compare(QuestlineDialogue questlineDialogue, QuestlineDialogue t1) {
					if (questlineDialogue.section == t1.section) {
						return questlineDialogue.index - t1.index;
					} else {
						return questlineDialogue.section - t1.section;
					}
				}
			});
			return returnConversations;
		} else {
			return new ArrayList<QuestlineDialogue>();
		}
	}

	/**
	 * In the reward window an instance counts as finished only when progress exists with nothing
	 * left to collect; with no progress record it appears in neither this list nor the active one.
	 */
	public List<CompetitionInstance> getFinishedCompetitions() {
		List<CompetitionInstance> output = new ArrayList<CompetitionInstance>();
		for (CompetitionInstance instance : competitionInstances.values()) {
			UserCompetition prog =  competitionProgresses.get(instance.instanceId);
			int curTime = SquidApplication.sharedApplication.getCurrentServerTime();
			if (curTime > instance.rewardEndDate && curTime < instance.visibleEndDate) {
				output.add(instance);
			} else if (curTime > instance.progressionEndDate && curTime < instance.rewardEndDate) {
				if (prog != null && (prog.uncollectedLevels == null || prog.uncollectedLevels.size() == 0)) {
					output.add(instance);
				}
			}
		}
		Collections.sort(output, new CompetitionsComparator());
		return output;
	}

	public int getNumberUncollectedRewards() {
		// getActiveCompetitions returns a new list, so appending the battle pass instances does
		// not alter any stored map.
		List<CompetitionInstance> allInProgressCompetitions = getActiveCompetitions();
		allInProgressCompetitions.addAll(getBattlePassCompetitions());
		return CompetitionUtils.getNumberOfUncollectedRewards(allInProgressCompetitions, competitionProgresses);
	}


	public List<CompetitionInstance> getUpcomingCompetitions() {
		List<CompetitionInstance> output = new ArrayList<CompetitionInstance>();
		for (CompetitionInstance instance : competitionInstances.values()) {
			if (instance.isUpcoming()) {
				output.add(instance);
			}
		}
		Collections.sort(output, new CompetitionsComparator());
		return output;
	}

	public void onCompetitionInstancesUpdate(JSONObject json) throws ModelException, JSONException {

		if (json == null) {
			return;
		}

		// A null model for an id removes that instance together with its progress; any other model
		// replaces the stored instance.
		HashMap<Integer, CompetitionInstance> instances = deserializeCompetitionInstancesJSON(json);
		for (Map.Entry<Integer, CompetitionInstance> entry : instances.entrySet()) {

			int instanceId = entry.getKey();
			CompetitionInstance instance = entry.getValue();

			if (instance == null) { // removed
				competitionInstances.remove(instanceId);
				competitionProgresses.remove(instanceId);
			} else { // updated
				competitionInstances.put(instanceId, instance);
				// Example: with a stored value of 500, updates dated 450 and 620 leave 620.
				if (instance.lastUpdatedDate > lastInstanceUpdatedDate) {
					lastInstanceUpdatedDate = instance.lastUpdatedDate;
				}
			}
		}

		setChanged();
		notifyObservers();
	}

	public void onCompetitionProgressesUpdate(JSONObject json) throws ModelException, JSONException {

		if (json == null) {
			return;
		}

		HashMap<Integer, UserCompetition> instances = deserializeCompetitionProgressesJSON(json);

		for (Map.Entry< Integer,  UserCompetition > entry : instances.entrySet()) {
			int instanceId = entry.getKey();
			UserCompetition instance = entry.getValue();

			// A null progress removes the entry; only the instance record stays.
			if (instance == null) { // removed
				competitionProgresses.remove(instanceId);
			} else {
				UserCompetition oldCompetition = competitionProgresses.get(entry.getKey());
				// An update is dropped if it has fewer collected levels than the stored progress.
				// Example: stored 3, incoming 2, so the stored progress is kept; incoming 3 or
				// more replaces it.
				if (oldCompetition == null || instance.levelsCollected.size() >= oldCompetition.levelsCollected.size()) {
					competitionProgresses.put(instanceId, instance);
				}
			}
		}

		setChanged();
		notifyObservers();
	}

	public void onDormBattleEntriesUpdated(ImmutableList<DormBattleEntry> dormBattleEntries) {
		for (DormBattleEntry newDormBattleEntry : dormBattleEntries) {
			// One entry per competition instance, so a later entry for the same instance replaces
			// an earlier one.
			dormBattleEntryMap.put(newDormBattleEntry.competitionInstanceId, newDormBattleEntry);
		}
		setChanged();
		notifyObservers();
	}

	/**
	 * Replaces the entry without calling setChanged or notifyObservers, so observers only see it
	 * on the next notifying update.
	 */
	public void updateDormBattleEntry(DormBattleEntry dbe) {
		dormBattleEntryMap.put(dbe.competitionInstanceId, dbe);
	}

	public class CompetitionsComparator implements Comparator<CompetitionInstance> {

		@Override
		public int compare(CompetitionInstance o1, CompetitionInstance o2) {
			if (o1 == null || o2 == null) {
				return 1;
			}

			Competition c1 = o1.getCompetition();
			Competition c2 = o2.getCompetition();

			if (c1 == null || c2 == null) {
				return Integer.compare(o1.instanceId, o2.instanceId);
			}

			// Negated so a higher globalSortOrder sorts first, for example 10 before 3.
			return -Integer.compare(c1.properties.globalSortOrder, c2.properties.globalSortOrder);
		}
	}
}
