/*
 * Password-change success screen; before going home it unbinds the polling service connection, if
 * one is held, and clears the reference so it is not unbound twice.
 */
package ata.squid.common.link.success;

import ata.squid.common.R;

public class ChangePasswordSuccessCommonActivity extends AccountSuccessBaseActivity {
    @Override
    public void goHome() {
        if (pollingServiceConnection != null) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
        super.goHome();
    }

    @Override
    public void setMessageText() {
        message.setText(R.string.settings_page_account_password_change_success_text);
    }
}
