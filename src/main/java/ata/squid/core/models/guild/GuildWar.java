/*
 * Records one war between a requesting guild and an accepting guild: each side's counts of won
 * fights, steals, scouts and assassinates, each side's plunder, the forfeit, roster and reward
 * flags, and the start and end times that GuildWarState compares with server time. eventType is a
 * boxed Integer that is unboxed when a state is derived.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class GuildWar extends Model {
    public int id; // war id
    public Integer eventType;

    public long startDate;
    public long endDate;

    public int requestingGuildId;
    public String requestingGuildName;

    public int acceptingGuildId;
    public String acceptingGuildName;

    public int requestingGuildFightsWon;
    public int acceptingGuildFightsWon;
    public int requestingGuildStealsWon;
    public int acceptingGuildStealsWon;
    public int requestingGuildScoutsWon;
    public int acceptingGuildScoutsWon;
    public int requestingGuildAssassinatesWon;
    public int acceptingGuildAssassinatesWon;

    public long requestingGuildPlunder;
    public long acceptingGuildPlunder;

    public boolean forfeit;

    public long readDate; // last read date

    public boolean lockRoster;
    public boolean rewardDistributed;

    @JsonModel.Optional
    public int guildWarRoundId;
    @JsonModel.Optional
    public int winningGuildId;
}
