/*
 * Create-or-link account screen variant that restyles the two action tabs whenever the base class
 * sets the current action, and changes the font of the three input fields.
 */
package ata.squid.pimd.link.connect;

import android.graphics.Typeface;

import ata.squid.pimd.R;
import ata.squid.common.link.connect.AtaAccountAction;
import ata.squid.common.link.connect.ConnectAccountCommonActivity;

public class ConnectAccountActivity extends ConnectAccountCommonActivity {
    @Override
    public void setCurrentActionViews() {
        super.setCurrentActionViews();

        // The tab for the current action gets the active drawable and purple text, and the other
        // tab gets the inactive drawable and white text; any other action keeps whatever the base
        // call set.
        if (currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            newAccountTab.setBackgroundResource(ata.squid.common.R.drawable.account_active_tab);
            loginTab.setBackgroundResource(ata.squid.common.R.drawable.account_inactive_tab);

            newAccountTab.setTextColor(getResources().getColor(R.color.purple_1));
            loginTab.setTextColor(getResources().getColor(R.color.white));
        } else if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
            newAccountTab.setBackgroundResource(ata.squid.common.R.drawable.account_inactive_tab);
            loginTab.setBackgroundResource(ata.squid.common.R.drawable.account_active_tab);

            newAccountTab.setTextColor(getResources().getColor(R.color.white));
            loginTab.setTextColor(getResources().getColor(R.color.purple_1));
        }
    }

    @Override
    public void setupInputFields() {
        super.setupInputFields();

        // Runs after super.setupInputFields, so the font is the last thing set on the three
        // inputs.
        Typeface montserratRegularFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");

        usernameInput.setTypeface(montserratRegularFont);
        passwordInput.setTypeface(montserratRegularFont);
        confirmPasswordInput.setTypeface(montserratRegularFont);
    }
}
