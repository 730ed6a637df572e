/*
 * Describes one achievement as public data fields, with nested data types for per-level mission
 * details, item rewards and client data, integer codes for the type field, and a placeholder
 * subclass for an id that has no known definition. Apart from the placeholder constructor the
 * types hold no logic, so every value comes from whatever code fills in the fields.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.List;

public class Achievement extends Model implements Serializable {
    private static final long serialVersionUID = 43;
    
    /**
     * Placeholder for an unknown id: it sets only the id and display text and gives
     * levelDescriptions an empty map. active stays false, type and maxLevel stay 0, and
     * levelRewards and levelClientData stay null, so readers of those maps must allow for null.
     */
    public static class NonexistentAchievement extends Achievement {
        
        public NonexistentAchievement(int id) {
            this.id = id; 
            name = "Unknown - Reopen Game";
            description = "Unknown Achievement - Reopen Game";
            caption = "Nonexistent";
            levelDescriptions = ImmutableMap.of();
            return;
        }
        
    }
    
    public static class MissionInfo extends Model implements Serializable {
        
        private static final long serialVersionUID = 1L;

        public String name;
        public String description;
        public int appearsBefore;

        @JsonModel.Optional
        public ImmutableMap<Integer, Integer> requiredAchievements;
    }
    
    public static class LevelRewardItemInfo extends Model implements Serializable {
        private static final long serialVersionUID = 1L;
        
        public String id;
        public String count;
    }
    
    public static class LevelClientData extends Model implements Serializable {
        private static final long serialVersionUID = 2L;
        @JsonModel.Optional
        public MissionInfo missionInfo;

        @JsonModel.Optional
        public String googleAchievementId;
        
        @JsonModel.Optional
        public List<LevelRewardItemInfo> itemRewards;

    }
    
    /**
     * Codes for the int type field; since they are plain constants rather than an enum, nothing
     * keeps type from holding a value outside this list.
     */
    public static class Type {
        public static final int NONE = 0;
        public static final int BATTLE = 1;
        public static final int KINGDOM = 2;
        public static final int CLAN = 3;
        public static final int COMMUNITY = 4;
        
        public static final int EPICBATTLE = 101;
        public static final int LEADERBOARD = 102;
    }

    public int id;
    public String name;
    public String description;
    public String caption;
    public boolean active;
    public int type;

    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> levelRewards;

    @JsonModel.Optional
    public ImmutableMap<Integer, LevelClientData> levelClientData;

    public ImmutableMap<Integer, String> levelDescriptions;
    public int maxLevel;
}
