/*
 * Collects the current, new and confirmation passwords, checks the new pair locally, and asks the
 * account manager to change the password. The account username comes from the ATA_USERNAME extra.
 * The click handler stores the three inputs in fields before calling submitChangePassword, which
 * reads them from there. Success opens the success screen; failure clears all three inputs and
 * shows the server's message.
 */
package ata.squid.common.link;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.link.success.ChangePasswordSuccessCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;

import com.safedk.android.utils.Logger;

public class AtaChangePasswordCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_change_password_current_password)
    protected TextView currentPassword;
    @Injector.InjectView(R.id.ata_change_password_new_password)
    protected TextView newPassword;
    @Injector.InjectView(R.id.ata_change_password_confirm_password)
    protected TextView confirmPassword;
    @Injector.InjectView(R.id.ata_change_password_submit)
    protected Button submitButton;
    @Injector.InjectView(R.id.error_message_text)
    private TextView errorMessageText;

    /**
     * Set only by the click handler and onLogin; submitChangePassword relies on them being filled
     * before it runs.
     */
    protected String ataUsernameString;
    protected String currentPasswordString;
    protected String newPasswordString;
    protected String confirmPasswordString;

    private void showErrorMessage(String message) {
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
    }

    @Override
    public void onLogin() {
        setContentViewWithActionBarShell(R.layout.ata_change_password);
        setTitle(R.string.ata_change_password_title);
        ataUsernameString = getIntent().getStringExtra(AtaAccountCommonActivity.ATA_USERNAME);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPasswordString = currentPassword.getText().toString();
                newPasswordString = newPassword.getText().toString();
                confirmPasswordString = confirmPassword.getText().toString();

                String errorMessage = null;
                // Only the new and confirmation fields are checked here, and the current password
                // is sent as typed. Example: new "abc" with an empty confirmation fails as a
                // mismatch, not as empty input.
                if (newPasswordString.length() == 0 && confirmPasswordString.length() == 0) {
                    errorMessage = getString(R.string.ata_change_password_nonempty_restriction);
                } else if (!newPasswordString.equals(confirmPasswordString)) {
                    errorMessage = getString(R.string.ata_change_password_confirmation_failure);
                }

                // A local error clears only the new and confirmation fields, and keeps the current
                // password.
                if (errorMessage != null) {
                    newPassword.setText("");
                    confirmPassword.setText("");
                    showErrorMessage(errorMessage);
                } else {
                    submitChangePassword();
                }
            }
        });
    }

    public void submitChangePassword() {
        // Clears an earlier message's text but leaves the error view visible, though blank.
        errorMessageText.setText("");
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");
        core.ataAccountManager.changePassword(ataUsernameString, currentPasswordString, newPasswordString,
                new RemoteClient.Callback<Void>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // A server failure clears all three inputs, including the current password.
                currentPassword.setText("");
                newPassword.setText("");
                confirmPassword.setText("");
                showErrorMessage(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }
            @Override
            public void onSuccess(Void v) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                // The success screen is opened without extras.
                Intent intent = ActivityUtils.appIntent(ChangePasswordSuccessCommonActivity.class);
                startActivityLogged(AtaChangePasswordCommonActivity.this,intent);
            }

            // Logs a fixed debug line and then starts the activity, skipping a null intent.
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if(intent == null)
                    return;
                context.startActivity(intent);
            }
        });
    }
}
