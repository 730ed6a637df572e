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
        // Stats are looked up by key; a war type with no entry in the map yields null.
        if (warStats.containsKey(warType)) {
            return warStats.get(warType);
        }
        return null;
    }

}
