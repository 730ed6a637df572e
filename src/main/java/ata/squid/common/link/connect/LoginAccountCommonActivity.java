/*
 * Collects a username and password and returns them to the calling activity as RESULT_OK extras,
 * without contacting a server. An optional ATA_INITIAL_USERNAME extra is copied into savedUsername
 * before the base onLogin fills the field.
 */
package ata.squid.common.link.connect;

import android.content.Intent;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;

// Activity for entering Ata Account credentials and returning them to the caller
public class LoginAccountCommonActivity extends AccountBaseActivity {
    public static final String ATA_INITIAL_USERNAME = "ATA_INITIAL_USERNAME";
    public static int ATA_LOGIN_VERIFICATION = 191;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request code 191 is passed through with its data and closes this
        // screen; any other result leaves it open.
        if (requestCode == ATA_LOGIN_VERIFICATION && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onConfirm() {
        // No checks are made, so empty fields are returned as empty strings.
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_account_login);

        if (getIntent().hasExtra(ATA_INITIAL_USERNAME)) {
            // Set before super.onLogin so that setupInputFields writes it into the username field.
            savedUsername = getIntent().getStringExtra(ATA_INITIAL_USERNAME);
        }

        super.onLogin();
    }

    @Override
    public void setupActionBarActions(ActionBar actionBar) {}
}
