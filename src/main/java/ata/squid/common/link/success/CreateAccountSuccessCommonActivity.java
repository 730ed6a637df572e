/*
 * Account success screen whose message reports that the account was created.
 */
package ata.squid.common.link.success;

import ata.squid.common.R;

public class CreateAccountSuccessCommonActivity extends AccountSuccessBaseActivity {
    @Override
    public void setMessageText() {
        message.setText(R.string.settings_page_account_success_text);
    }
}
