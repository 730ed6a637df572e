/*
 * Signs the user up for a new account with an email and a password. The email field and the
 * marketing checkbox can be prefilled from the "email" and "marketingConsent" extras that the
 * landing screen sends. On tap, the form checks that neither field is empty and shows one error
 * dialog if one is. A valid form sends the marketing consent and then the create-account request.
 * When creation succeeds, the activity drops any polling service connection and opens the
 * email-sent screen in its verify mode. It then finishes itself.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.InfoAlertDialog;

public class AtaCreateAccountCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.ata_create_account_email)
    private TextView email;
    @Injector.InjectView(R.id.ata_create_account_password)
    private TextView password;
    @Injector.InjectView(R.id.ata_create_account_sign_up)
    private TextView signUpButton;
    @Injector.InjectView(R.id.ata_create_account_login)
    private TextView loginButton;
    @Injector.InjectView(R.id.ata_create_account_marketing_checkbox)
    private CheckBox marketingCheckbox;

    String emailString;
    String passwordString;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_create_account);
        setTitle("Sign Up");

        loginButton.setOnClickListener((View v) -> startActivity(ActivityUtils.appIntent(AtaLinkAccountCommonActivity.class)));

        if (getIntent().hasExtra("email")) {
            email.setText(getIntent().getCharSequenceExtra("email"));
            // With the email already filled in, focus moves to the password field.
            password.requestFocus();
        }

        if (getIntent().hasExtra("marketingConsent")) {
            marketingCheckbox.setChecked(getIntent().getBooleanExtra("marketingConsent", false));
        }

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailString = email.getText().toString();
                passwordString = password.getText().toString();
                String badFormMsg = null;

                // The email is checked first, so only one message is shown. If both fields are
                // empty, the user sees the email message.
                if (emailString.length() == 0) {
                    badFormMsg = getString(R.string.ata_create_account_nonempty_email_restriction);
                } else if (passwordString.length() == 0) {
                    badFormMsg = getString(R.string.ata_create_account_nonempty_password_restriction);
                }

                if (badFormMsg == null) {
                    submitCreateAccount();
                } else {
                    // Clear out the password field.
                    password.setText("");

                    final InfoAlertDialog dialog = new InfoAlertDialog(AtaCreateAccountCommonActivity.this);
                    dialog.setTitle(R.string.ata_create_account_bad_form_title);
                    dialog.setMessage(badFormMsg);
                    // The dialog is marked non-cancelable, so the user closes it with the OK
                    // button.
                    dialog.setCancelable(false);
                    dialog.setOkButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancel(false);
                    dialog.show();
                }
            }
        });
    }

    void submitCreateAccount() {
        // The consent update is sent before the account request and independently of it. Its
        // result is ignored, and the account request does not wait for it.
        core.loginManager.updateMarketingConsent(email.getText().toString(),
                marketingCheckbox.isChecked(),
                new ProgressCallback<Void>() {
                    @Override
                    protected void onResult(Void nothing) {
                    }
                });

        core.linkManager.ataCreateAccount(email.getText().toString(), password.getText().toString(), new ProgressCallback<Void>("Creating account...") {
            @Override
            protected void onResult(Void nothing) throws RemoteClient.FriendlyException {
                // Any polling service binding this activity holds is released and cleared before
                // it leaves.
                if (pollingServiceConnection != null) {
                    unbindService(pollingServiceConnection);
                    pollingServiceConnection = null;
                }

                Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                Bundle bundle = new Bundle();
                // The resource integer chooses the verify variant of the email-sent screen. The
                // landing screen passes the sign-up variant instead.
                bundle.putInt("type", AtaCreateAccountCommonActivity.this.getResources().getInteger(R.integer.email_sent_type_verify));
                bundle.putString("email", email.getText().toString());
                intent.putExtras(bundle);

                startActivity(intent);
                // Finishing here means Back from the email-sent screen does not return to the
                // filled-in form.
                finish();
            }
        });
    }
}
