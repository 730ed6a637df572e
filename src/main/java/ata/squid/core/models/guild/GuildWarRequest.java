/*
 * Represents a war challenge from a requesting guild to an accepting guild, with proposed start
 * and end, roster lock and expireDate. GuildWarState uses expireDate as the end of the CHALLENGE
 * state. acceptingVotesRequired sits next to up to three optional accepting users and their names.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class GuildWarRequest extends Model {
    public int id;
    public long startDate;
    public long endDate;
    public int requestingUserId;
    public String requestingUsername;
    public int requestingGuildId;
    public String requestingGuildName;
    public int acceptingGuildId;
    public String acceptingGuildName;
    public boolean lockRoster;
    public long expireDate;
    public int acceptingVotesRequired;
    @JsonModel.Optional
    public int acceptingUserId1;
    @JsonModel.Optional
    public int acceptingUserId2;
    @JsonModel.Optional
    public int acceptingUserId3;
    @JsonModel.Optional
    public String acceptingUsername1;
    @JsonModel.Optional
    public String acceptingUsername2;
    @JsonModel.Optional
    public String acceptingUsername3;
}
