/*
 * Help screen whose hamburger-menu buttons play the click effect on the tapped view, then open the
 * player's pets or the room.
 */
package ata.squid.pimd;

import android.view.View;

import ata.squid.common.HelpCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class HelpActivity extends HelpCommonActivity implements ActivityNavigator {

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }
}
