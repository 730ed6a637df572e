/*
 * Collects a new email and the account password, and asks the account manager to start an email
 * change. On success it opens the verification screen with the request token and code expiry from
 * the reply. On failure it shows the server's message in the error text and keeps what the user
 * typed. The current email shown and sent is the value of the ATA_USERNAME extra from the
 * launching intent.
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
import ata.squid.common.link.verification.ChangeEmailVerificationCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.models.link.VerificationCodeInfo;

import com.safedk.android.utils.Logger;

public class AtaChangeEmailCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_change_email_current_email)
    private TextView currentEmail;
    @Injector.InjectView(R.id.ata_change_email_new_email)
    protected TextView newEmail;
    @Injector.InjectView(R.id.ata_change_email_password)
    protected TextView password;
    @Injector.InjectView(R.id.ata_change_email_submit)
    protected Button submitButton;
    @Injector.InjectView(R.id.error_message_text)
    private TextView errorMessageText;

    protected String currentEmailString;
    protected String newEmailString;
    protected String passwordString;

    /**
     * Reveals the error text the first time a message is shown; it is never hidden again on this
     * screen.
     */
    private void showErrorMessage(String message) {
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
    }

    /**
     * The progress dialog is shown before the request and hidden in both callbacks, so no path
     * leaves it open.
     */
    private void submitChangeEmail() {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");
        // Argument order is current email, password, then new email, all taken from the fields set
        // in the click handler.
        core.ataAccountManager.initiateEmailChange(currentEmailString, passwordString, newEmailString,
                new RemoteClient.Callback<VerificationCodeInfo>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // The failure's friendly message is shown without clearing the fields, so the user
                // can correct the input and resubmit.
                showErrorMessage(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }
            @Override
            public void onSuccess(VerificationCodeInfo result) {
                ActivityUtils.hideProgressDialog(dialog);
                Intent intent = ActivityUtils.appIntent(ChangeEmailVerificationCommonActivity.class);
                // These extras use literal keys, which the verification screen has to read under
                // exactly the same strings.
                intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", result.requestAuthToken);
                intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", result.codeExpirationTime);
                startActivityLogged(AtaChangeEmailCommonActivity.this,intent);
            }

            // Logs a fixed debug line and then starts the activity; a null intent is ignored.
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if(intent == null)
                    return;
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onLogin() {
        setContentViewWithActionBarShell(R.layout.ata_change_email);
        setTitle(R.string.ata_change_email_title);
        // The username extra is treated as the current email address both for display and for the
        // request.
        currentEmailString = getIntent().getStringExtra(AtaAccountCommonActivity.ATA_USERNAME);
        currentEmail.setText(currentEmailString);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newEmailString = newEmail.getText().toString();
                passwordString = password.getText().toString();
                String errorMessage = null;
                // Both checks set the same message, so one or two empty fields produce the same
                // single error.
                if (passwordString.length() == 0) {
                    errorMessage = getString(R.string.ata_change_email_nonempty_restriction);
                }
                if (newEmailString.length() == 0) {
                    errorMessage = getString(R.string.ata_change_email_nonempty_restriction);
                }
                // On any validation error both inputs are cleared, even if only one was empty.
                if (errorMessage != null) {
                    password.setText("");
                    newEmail.setText("");
                    showErrorMessage(errorMessage);
                } else {
                    submitChangeEmail();
                }
            }
        });
    }

}
