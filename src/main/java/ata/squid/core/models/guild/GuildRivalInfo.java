package ata.squid.core.models.guild;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;

public class GuildRivalInfo extends Model {
    public int winRatingBonus;
    public int loseRatingBonus;
    public int ratingChangeOnWarWin;
    public int ratingChangeOnWarLose;
    public ImmutableMap<Integer, RivalWarStats> warStats;

    public static class RivalWarStats extends Model {
        public int winRatingBonus;
        public int loseRatingBonus;
        public int ratingChangeOnWarWin;
        public int ratingChangeOnWarLose;
    }

    public RivalWarStats getWarStatsByType(int warType) {
        // This range check treats the map keys as a contiguous 0..size-1 range; a key outside that
        // range is never returned.
        if (warType >= 0 && warType < warStats.size()) { 
            return warStats.get(warType);
        }
        return null;
    }

}
