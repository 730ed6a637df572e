/*
 * Shows a guild war scoreboard. For each side it displays net plunder plus the counts of fights,
 * steals, scouts and assassinations won. It also shows how long ago the stats were read, computed
 * from the server clock and the war's read date. updateWithWar is the only entry point, and each
 * call rewrites every label.
 */
package ata.squid.common.guild.panel;

import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.guild.GuildWar;

public class WarStatsPanelController extends Injector.InjectorViewController {
    private BaseActivity parentActivity;
    
    @Injector.InjectView(R.id.war_requesting_guild_net_plunder)
    public TextView requestingGuildNetPlunder;
    @Injector.InjectView(R.id.war_requesting_guild_fights)
    public TextView requestingGuildFights;
    @Injector.InjectView(R.id.war_requesting_guild_steals)
    public TextView requestingGuildSteals;
    @Injector.InjectView(R.id.war_requesting_guild_scouts)
    public TextView requestingGuildScouts;
    @Injector.InjectView(R.id.war_requesting_guild_assassinates)
    public TextView requestingGuildAssassinates;

    @Injector.InjectView(R.id.war_accepting_guild_net_plunder)
    public TextView acceptingGuildNetPlunder;
    @Injector.InjectView(R.id.war_accepting_guild_fights)
    public TextView acceptingGuildFights;
    @Injector.InjectView(R.id.war_accepting_guild_steals)
    public TextView acceptingGuildSteals;
    @Injector.InjectView(R.id.war_accepting_guild_scouts)
    public TextView acceptingGuildScouts;
    @Injector.InjectView(R.id.war_accepting_guild_assassinates)
    public TextView acceptingGuildAssassinates;

    @Injector.InjectView(R.id.war_stats_last_updated)
    public TextView warStatsLastUpdated;
    
    public WarStatsPanelController(BaseActivity parent, View v) {
        super(v, WarStatsPanelController.class);
        parentActivity = parent;
    }
    
    /**
     * war must be non-null, because its fields are read without a check.
     */
    public void updateWithWar(GuildWar war) {
        // requesting guild
        requestingGuildNetPlunder.setText(TunaUtility.formatDecimal(war.requestingGuildPlunder));
        // Net plunder is shown as a bare formatted number. Each win count is passed as the
        // argument of its own localized string resource.
        requestingGuildFights.setText(ActivityUtils.tr(R.string.guild_war_stats_fights, TunaUtility.formatDecimal(war.requestingGuildFightsWon)));
        requestingGuildSteals.setText(ActivityUtils.tr(R.string.guild_war_stats_steals, TunaUtility.formatDecimal(war.requestingGuildStealsWon)));
        requestingGuildScouts.setText(ActivityUtils.tr(R.string.guild_war_stats_scouts, TunaUtility.formatDecimal(war.requestingGuildScoutsWon)));
        requestingGuildAssassinates.setText(ActivityUtils.tr(R.string.guild_war_stats_assassinates, TunaUtility.formatDecimal(war.requestingGuildAssassinatesWon)));
        
        // accepting guild
        acceptingGuildNetPlunder.setText(TunaUtility.formatDecimal(war.acceptingGuildPlunder));
        acceptingGuildFights.setText(ActivityUtils.tr(R.string.guild_war_stats_fights, TunaUtility.formatDecimal(war.acceptingGuildFightsWon)));
        acceptingGuildSteals.setText(ActivityUtils.tr(R.string.guild_war_stats_steals, TunaUtility.formatDecimal(war.acceptingGuildStealsWon)));
        acceptingGuildScouts.setText(ActivityUtils.tr(R.string.guild_war_stats_scouts, TunaUtility.formatDecimal(war.acceptingGuildScoutsWon)));
        acceptingGuildAssassinates.setText(ActivityUtils.tr(R.string.guild_war_stats_assassinates, TunaUtility.formatDecimal(war.acceptingGuildAssassinatesWon)));
        
        // The age is server time minus readDate. For example, 1000 − 880 gives 120, which is
        // passed to formatDuration. Using the server clock keeps it on the same time base as
        // readDate.
        long readDiffSeconds = (SquidApplication.sharedApplication.getCurrentServerTime() - war.readDate);
        warStatsLastUpdated.setText(ActivityUtils.tr(R.string.guild_war_stats_last_updated, Utility.formatDuration((int)readDiffSeconds)));
    }
}
