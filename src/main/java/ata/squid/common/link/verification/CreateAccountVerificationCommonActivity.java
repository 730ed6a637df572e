/*
 * Verification step for account creation: the entered code is first paired with a reCAPTCHA token
 * for the action complete_ata_id_creation, then sent with the request token to the account
 * manager. On success the polling service binding is released and the account-created success
 * screen opens; on failure the friendly message is shown and the boxes are cleared. One progress
 * dialog spans both the token request and the server call and is hidden on each outcome.
 */
package ata.squid.common.link.verification;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.success.CreateAccountSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

import com.safedk.android.utils.Logger;

public class CreateAccountVerificationCommonActivity extends VerificationBaseActivity {
    @Override
    public void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_create_instructions);
    }

    @Override
    public void onInputVerificationCode(String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Creating Account...");
        core.recaptchaManager.execute("complete_ata_id_creation")
            .addOnCompleteListener(task -> {
                // If the token task fails, the token stays null and creation is still attempted
                // with no token rather than stopping here.
                String token = null;
                if (task.isSuccessful()) {
                    token = task.getResult();
                }
                completeAccountCreation(verificationCode, token, dialog);
            });
    }

    public void completeAccountCreation(String verificationCode, String token, SkinnedProgressDialog dialog) {
        core.ataAccountManager.completeAccountCreation(requestAuthToken, verificationCode, token, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void data) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                // The null check plus reset keeps the binding from being released twice.
                if (pollingServiceConnection != null) {
                    unbindService(pollingServiceConnection);
                    pollingServiceConnection = null;
                }
                Intent intent = ActivityUtils.appIntent(CreateAccountSuccessCommonActivity.class);
                startActivityLogged(CreateAccountVerificationCommonActivity.this, intent);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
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
