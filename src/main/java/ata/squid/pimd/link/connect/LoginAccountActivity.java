/*
 * Login screen variant that sets the Montserrat Regular font on the username and password inputs
 * after the base setup.
 */
package ata.squid.pimd.link.connect;

import android.graphics.Typeface;

import ata.squid.common.link.connect.LoginAccountCommonActivity;

public class LoginAccountActivity extends LoginAccountCommonActivity {
    @Override
    public void setupInputFields() {
        super.setupInputFields();

        // Loaded from the assets on each call.
        Typeface montserratRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        usernameInput.setTypeface(montserratRegularFont);
        passwordInput.setTypeface(montserratRegularFont);
    }
}
