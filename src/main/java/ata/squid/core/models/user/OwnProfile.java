/*
 * The signed-in user's full profile, adding to the shared profile fields. It includes win and loss
 * counts split by action type and by offensive or defensive side. It also carries partner details,
 * friend, follower and clan member lists, guild items, and optional individual war data and gifts.
 * It is loaded from a fixed remote path with no id parameter.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.squid.core.models.guild.GuildWarRound;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public final class OwnProfile extends BaseProfile {

	public int fightsWonOffensive;
    public int fightsWonDefensive;
    public int fightsLostOffensive;
    public int fightsLostDefensive;
    
    public int assassinatesWonOffensive;
    public int assassinatesWonDefensive;
    public int assassinatesLostOffensive;
    public int assassinatesLostDefensive;
    
	public int stealsWonOffensive;
    public int stealsWonDefensive;
    public int stealsLostOffensive;
    public int stealsLostDefensive;
    
    public int scoutsWonOffensive;
    public int scoutsWonDefensive;
    public int scoutsLostOffensive;
    public int scoutsLostDefensive;

    /**
     * partnerId is required, while the partner name and avatar fields are optional String or
     * Integer values, so they may be null.
     */
    public int partnerId;
    
    @JsonModel.Optional
    public int friendCount;
    
    @JsonModel.Optional
    public int followerCount;

    @JsonModel.Optional
    public int individualWarRating;

    public ImmutableList<Player> friends;
    public ImmutableList<Player> followers;
    public ImmutableList<Player> clanMembers;
    public ImmutableList<PlayerItem> guildItems;

    @JsonModel.Optional
    public ImmutableList<GuildWarRound> individualWarRounds;

    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;

    @JsonModel.Optional
    public String partnerUsername;

    @JsonModel.Optional
    public Integer partnerAvatarId;

    @JsonModel.Optional
    public Integer partnerAvatarType;

    /**
     * Fixed path with no user id in it.
     */
    public String getRemotePath() {
    	return "game/user/get_own_profile/";
    }
    
    /**
     * Returns null, so no id parameter is named for this path.
     */
    public String getRemoteIdParameter() {
    	return null;
    }
}
