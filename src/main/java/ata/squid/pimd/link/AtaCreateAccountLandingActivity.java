/*
 * Gives the shared create-account landing screen room and pets menu buttons, each of which plays
 * the hamburger click effect and then navigates through ActivityNavigator.
 */
package ata.squid.pimd.link;

import android.view.View;

import ata.squid.common.link.AtaCreateAccountLandingCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class AtaCreateAccountLandingActivity extends AtaCreateAccountLandingCommonActivity implements ActivityNavigator {

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

}
