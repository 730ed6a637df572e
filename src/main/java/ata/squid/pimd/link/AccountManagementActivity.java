/*
 * Adds room and pets menu buttons to the shared account management screen, each playing the
 * hamburger click effect before navigating through ActivityNavigator. It also points the signup
 * action at the create-account landing screen, which is started through the app intent helper.
 */
package ata.squid.pimd.link;

import android.view.View;

import ata.common.ActivityUtils;
import ata.squid.common.link.AccountManagementCommonActivity;
import ata.squid.common.link.AtaCreateAccountLandingCommonActivity;
import ata.squid.pimd.common.ActivityNavigator;

public class AccountManagementActivity extends AccountManagementCommonActivity implements ActivityNavigator {

    public void onRoomButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showRoom(this);
    }

    public void onPetsButtonClicked(View v) {
        hamburgerMenuButtonClickEffect(v);
        showOwnPets(this);
    }

    @Override
    protected void ataSignup() {
        startActivity(ActivityUtils.appIntent(AtaCreateAccountLandingCommonActivity.class));
    }

}
