/*
 * Offers email-only sign-up, with links to password sign-up and to login. On sign-up the email is
 * trimmed and checked for emptiness, then the server is asked which login methods exist for it. If
 * the email already has a password or email method, the user is offered the login landing screen,
 * prefilled with that email. Otherwise the marketing consent is sent and a magic link is
 * requested. The result code chooses between a toast and the email-sent screen in its sign-up
 * mode. The password redirect passes the email and the consent on to
 * AtaCreateAccountCommonActivity.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.models.link.MagicLinkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtaCreateAccountLandingCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.ata_create_account_landing_email)
    TextView email;
    @Injector.InjectView(R.id.ata_create_account_landing_marketing_checkbox)
    private CheckBox marketingCheckbox;
    @Injector.InjectView(R.id.ata_create_account_landing_password_redirect)
    private Button passwordRedirectButton;
    @Injector.InjectView(R.id.ata_create_account_landing_sign_up_only_email)
    private TextView signUpButtonOnlyEmail;
    @Injector.InjectView(R.id.ata_create_account_landing_login)
    private TextView loginButton;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_create_account_landing);
        setTitle("Sign Up");

        loginButton.setOnClickListener((View v) -> startActivity(ActivityUtils.appIntent(AtaLinkAccountLandingCommonActivity.class)));

        // Html.fromHtml turns the u tag into underlined button text.
        passwordRedirectButton.setText(Html.fromHtml("<u>Sign up with a password instead</u>"));

        passwordRedirectButton.setOnClickListener((View v) -> {
            Intent intent = ActivityUtils.appIntent(AtaCreateAccountCommonActivity.class);
            // A blank email such as "   " sends no email extra. Any other value is passed exactly
            // as typed, without trimming.
            if (!email.getText().toString().trim().equals("")) {
                intent.putExtra("email", email.getText().toString());
            }

            // Consent is always passed, so the password form's checkbox matches this one.
            intent.putExtra("marketingConsent", marketingCheckbox.isChecked());
            startActivity(intent);
        });

        signUpButtonOnlyEmail.setOnClickListener((View v) -> {
            String badFormMsg = null;
            String emailPadded = email.getText().toString().trim();
            email.setText(emailPadded);

            if (emailPadded.length() == 0) {
                badFormMsg = getString(R.string.ata_create_account_nonempty_email_restriction);
            }

            if (badFormMsg == null) {
                createAccountOnlyEmail();
            } else {
                final InfoAlertDialog dialog = new InfoAlertDialog(AtaCreateAccountLandingCommonActivity.this);
                dialog.setTitle(R.string.ata_create_account_bad_form_title);
                dialog.setMessage(badFormMsg);
                dialog.setCancelable(false);
                dialog.setCancel(false);
                dialog.setOkButton(ActivityUtils.tr(R.string._ok), (View v2) -> dialog.dismiss());
                dialog.show();
            }
        });
    }

    void createAccountOnlyEmail() {
        // This is a plain callback with no progress dialog. A failed lookup only shows a toast.
        core.loginManager.getAtaIdLoginMethods(email.getText().toString(), new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    final JSONArray methods = response.getJSONArray("methods");
                    boolean hasAccount = false;
                    boolean hasEmail = false;
                    boolean hasPassword = false;

                    // Only "password" and "email" count as methods. Other strings are ignored, so
                    // ["email"] means an account exists, while [] or ["other"] leads on to
                    // sign-up.
                    for (int i = 0; i < methods.length(); i++) {
                        if (methods.getString(i).equals("password")) {
                            hasPassword = true;
                        } else if (methods.getString(i).equals("email")) {
                            hasEmail = true;
                        }
                    }

                    if (hasPassword || hasEmail) {
                        hasAccount = true;
                    }

                    // No matching method means the email is free, so the magic link sign-up goes
                    // ahead.
                    if (!hasAccount) {
                        submitCreateAccountOnlyEmail();
                    } else {
                        final CharSequence message = "This email has been used to register an ATA ID. Try login instead?";

                        ActivityUtils.showConfirmationDialog(
                                AtaCreateAccountLandingCommonActivity.this,
                                message,
                                R.string.yes,
                                R.string._cancel,
                                (View v) -> {
                                    // The email travels as "username" inside a nested "prevParams"
                                    // bundle. Choosing cancel leaves the user on this screen.
                                    Intent intent = ActivityUtils.appIntent(AtaLinkAccountLandingCommonActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("username", email.getText().toString());
                                    intent.putExtra("prevParams", bundle);
                                    startActivity(intent);
                                },
                                (View v) -> {
                                },
                                "Account already exists"
                        );
                    }
                } catch (JSONException e) {
                    // A response without a readable methods array ends the handler with no dialog
                    // or navigation.
                    return;
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                ActivityUtils.makeToast(AtaCreateAccountLandingCommonActivity.this, "Failed to get login method", Toast.LENGTH_LONG).show();
            }
        });
    }

    void submitCreateAccountOnlyEmail() {
        // As on the password form, consent is sent first. Its result is ignored, and the magic
        // link request does not wait for it.
        core.loginManager.updateMarketingConsent(email.getText().toString(),
                marketingCheckbox.isChecked(),
                new ProgressCallback<Void>() {
                    @Override
                    protected void onResult(Void nothing) {
                    }
                });

        core.linkManager.sendMagicLink(email.getText().toString(), new ProgressCallback<MagicLinkResult>() {
            @Override
            protected void onResult(MagicLinkResult result) {
                // The result code is compared with resource integers. A code matching none of the
                // three does nothing, and unlike the password form, this activity is not finished
                // after the link is sent.
                if (result.result == getResources().getInteger(R.integer.account_already_linked)) {
                    ActivityUtils.makeToast(
                            AtaCreateAccountLandingCommonActivity.this,
                            getString(R.string.send_magic_link_already_linked),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (result.result == getResources().getInteger(R.integer.max_magic_link_request_reached)) {
                    ActivityUtils.makeToast(
                            AtaCreateAccountLandingCommonActivity.this,
                            getString(R.string.send_magic_link_max_request_reached),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (result.result == getResources().getInteger(R.integer.magic_link_sent)) {
                    Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                    Bundle bundle = new Bundle();
                    // The resource integer selects the sign-up variant of the email-sent screen,
                    // along with the trimmed email.
                    bundle.putInt("type", AtaCreateAccountLandingCommonActivity.this.getResources().getInteger(R.integer.email_sent_type_sign_up));
                    bundle.putString("email", email.getText().toString());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
    }
}
