/*
 * Keeps the player's achievements keyed by id and sums the stat rewards those achievements unlock.
 * The constructor registers this object for the "player_packet" and "user_achievements" response
 * hooks. Each response that carries a "user_achievements" array first queues every entry that is
 * new or has changed level, then overwrites the map, then notifies observers. The bonus getters
 * walk each achievement's levels from 1 up to its current level and look up that level's reward
 * item in the tech tree. They add one stat from each item, kept as separate flat and percentage
 * sums according to the item's isPercentage flag.
 */
package ata.squid.core.models.player;

import ata.core.clients.RemoteClient;
import ata.core.clients.ResponseHooks;
import ata.core.meta.Model;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Accolades extends Observable implements ResponseHooks.Hook {

	/**
	 * FIFO of achievements whose id was unseen or whose level changed when a response arrived;
	 * updateLatestUserAchievement fills it and getLatestUserAchievement drains it one entry at a
	 * time.
	 */
	public Queue<PlayerAchievement> latestUserAchievements = new LinkedList<PlayerAchievement>();
	public final TechTree techTree;
	/**
	 * One entry per achievement id; a later response replaces the earlier entry for the same id.
	 */
	private final Map<Integer, PlayerAchievement> achievementMap;
	
	public Accolades(TechTree techTree)
	{
		this.techTree = techTree;
		achievementMap = Maps.newHashMap();
        // Both keys route to responseHookTriggered, which ignores any response lacking a
        // "user_achievements" value.
        ResponseHooks.register("player_packet", this);
        ResponseHooks.register("user_achievements", this);
	}

	/**
	 * Returns the tech tree's map from level to reward item id, or null when the tech tree has no
	 * achievement with this id; every caller skips null.
	 */
	private ImmutableMap<Integer, Integer> getAchievementLevelRewards(PlayerAchievement playerAchievement) {
		Achievement techAchievement = techTree.getAchievement(playerAchievement.id);
		if (techAchievement != null)
			return techAchievement.levelRewards;
		
		return null;
	}

	/**
	 * Compares incoming entries with the levels still in the map. For example, if the map holds id
	 * 5 at level 2, an incoming id 5 at level 3 is queued but id 5 at level 2 is not. It must run
	 * before updateAchievements overwrites the map, or no change would ever be seen.
	 */
	private void updateLatestUserAchievement(JSONArray userAchievements) throws JSONException, RemoteClient.FriendlyException
	{
		for (int i = 0; i < userAchievements.length(); i++) {
			PlayerAchievement achievement = Model.create(PlayerAchievement.class, userAchievements.getJSONObject(i));
			if (!achievementMap.containsKey(achievement.id) ||
					achievementMap.get(achievement.id).level != achievement.level)
				latestUserAchievements.add(achievement);
		}
	}

	@Override
	public String friendlyName() {
		return "achievements";
	}
	
	/**
	 * Flat attack total over this player's achievements. For example, an achievement at level 3
	 * with rewards {1: A, 3: B}, both non-percentage with attack 10 and 25, adds 35. Level 2 has
	 * no reward and contributes nothing.
	 */
	public synchronized int getAchievementAttackBonus() {
		int attackBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				// Levels with no reward entry are skipped, so an achievement contributes only the
				// rewards of the levels it has reached.
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						attackBonus += item.attack;
					}
				}
			}
		}
		
		return attackBonus;
	}
	
	/**
	 * Same level walk, but it sums attack only from percentage items, which
	 * getAchievementAttackBonus leaves out.
	 */
	public synchronized int getAchievementAttackPercentageBonus() {
		int attackBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						attackBonus += item.attack;
					}
				}
			}
		}
		
		return attackBonus;
	}
	
	/**
	 * Same walk as getAchievementAttackBonus, summing defense from non-percentage items.
	 */
	public synchronized int getAchievementDefenseBonus() {
		int defenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						defenseBonus += item.defense;
					}
				}
			}
		}
		
		return defenseBonus;
	}
	
	/**
	 * Sums defense from percentage items only.
	 */
	public synchronized  int getAchievementDefensePercentageBonus() {
		int defenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						defenseBonus += item.defense;
					}
				}
			}
		}
		
		return defenseBonus;
	}

	/**
	 * Returns 0 for an id never received, so 0 also means the achievement is absent.
	 */
	public synchronized int getAchievementLevel(int id) {
		PlayerAchievement achievement = achievementMap.get(id);
		return achievement != null ? achievement.level : 0;
	}

	/**
	 * Sums spyAttack from non-percentage items across the map.
	 */
	public synchronized int getAchievementSpyAttackBonus() {
		int spyAttackBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						spyAttackBonus += item.spyAttack;
					}
				}
			}
		}
		
		return spyAttackBonus;
	}
	
	/**
	 * Sums spyAttack from percentage items only.
	 */
	public synchronized int getAchievementSpyAttackPercentageBonus() {
		int spyAttackBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						spyAttackBonus += item.spyAttack;
					}
				}
			}
		}
		
		return spyAttackBonus;
	}
	
	/**
	 * Sums spyDefense from non-percentage items.
	 */
	public synchronized int getAchievementSpyDefenseBonus() {
		int spyDefenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						spyDefenseBonus += item.spyDefense;
					}
				}
			}
		}
		
		return spyDefenseBonus;
	}

	/**
	 * Sums spyDefense from percentage items only.
	 */
	public synchronized int getAchievementSpyDefensePercentageBonus() {
		int spyDefenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : achievementMap.values()) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						spyDefenseBonus += item.spyDefense;
					}
				}
			}
		}
		
		return spyDefenseBonus;
	}
	
	/**
	 * Keeps only achievements whose tech-tree type is in types and drops those with no tech-tree
	 * entry. The result is sorted by PlayerAchievement's natural ordering and returned as an
	 * immutable copy.
	 */
	public synchronized ImmutableList<PlayerAchievement> getAchievements(List<Integer> types) {
		List<PlayerAchievement> achievements = new ArrayList<PlayerAchievement>();
		for (PlayerAchievement achievement : achievementMap.values()) {
			Achievement techAchievement = techTree.getAchievement(achievement.id);
			if (techAchievement != null && types.contains(techAchievement.type) ) {
				achievements.add(achievement);
			}
		}
		
		Collections.sort(achievements);
		return ImmutableList.copyOf(achievements);
	}
	
	/**
	 * Unfiltered and unsorted, in the map's iteration order.
	 */
	public synchronized ImmutableList<PlayerAchievement> getAllAchievements() {
		return ImmutableList.copyOf(achievementMap.values());
	}
	
	/**
	 * Same sum as getAchievementAttackBonus but over the list passed in rather than this player's
	 * map; the rewards still come from this tech tree.
	 */
	public synchronized int getGuildAchievementAttackBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int attackBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						attackBonus += item.attack;
					}
				}
			}
		}
		
		return attackBonus;
	}
	
	/**
	 * Delegates to the tech tree with the percentage flag false and the stat "attack", casting the
	 * double result to int, which drops any fraction.
	 */
	public int getGuildAchievementAttackBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return (int)techTree.getBonusFromItems(playerItems, false, "attack");
	}
	
	public synchronized int getGuildAchievementAttackPercentageBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int attackBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						attackBonus += item.attack;
					}
				}
			}
		}
		
		return attackBonus;
	}
	
	/**
	 * Unlike the flat variant, this keeps the double result from the tech tree.
	 */
	public double getGuildAchievementAttackPercentageBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return techTree.getBonusFromItems(playerItems, true, "attack");
	}
	
	public synchronized int getGuildAchievementDefenseBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int defenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						defenseBonus += item.defense;
					}
				}
			}
		}
		
		return defenseBonus;
	}
	
	public int getGuildAchievementDefenseBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return (int)techTree.getBonusFromItems(playerItems, false, "defense");
	}
	
	public synchronized  int getGuildAchievementDefensePercentageBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int defenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						defenseBonus += item.defense;
					}
				}
			}
		}
		
		return defenseBonus;
	}
	
	public double getGuildAchievementDefensePercentageBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return techTree.getBonusFromItems(playerItems, true, "defense");
	}

	public synchronized int getGuildAchievementSpyAttackBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int spyAttackBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						spyAttackBonus += item.spyAttack;
					}
				}
			}
		}
		
		return spyAttackBonus;
	}
	
	public int getGuildAchievementSpyAttackBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return (int)techTree.getBonusFromItems(playerItems, false, "spyAttack");
	}
	
	public synchronized int getGuildAchievementSpyAttackPercentageBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int spyAttackBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						spyAttackBonus += item.spyAttack;
					}
				}
			}
		}
		
		return spyAttackBonus;
	}
	
	public double getGuildAchievementSpyAttackPercentageBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return techTree.getBonusFromItems(playerItems, true, "spyAttack");
	}
	
	public synchronized int getGuildAchievementSpyDefenseBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int spyDefenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (!item.isPercentage) {
						spyDefenseBonus += item.spyDefense;
					}
				}
			}
		}
		
		return spyDefenseBonus;
	}
	
	public int getGuildAchievementSpyDefenseBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return (int)techTree.getBonusFromItems(playerItems, false, "spyDefense");
	}

	public synchronized int getGuildAchievementSpyDefensePercentageBonus(ImmutableList<PlayerAchievement> playerAchievements) {
		int spyDefenseBonus = 0;
		
		for (PlayerAchievement playerAchievement : playerAchievements) {
			ImmutableMap<Integer, Integer> levelRewards = getAchievementLevelRewards(playerAchievement);
			if (levelRewards == null) continue;
			
			for (int i = 1; i <= playerAchievement.level; i++) {
				if (levelRewards.containsKey(i)) {
					Item item = techTree.getItem(levelRewards.get(i));
					if (item.isPercentage) {
						spyDefenseBonus += item.spyDefense;
					}
				}
			}
		}
		
		return spyDefenseBonus;
	}
	
	public double getGuildAchievementSpyDefensePercentageBonusFromItem(ImmutableList<PlayerItem> playerItems) {
		return techTree.getBonusFromItems(playerItems, true, "spyDefense");
	}
	
	/**
	 * Removes and returns the oldest queued achievement, or null when none is queued, so each
	 * queued entry is handed out once.
	 */
	public synchronized PlayerAchievement getLatestUserAchievement() {
		if (!latestUserAchievements.isEmpty()) {
			return latestUserAchievements.remove();
		}
		
		return null;
	}

	@Override
	public void responseHookTriggered(JSONObject response) throws JSONException, RemoteClient.FriendlyException {
		// isNull is true for a missing key and for JSON null alike; either way state is untouched
		// and no notification is sent.
		if (response.isNull("user_achievements")) {
			return;
		}

		JSONArray userAchievements = response.getJSONArray("user_achievements");
		// Queueing must come before the map update, because it compares against the previous
		// levels.
		updateLatestUserAchievement(userAchievements);
		updateAchievements(userAchievements);
		
		// Observable only notifies after setChanged, so without this call observers would never
		// hear of the update.
		setChanged();
		notifyObservers();
	}

	/**
	 * Entries are put by id, so ids absent from the array keep their old entry; if the same id
	 * appears twice in one array, the last one wins.
	 */
	public synchronized void updateAchievements(JSONArray userAchievements) throws JSONException, RemoteClient.FriendlyException {
		for (int i = 0; i < userAchievements.length(); i++) {
			PlayerAchievement achievement = Model.create(PlayerAchievement.class, userAchievements.getJSONObject(i));
			achievementMap.put(achievement.id, achievement);
		}
	}
}
