/*
 * Gives the shared device linking screen room and pets menu buttons, each of which plays the
 * hamburger click effect and then navigates through ActivityNavigator.
 */
package ata.squid.pimd.link;

import android.view.View;

import ata.squid.common.link.DeviceLinkingCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class DeviceLinkingActivity extends DeviceLinkingCommonActivity implements ActivityNavigator {

    public void onRoomButtonClicked(final View v) {
        hamburgerMenuButtonClickEffect(v);

        showRoom(this);
    }

    public void onPetsButtonClicked(final View v) {
        hamburgerMenuButtonClickEffect(v);

        showOwnPets(this);
    }

}
