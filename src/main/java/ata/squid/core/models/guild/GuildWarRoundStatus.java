/*
 * Holds a guild's status in its active war round. GuildProfile.getGuildWarRound matches
 * guildWarRoundId against round ids, and every field may be absent from the JSON.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class GuildWarRoundStatus extends Model {
    @JsonModel.Optional
    public int guildWarRoundId;
    @JsonModel.Optional
    public int seasonId;
    @JsonModel.Optional
    public long startDate;
    @JsonModel.Optional
    public long endDate;
    @JsonModel.Optional
    public int matchedGuildId;
    @JsonModel.Optional
    public String matchedGuildName;
    @JsonModel.Optional
    public boolean lowlandStatsOnly;
}
