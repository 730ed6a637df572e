/*
 * Represents one scheduled guild war round: guild size limits, start, end and signup deadline, a
 * signed-up flag, and an integer type that Type decodes. fromGuildInfo builds a partial round from
 * a player's GuildInfo.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.GuildInfo;

import java.io.Serializable;

public class GuildWarRound extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        RATED,
        TOURNAMENT,
        FINAL,
        ALL_STAR,
        SINGLE_ROUND,
        INDIVIDUAL,
        UNKNOWN;

        /**
         * Values are 1-based: 1 gives RATED and 6 gives INDIVIDUAL. A value of 0 or below, or 8
         * and above, fails the array index and gives UNKNOWN, and 7 gives UNKNOWN directly.
         */
        public static Type fromInt(int value) {
            try {
                return Type.values()[value - 1];
            } catch (IndexOutOfBoundsException e) {
                return UNKNOWN;
            }
        }

        /**
         * The inverse of fromInt, where RATED gives 1 and UNKNOWN gives 7.
         */
        public static int fromEventType(Type guildWarRoundType) {
            return guildWarRoundType.ordinal() + 1;
        }
    }

    public static enum State {
        SIGNUP,
        REST,
        ONGOING,
        OVER
    }

    public int id;
    public String name;
    public long minGuildSize;
    public long maxGuildSize;
    public long startDate;
    public long endDate;
    public long signupEndDate;
    public boolean signedUp;
    public int type;
    @JsonModel.Optional
    public String description;
    @JsonModel.Optional
    public String seasonName;

    public static GuildWarRound fromGuildInfo(GuildInfo guildInfo) {
        GuildWarRound guildWarRound = new GuildWarRound();
        guildWarRound.endDate = guildInfo.eventStateEnd;
        guildWarRound.startDate = guildInfo.eventStateStart;
        // The round type is the event type minus 3. For example, eventType 4 gives type 1, which
        // fromInt reads as RATED. activeGuildWarRoundStatus must be non-null, and signupEndDate is
        // always 0.
        guildWarRound.type = guildInfo.eventType - 3;
        guildWarRound.id = guildInfo.activeGuildWarRoundStatus.guildWarRoundId;
        guildWarRound.signupEndDate = 0;
        guildWarRound.signedUp = guildInfo.signedUp;
        return guildWarRound;
    }
}
