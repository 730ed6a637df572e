/*
 * Shows the outcome of one past guild war. onLogin builds the opponent and member-stats panel
 * controllers over their injected views, rebuilds the GuildWar from the JSON in the "guild_war"
 * extra, then calls refreshWithGuildWar. That method fills both panels, marks the winning side and
 * wires the two view-stats buttons to open the member stats screen for the chosen guild.
 */
package ata.squid.common.guild;

import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.guild.panel.WarOpponentPanelViewController;
import ata.squid.common.guild.panel.WarStatsPanelController;
import ata.squid.core.models.guild.GuildWar;

import org.json.JSONObject;

public class GuildHistoryWarDetailsCommonActivity extends BaseActivity {
  private GuildWar guildWar = null;
  WarOpponentPanelViewController warOpponentPanelController = null;
  WarStatsPanelController memberStatsPanelController = null;

  @Injector.InjectView(R.id.war_opponents) public View warOpponentPanel;
  @Injector.InjectView(R.id.war_history_stats) public View memberStatsPanel;

  @Injector.InjectView(R.id.view_requesting_guild_stats) public View viewRequestingGuildStats;
  @Injector.InjectView(R.id.view_accepting_guild_stats) public View viewAcceptingGuildStats;

  @Injector.InjectView(R.id.requesting_guild_victory) public View requestingGuildVictory;
  @Injector.InjectView(R.id.accepting_guild_victory) public View acceptingGuildVictory;

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithChatShell(R.layout.guild_history_war_detail);
    setTitle(R.string.guild_war_history_title);
    // The controllers are created before parsing so refreshWithGuildWar can use them as soon as a
    // war is available.
    warOpponentPanelController = new WarOpponentPanelViewController(warOpponentPanel);
    memberStatsPanelController = new WarStatsPanelController(this, memberStatsPanel);
    if(getIntent().hasExtra("guild_war")) {
      String model = getIntent().getExtras().getString("guild_war");
      // Any parse failure leaves guildWar null, which refreshWithGuildWar turns into an alert
      // whose button closes the screen.
      try {
        guildWar = Model.create(GuildWar.class, new JSONObject(model));
      } catch (Exception e) {
        guildWar = null;
      }
    }
    refreshWithGuildWar();
  }

  public void refreshWithGuildWar() {
    if(guildWar == null) {
      ActivityUtils.showAlertDialog(this, getString(R.string.guild_history_invalid_war), new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GuildHistoryWarDetailsCommonActivity.this.finish();
        }
      });
      return;
    }

    warOpponentPanelController.updateWithWar(guildWar);
    memberStatsPanelController.updateWithWar(guildWar);

    // Both markers are reset first; at most one is then shown, and neither when the winning ID
    // matches neither guild.
    requestingGuildVictory.setVisibility(View.INVISIBLE);
    acceptingGuildVictory.setVisibility(View.INVISIBLE);
    if(guildWar.winningGuildId == guildWar.requestingGuildId) {
      requestingGuildVictory.setVisibility(View.VISIBLE);
    } else if(guildWar.winningGuildId == guildWar.acceptingGuildId) {
      acceptingGuildVictory.setVisibility(View.VISIBLE);
    }

    // One listener serves both buttons and picks the guild by comparing the clicked view; guildId
    // stays 0 for any other view, and then nothing starts. The started screen receives the guild
    // ID, the war ID and show_mithril set to true.
    View.OnClickListener viewStatsClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int guildId = 0;
        if(v == viewRequestingGuildStats) {
          guildId = guildWar.requestingGuildId;
        } else if(v == viewAcceptingGuildStats){
          guildId = guildWar.acceptingGuildId;
        }
        if(guildId != 0) {
          Intent intent = ActivityUtils.appIntent(GuildHistoryWarMemberStatsCommonActivity.class);
          intent.putExtra("guild_id", guildId);
          intent.putExtra("war_id", guildWar.id);
          intent.putExtra("show_mithril", true);
          startActivity(intent);
        }
      }
    };
    viewRequestingGuildStats.setOnClickListener(viewStatsClickListener);
    viewAcceptingGuildStats.setOnClickListener(viewStatsClickListener);

  }
}
