/*
 * Shared base for profile models. It holds fight and mission counts, an optional owner, clan bonus
 * and guild membership, and three text fields that start as empty strings. It also provides
 * helpers that build intents for the profile screens.
 */
package ata.squid.core.models.user;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.meta.RemoteSharedModel;
import ata.squid.common.profile.ViewOwnProfileCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Player;

public abstract class BaseProfile extends RemoteSharedModel {

    public int fightsWon;
    public int fightsLost;
    public int missionsCompleted;
    public long value;

    @JsonModel.Optional
    public Player owner = null;
    
    @JsonModel.Optional
	public Ally.Bonus clanBonus = null;
    
    @JsonModel.Optional
    public GuildUserInfo guildUserInfo = null;
    
    @JsonModel.Optional
    public String bio = "";
    @JsonModel.Optional
    public String location = "";
    @JsonModel.Optional
    public String statusMessage = "";
    
    /**
     * Compares userId with the signed-in player's id. A match opens the own-profile screen with no
     * extra. Any other id opens the other-profile screen, passing the id in the user_id extra.
     */
    public static Intent viewProfile(int userId) {
        Intent intent;
        if (userId == SquidApplication.sharedApplication.accountStore.getPlayer().userId) {
            intent = ActivityUtils.appIntent(ViewOwnProfileCommonActivity.class);
        } else {
            intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
            intent.putExtra("user_id", userId);
        }
        return intent;
    }
    
    /**
     * Always targets the other-profile screen, even when given the signed-in user's own id.
     */
    public static Intent viewRemoteProfile(int userId) {
        Intent intent = ActivityUtils.appIntent(ViewProfileCommonActivity.class);
        intent.putExtra("user_id", userId);
        return intent;
    }

    public static class GuildUserInfo extends Model {
    	public int guildId;
    	public String guildName;
    	public int guildAvatarId;
    	public int role;
    	
    	@JsonModel.Optional
    	public String title = null;
    }
}
