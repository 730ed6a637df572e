/*
 * Verification step for an email change: the code from the base activity's boxes is sent with the
 * request token to the account manager, and success opens the email-change success screen. A
 * progress dialog covers the request and is hidden on either outcome; a failure shows the server's
 * friendly message instead.
 */
package ata.squid.common.link.verification;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.success.ChangeEmailSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

import com.safedk.android.utils.Logger;

public class ChangeEmailVerificationCommonActivity extends VerificationBaseActivity {
    @Override
    public void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_email_change_instructions);
    }

    @Override
    public void onInputVerificationCode(String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");

        // requestAuthToken is the value read from the intent extras in the base onLogin.
        core.ataAccountManager.completeEmailChange(requestAuthToken, verificationCode, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void data) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(ChangeEmailSuccessCommonActivity.class);
                startActivityLogged(ChangeEmailVerificationCommonActivity.this, intent);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // setErrorMessageText also empties every box and refocuses the first, so the user
                // retypes the whole code.
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }
        });
    }

    /**
     * Logs a fixed debug line and starts the intent unless it is null.
     */
    public static void startActivityLogged(Context context, Intent intent) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
      if (intent == null) {
        return;
      }
      context.startActivity(intent);
    }
}
