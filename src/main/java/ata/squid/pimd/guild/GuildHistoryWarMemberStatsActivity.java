/*
 * Adds the room and pets hamburger-menu handlers to the shared war member stats screen and
 * supplies its adapter. createAdapter wraps the response list in an anonymous MemberStatsAdapter
 * subclass that uses the base ViewHolder class.
 */
package ata.squid.pimd.guild;

import android.view.View;

import ata.squid.common.guild.GuildHistoryWarMemberStatsCommonActivity;
import ata.squid.core.models.guild.GuildWarMemberStats;
import ata.squid.pimd.common.ActivityNavigator;

import java.util.List;

public class GuildHistoryWarMemberStatsActivity extends GuildHistoryWarMemberStatsCommonActivity implements ActivityNavigator {

  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(this);
  }
  
  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(this);
  }

	@Override
	public MemberStatsAdapter<? extends ViewHolder> createAdapter(
			List<GuildWarMemberStats> responseData) {
    return new MemberStatsAdapter<ViewHolder>(responseData, ViewHolder.class) {};
	}
}
