/*
 * Fills the requesting and accepting guild-name labels from either an active war or a pending war
 * request. Each label gets both the display name and the guild id.
 */
package ata.squid.common.guild.panel;

import android.view.View;

import ata.core.activity.Injector;
import ata.squid.common.R;
import ata.squid.common.widget.GuildNameTextView;
import ata.squid.core.models.guild.GuildWar;
import ata.squid.core.models.guild.GuildWarRequest;

public class WarOpponentPanelViewController extends Injector.InjectorViewController {
    @Injector.InjectView(R.id.war_requesting_guild)
    public GuildNameTextView requestingGuildLabel;
    @Injector.InjectView(R.id.war_accepting_guild)
    public GuildNameTextView acceptingGuildLabel;
    
    public WarOpponentPanelViewController(View v) {
        super(v, WarOpponentPanelViewController.class);
    }
    
    public void updateWithWar(GuildWar war) {
        // A null war leaves both labels showing whatever they held before.
        if(war != null) {
            requestingGuildLabel.setText(war.requestingGuildName);
            requestingGuildLabel.setGuildId(war.requestingGuildId);
            acceptingGuildLabel.setText(war.acceptingGuildName);
            acceptingGuildLabel.setGuildId(war.acceptingGuildId);
        }
    }
    
    public void updateWithWarRequest(GuildWarRequest request) {
        // Same fields as updateWithWar, read from a request that has not yet become a war. A null
        // request changes nothing.
        if(request != null) {
            requestingGuildLabel.setText(request.requestingGuildName);
            requestingGuildLabel.setGuildId(request.requestingGuildId);
            acceptingGuildLabel.setText(request.acceptingGuildName);
            acceptingGuildLabel.setGuildId(request.acceptingGuildId);
        }
    }
}
