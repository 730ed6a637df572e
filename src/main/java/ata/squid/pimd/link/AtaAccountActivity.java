/*
 * Account screen variant that adds pets and room navigation buttons to the shared account
 * activity.
 */
package ata.squid.pimd.link;

import android.view.View;

import ata.squid.common.link.AtaAccountCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class AtaAccountActivity extends AtaAccountCommonActivity implements ActivityNavigator {
    public void onPetsButtonClicked(View view) {
        // Plays the menu button effect on the tapped view before navigating.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
