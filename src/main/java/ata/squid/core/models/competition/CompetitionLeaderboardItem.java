/*
 * One leaderboard row: a participant's name, id, rank, score and avatar, with flags marking the
 * viewer's own entry. Winner gives names to the int codes that winnerType can hold. winnerType is
 * a nullable Integer, so a row with no winner code can be told apart from one that has a code.
 */
package ata.squid.core.models.competition;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CompetitionLeaderboardItem extends Model {
    public enum Winner {
        PREVIOUS(1),
        ALLTIME(2);

        public int value;
        Winner(int value) {
            this.value = value;
        }
    }
    
    public String participantName;
    public int participantId;
    public int rank;
    public long score;
    @JsonModel.Optional public boolean isOwnParticipant;
    @JsonModel.Optional public boolean isOwnContribution;
    @JsonModel.Optional public int userId;
    @JsonModel.Optional public int groupId;
    @JsonModel.Optional public int groupTag;
    @JsonModel.Optional public int avatarType;
    @JsonModel.Optional public int avatarId;
    @JsonModel.Optional public Integer winnerType;
    @JsonModel.Optional public int consecutiveWins;
    @JsonModel.Optional public int scoredDate;
}
