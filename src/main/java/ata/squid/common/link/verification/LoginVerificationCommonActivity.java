/*
 * Verification step used during login: instead of calling the server, it returns the entered code,
 * the request token and the code expiration to the calling activity as an OK result and then
 * finishes. It also hides the change-email row and adds no action-bar actions.
 */
package ata.squid.common.link.verification;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;

public class LoginVerificationCommonActivity extends VerificationBaseActivity {
    @Override
    public void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_login_instructions);
    }

    @Override
    public boolean requiresLogin() {
        return false;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        changeEmailView.setVisibility(View.GONE);
    }

    @Override
    public void setupActionBarActions(ActionBar actionBar) {
        // No-op for login
    }

    @Override
    public void onInputVerificationCode(String verificationCode) {
        // The caller receives the values under the keys request_auth_token, verification_code and
        // code_expiration_time.
        Intent intent = new Intent();
        intent.putExtra("request_auth_token", requestAuthToken);
        intent.putExtra("verification_code", verificationCode);
        intent.putExtra("code_expiration_time", verificationCodeExpiration);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
