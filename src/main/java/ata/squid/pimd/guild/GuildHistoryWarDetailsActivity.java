/*
 * Adds room and pets hamburger-menu handlers to the shared war history details screen; each plays
 * the click effect, then shows the room or this player's own pets.
 */
package ata.squid.pimd.guild;

import android.view.View;

import ata.squid.common.guild.GuildHistoryWarDetailsCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class GuildHistoryWarDetailsActivity extends GuildHistoryWarDetailsCommonActivity implements ActivityNavigator {

  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(this);
  }
  
  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(this);
  }

}
