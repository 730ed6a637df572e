/*
 * Describes one leaderboard of an event; instances order themselves by sortRank.
 */
package ata.squid.core.models.hunt_event;

import androidx.annotation.NonNull;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class HuntEventLeaderboardType extends Model implements Comparable<HuntEventLeaderboardType> {
    public Integer id;
    public String name;
    public Integer type;
    @JsonModel.Optional
    public boolean isProminent;
    @JsonModel.Optional
    public Integer sortRank; // used for sorting

    @Override
    public int compareTo(@NonNull HuntEventLeaderboardType huntEventLeaderboardType) {
        // If either sortRank is null the two compare as equal, so unranked entries keep their
        // relative order under a stable sort.
        return this.sortRank != null && huntEventLeaderboardType.sortRank != null ? this.sortRank.compareTo(huntEventLeaderboardType.sortRank) : 0;
    }

    public enum LeaderboardType {
        NONE,
        NORMAL,
        ANONYMOUS,
        NEIGHBOURS;

        public static LeaderboardType fromInt(int type) {
            // Uses the ordinal, where 0 is NONE and 3 is NEIGHBOURS; any other value throws
            // ArrayIndexOutOfBoundsException.
            return values()[type];
        }
    }
}
