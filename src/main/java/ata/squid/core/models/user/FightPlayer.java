/*
 * A player seen as a fight opponent, with a difficulty, optional recent gifts, guild name, and
 * event and war fields. Both state methods read eventType and compare a server timestamp with
 * warStateStart to derive either an instance state code or a guild war state.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.social.RecentGift;

import com.google.common.collect.ImmutableList;

public final class FightPlayer extends Player {
    
    public int difficulty;
    
    @JsonModel.Optional
    public ImmutableList<RecentGift> recentGifts;

    @JsonModel.Optional
    public String guildName;

    @JsonModel.Optional
    public int eventType;

    @JsonModel.Optional
    public int eventId;

    public int getEventType() {
        return eventType;
    }

    /**
     * Returns 0 unless eventType is 2. For eventType 2 it returns 2 once server_timestamp reaches
     * warStateStart and 1 before that, so a start of 500 and a timestamp of 400 give 1.
     */
    public int getInstanceState(long server_timestamp) {
        int state = 0;

        if (eventType == 2) {
            state = 2;
        }

        if (state == 2 && server_timestamp < warStateStart) {
            state = 1;
        }

        return state;
    }

    @JsonModel.Optional
    public long eventStateStart;

    @JsonModel.Optional
    public int warId;

    @JsonModel.Optional
    public int warState;

    @JsonModel.Optional
    public long warStateStart;


    public GuildProfile.GuildWarState.WarState getWarState(long serverTimestamp) {
        GuildProfile.GuildWarState.WarState warStateEnum = GuildProfile.GuildWarState.WarState.PEACE;

        // Only event types 1, 4, 5 and 6 carry a war state
        if (eventType != 1 && eventType != 6 && eventType != 5 && eventType != 4) {
            return warStateEnum;
        }

        // warState 1 overrides timing and gives CHALLENGE. Otherwise the timestamp decides: with
        // eventType 5, warState 0 and a start of 200, timestamp 100 gives INCOMING and 200 gives
        // WAR.
        if (warState == 1) {
            warStateEnum = GuildProfile.GuildWarState.WarState.CHALLENGE;
        } else if (serverTimestamp < warStateStart) {
            warStateEnum = GuildProfile.GuildWarState.WarState.INCOMING;
        } else {
            warStateEnum = GuildProfile.GuildWarState.WarState.WAR;
        }

        return warStateEnum;
    }
}
