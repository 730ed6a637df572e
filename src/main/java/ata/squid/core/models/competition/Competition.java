/*
 * Describes one competition as loaded data: its score types, its display and behaviour flags in
 * CompetitionProperties, and its reward tiers per class. The methods read those tiers and flags.
 * Each lookup turns the int class id into its decimal string to key the rewards map.
 * NonexistentCompetition and NonexistentCompetitionProperties fill every field with empty or
 * neutral values, and CompetitionInstance returns them when a competition id is not found.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Competition extends Model implements Serializable {
  public int id;
  public String title;
  public String description;
  public List<Integer> scoreTypes;
  public CompetitionProperties properties;
  /**
   * Keyed by String.valueOf(classId), so the tiers for class 3 sit under "3". Each list holds both
   * score and rank tiers.
   */
  public Map<String, List<CompetitionReward>> rewards;

  /**
   * Scans the class's tiers in list order and returns the first one whose level matches. Returns
   * null when the class has no list, has an empty list, or no tier has that level.
   */
  public CompetitionReward getCompetitionRewardTier(int classId, int level) {
    List<CompetitionReward> rewards = this.rewards.get(String.valueOf(classId));
    if (rewards==null || rewards.isEmpty()) {
      return null;
    }
    
    for (CompetitionReward rewardTier : rewards) {
      if (rewardTier.level == level) {
        return rewardTier;
      }
    }
    
    return null;
  }
  
  public boolean isBattlePass() {
    // The Boolean is unboxed only after the null check, so an unset flag reads as false.
    return properties.isBattlepass!=null && properties.isBattlepass;
  }

  public boolean isDormBattle() {
    // uiType is unboxed for this ==, so the check compares numbers, not references.
    return properties.uiType!= null && properties.uiType==CompetitionUIType.DORM_BATTLE.value;
  }

  public boolean isGlobalCompetition() {
    // The match ignores case, so "GLOBAL" and "global" both count.
    return properties._participantFn != null && properties._participantFn.equalsIgnoreCase("global");
  }

  public boolean isGroupCompetition() {
    return properties._participantFn != null && properties._participantFn.equalsIgnoreCase("group");
  }

  public boolean isPremiumBattlePass() {
    return properties.uiType!=null && properties.uiType==CompetitionUIType.BATTLE_PASS.value;
  }

  /**
   * Takes the largest thresholdMin over all of the class's tiers, whatever their threshold type.
   * For thresholds 100, 500 and 250 it returns 500. It returns 0 when the class has no tiers or
   * when no threshold is above 0.
   */
  public int maxPointsThreshold(int classId) {
    final List<CompetitionReward> classProgressRewards = rewards.get(String.valueOf(classId));
    int maxPoints = 0;
    if (classProgressRewards!=null) {
      for (CompetitionReward reward : classProgressRewards) {
        if (reward.thresholdMin>maxPoints) {
          maxPoints = reward.thresholdMin;
        }
      }
    }
    return maxPoints;
  }

  /**
   * Only RANK tiers are checked, and both ends of the range are inclusive. With min 4 and max 10,
   * places 4, 7 and 10 match. If ranges overlap, the tier that comes first in the list wins.
   */
  public CompetitionReward rewardForPlacement(int classId, int place) {
    List<CompetitionReward> rewards = this.rewards.get(String.valueOf(classId));
    if (rewards==null || rewards.isEmpty()) {
      return null;
    }
    
    for (CompetitionReward reward : rewards) {
      if (reward.thresholdType == CompetitionRewardThresholdType.RANK.value && 
          place>=reward.thresholdMin && place<=reward.thresholdMax) {
        return reward;
      }
    }
    
    return null;
  }

  public boolean shouldHideLeaderboard() {
    return properties.hideLeaderboard;
  }

  /**
   * Placeholder with id -1 and empty collections, so that reward lookups on it find nothing and
   * return null or 0.
   */
  public static class NonexistentCompetition extends Competition {
    public NonexistentCompetition() {
      super.id = -1;
      super.title = "";
      super.description = "";
      super.scoreTypes = new ArrayList<>();
      super.properties = new CompetitionProperties.NonexistentCompetitionProperties();
      super.rewards = new HashMap<>();
    }
  }
  
  public static class CompetitionProperties extends Model implements Serializable {
    public String taskTypeTitle;
    public String questGiverAsset;
    public String themeAsset;
    public int netWorth;
    public List<CompetitionAction> actionsDescription;
    /**
     * Keeps 100 unless it is overwritten after construction.
     */
    public int globalSortOrder = 100;
    @JsonModel.Optional public Integer unlockItemId;
    @JsonModel.Optional public String unlockProductId;
    @JsonModel.Optional public boolean compressProgressBar;
    @JsonModel.Optional public Integer uiType;
    @JsonModel.Optional public Boolean isBattlepass;
    @JsonModel.Optional public String _participantFn; // "group", "global", etc.
    @JsonModel.Optional public boolean hideLeaderboard;

    /**
     * uiType -1 matches no CompetitionUIType value, and the empty _participantFn matches neither
     * "global" nor "group". So every type check on the placeholder returns false.
     */
    public static class NonexistentCompetitionProperties extends CompetitionProperties {
      public NonexistentCompetitionProperties() {
        super.actionsDescription = new ArrayList<CompetitionAction>();
        super.taskTypeTitle = "";
        super.questGiverAsset = "";
        super.themeAsset = "";
        super.netWorth = 0;
        super.compressProgressBar = false;
        super._participantFn = "";
        super.uiType = -1;
        super.isBattlepass = false;
        super.hideLeaderboard = false;
        super.unlockProductId = "";
        super.unlockItemId = -1;
      }
    }
  }
}
