/*
 * Message-selection screen for this game, adding hamburger-menu handlers that play the click
 * effect and then open the room or the player's own pets.
 */
package ata.squid.pimd;

import android.view.View;

import ata.squid.common.SelectMessageCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class SelectMessageActivity extends SelectMessageCommonActivity implements ActivityNavigator {

    public SelectMessageActivity() {
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }
}
