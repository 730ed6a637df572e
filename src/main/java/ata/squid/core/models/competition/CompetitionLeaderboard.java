/*
 * Holds the ranked rows for one competition instance, class and division. It also holds winners
 * keyed by an int. hasOwnParticipant scans the rows for the viewer's own flag and returns false on
 * an empty list.
 */
package ata.squid.core.models.competition;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class CompetitionLeaderboard extends Model {
    public int competitionInstanceId;
    public int classId;
    public int divisionId;
    public ImmutableList<CompetitionLeaderboardItem> leaderboard;
    public ImmutableMap<Integer, CompetitionLeaderboardItem> leaderboardWinners;

    public boolean hasOwnParticipant() {
        for (CompetitionLeaderboardItem item : leaderboard) {
            if (item.isOwnParticipant) {
                return true;
            }
        }
        return false;
    }
}
