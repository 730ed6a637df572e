/*
 * Change-email screen variant that restyles its inputs after login and adds pets and room
 * navigation buttons.
 */
package ata.squid.pimd.link;

import android.graphics.Typeface;
import android.view.View;

import ata.squid.common.link.AtaChangeEmailCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class AtaChangeEmailActivity extends AtaChangeEmailCommonActivity implements ActivityNavigator {
    @Override
    public void onLogin() {
        super.onLogin();

        // createFromAsset reads the font from the app assets each time onLogin runs, and throws if
        // the file is missing.
        Typeface montserratRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        password.setTypeface(montserratRegularFont);
        newEmail.setTypeface(montserratRegularFont);
    }

    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }
}
