/*
 * Extends the Player model with one member's war results: won and lost fights, steals,
 * assassinates and scouts, plus plunder. Kills, deaths and an integer-keyed item reward map may be
 * missing from the JSON.
 */
package ata.squid.core.models.guild;

import ata.core.meta.JsonModel;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableMap;

public class GuildWarMemberStats extends Player {
    public int fightsWon;
    public int stealsWon;
    public int assassinatesWon;
    public int scoutsWon;
    public long plunder;
    public int fightsLost;
    public int stealsLost;
    public int assassinatesLost;
    public int scoutsLost;

    @JsonModel.Optional
    public int kills;
    @JsonModel.Optional
    public int deaths;
    @JsonModel.Optional
    public ImmutableMap<Integer, Integer> itemReward;
}
