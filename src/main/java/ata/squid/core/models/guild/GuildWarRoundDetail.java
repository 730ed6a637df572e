package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;

public class GuildWarRoundDetail extends GuildWarRound {
    private static final long serialVersionUID = 1L;

    // which warId the guild matched for a particular guildWarRound
    // if null, the guild did not match for this guildWarRound
    @JsonModel.Optional
    public Integer warId;
    public boolean isGuildQualified;
    @JsonModel.Optional
    public boolean rosterLocked;
    @JsonModel.Optional
    public Integer matchedGuildId;
    @JsonModel.Optional
    public String matchedGuildName;
    @JsonModel.Optional
    public Integer minLeaderboardRank;
    /**
     * This hides the inherited long minGuildSize, so JSON loading and the inherited code may each
     * see a different field.
     */
    @JsonModel.Optional
    public Integer minGuildSize;
}
