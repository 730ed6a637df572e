/*
 * Runs a two-mode Ata Account screen where a pair of tabs switches currentAction between creating
 * a new account and logging in to link an existing one. setCurrentActionViews shows the fields
 * that match the current mode. The confirm button reaches onConfirm, which either validates the
 * sign-up form, gets a reCAPTCHA token and starts account creation, or sends the credentials to
 * fetch linkable players. Each request shows a progress dialog that both of its callbacks hide. On
 * failure the server's friendly message is shown; on success the verification or link selection
 * activity opens with the extras it needs.
 */
package ata.squid.common.link.connect;

import android.content.Intent;
import android.os.BaseBundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.link.LinkSelectionCommonActivity;
import ata.squid.common.link.verification.CreateAccountVerificationCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.models.link.VerificationCodeInfo;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

// Activity for handling the Ata Account information. Allows transitioning between login and signup
public class ConnectAccountCommonActivity extends AccountBaseActivity {
    /**
     * Chosen mode, read by onConfirm and setCurrentActionViews; starts as CREATE_ACCOUNT, may be
     * replaced from the intent in onLogin, and after that only the two tabs change it.
     */
    protected AtaAccountAction currentAction = AtaAccountAction.CREATE_ACCOUNT;

    @Injector.InjectView(R.id.terms_of_service_checkbox)
    public ImageView termsCheckbox;
    @Injector.InjectView(R.id.terms_of_service_fill)
    public ImageView termsCheckboxFill;
    @Injector.InjectView(R.id.terms_of_service_text)
    public TextView termsText;
    @Injector.InjectView(R.id.password_confirm_input)
    protected EditText confirmPasswordInput;
    @Injector.InjectView(R.id.terms_of_service_layout)
    public LinearLayout termsOfServiceLayout;
    @Injector.InjectView(R.id.marketing_checkbox)
    public ImageView marketingCheckbox;
    @Injector.InjectView(R.id.marketing_fill)
    public ImageView marketingCheckboxFill;
    @Injector.InjectView(R.id.marketing_consent_layout)
    public LinearLayout marketingConsentLayout;
    @Injector.InjectView(R.id.login_tab)
    public TextView loginTab;
    @Injector.InjectView(R.id.new_account_tab)
    public TextView newAccountTab;

    /**
     * Intent extra key whose value must be a constant name such as "LINK_ACCOUNT", because onLogin
     * parses it with AtaAccountAction.fromString.
     */
    public static final String ATA_CONNECT_ACCOUNT_INITIAL_ACTION = "ATA_CONNECT_ACCOUNT_INITIAL_ACTION";

    /**
     * recaptchaToken is null when reCAPTCHA failed, and the request is sent anyway; the callback
     * then either shows the error or moves on to code verification.
     */
    private void initiateAccountCreation(String username, String password, boolean marketingConsent, String recaptchaToken, SkinnedProgressDialog dialog) {
        core.ataAccountManager.initiateAccountCreation(
                username, password, marketingConsent, recaptchaToken, new RemoteClient.Callback<VerificationCodeInfo>() {
                    // Handle failures during account creation
                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                        setErrorMessageText(failure.friendlyMessage.toString());
                        ActivityUtils.hideProgressDialog(dialog);
                    }

                    // On a successful result, put the verification code data into the intent and go to the verification activity
                    @Override
                    public void onSuccess(VerificationCodeInfo verificationInfo) {
                        ActivityUtils.hideProgressDialog(dialog);

                        Intent intent = ActivityUtils.appIntent(CreateAccountVerificationCommonActivity.class);
                        // The verification screen receives the request token and the code expiry
                        // under these literal keys.
                        intent.putExtra("ATA_VERIFICATION_REQUEST_AUTH_TOKEN", verificationInfo.requestAuthToken);
                        intent.putExtra("ATA_VERIFICATION_CODE_EXPIRATION", verificationInfo.codeExpirationTime);
                        startActivity(intent);
                    }
                });
    }

    private void submitCreateAccount() {
        // Checkbox state lives only in the fill image's visibility, so VISIBLE means checked.
        boolean termsOfService = termsCheckboxFill.getVisibility() == View.VISIBLE;
        boolean marketingConsent = marketingCheckboxFill.getVisibility() == View.VISIBLE;
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordConfirm = confirmPasswordInput.getText().toString();

        // Checks run in this order and stop at the first failure. With both password fields empty
        // and terms checked, the match test passes because "" equals "", so the empty-field
        // message is the one shown.
        if (!password.equals(passwordConfirm)) {
            setErrorMessageText("Passwords do not match.");
            return;
        }
        if (!termsOfService) {
            setErrorMessageText("Please agree to the terms of service and privacy policy.");
            return;
        }
        if (username.isEmpty() || password.isEmpty()) {
            setErrorMessageText("Please enter a username and password.");
            return;
        }
        // The dialog appears only after validation passes, and each callback of the creation
        // request hides it.
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Creating Account...");
        // Clears an earlier error while the request runs; INVISIBLE keeps the view's space so the
        // layout does not shift.
        errorMessageText.setVisibility(View.INVISIBLE);
        // Completion fires whether or not a token was obtained, so account creation is attempted
        // after every successful validation.
        core.recaptchaManager.execute("initiate_ata_id_creation").addOnCompleteListener(token -> {
            // If reCAPTCHA did not succeed, proceed without a token.
            String possibleToken = token.isSuccessful() ? token.getResult() : null;
            initiateAccountCreation(username, password, marketingConsent, possibleToken, dialog);
        });
    }

    /**
     * Unlike sign-up, nothing is checked locally, so empty values go straight to the server, whose
     * failure message is then shown.
     */
    private void submitLinkAccount() {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Logging in...");
        errorMessageText.setVisibility(View.INVISIBLE);
        core.ataAccountManager.getSelections(username, password, new RemoteClient.Callback<ImmutableMap<Integer, ImmutableList<Player>>>() {
            // Handle failures due to a username/password issue
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }

            // On success, bring the user to the link selection page to select the correct players
            @Override
            public void onSuccess(ImmutableMap<Integer, ImmutableList<Player>> players) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);

                Intent linkSelectionIntent = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                // Maps each Integer key to the players returned for it; the next screen also gets
                // the link type and the raw credentials so it can finish the link.
                linkSelectionIntent.putExtra("selections", players);
                linkSelectionIntent.putExtra("linkType", LinkManager.ATA);
                linkSelectionIntent.putExtra("username", username);
                linkSelectionIntent.putExtra("password", password);

                startActivity(linkSelectionIntent);
            }
        });
    }

    /**
     * Flips between VISIBLE and INVISIBLE; a GONE view counts as not visible and becomes VISIBLE.
     */
    private void toggleFillVisibility(ImageView view) {
        boolean isVisible = view.getVisibility() == View.VISIBLE;
        view.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void initializeOnClickListeners() {
        // Calling super first keeps the confirm and forgot-password listeners from the base class.
        super.initializeOnClickListeners();

        termsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFillVisibility(termsCheckboxFill);
            }
        });

        marketingCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFillVisibility(marketingCheckboxFill);
            }
        });

        newAccountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the mode really changes, so tapping the active tab does not clear
                // an error that is showing.
                if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
                    currentAction = AtaAccountAction.CREATE_ACCOUNT;
                    setCurrentActionViews();
                }
            }
        });

        loginTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAction == AtaAccountAction.CREATE_ACCOUNT) {
                    currentAction = AtaAccountAction.LINK_ACCOUNT;
                    setCurrentActionViews();
                }
            }
        });
    }

    @Override
    public void onConfirm() {
        // A null currentAction matches neither branch, so the button then does nothing.
        if (currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            submitCreateAccount();
        } else if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
            submitLinkAccount();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {

        // The layout must be set before super.onLogin, which attaches listeners and fills the
        // username field.
        setContentViewWithActionBarShell(R.layout.ata_connect_account);
        super.onLogin();

        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key gives CREATE_ACCOUNT, while a value naming no constant makes
            // fromString return null.
            currentAction = AtaAccountAction.fromString(extras.getString(ATA_CONNECT_ACCOUNT_INITIAL_ACTION, AtaAccountAction.CREATE_ACCOUNT.name()));
        }


        // Lets links inside the terms text respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs after the base class already did so, writing savedUsername into the field again.
        setupInputFields();
        setCurrentActionViews();
    }

    /**
     * Hides any error, then shows the sign-up extras or the forgot-password button according to
     * the mode; INVISIBLE rather than GONE keeps the form's layout size the same in both modes.
     */
    public void setCurrentActionViews() {
        errorMessageText.setVisibility(View.INVISIBLE);

        if (currentAction == AtaAccountAction.CREATE_ACCOUNT) {
            termsOfServiceLayout.setVisibility(View.VISIBLE);
            marketingConsentLayout.setVisibility(View.VISIBLE);
            forgotPasswordButton.setVisibility(View.INVISIBLE);
            passwordInput.setHint(R.string.settings_page_account_password_hint);
            confirmationButton.setText(R.string.settings_page_account_sign_up);
            confirmPasswordInput.setVisibility(View.VISIBLE);
        } else if (currentAction == AtaAccountAction.LINK_ACCOUNT) {
            termsOfServiceLayout.setVisibility(View.INVISIBLE);
            marketingConsentLayout.setVisibility(View.INVISIBLE);
            forgotPasswordButton.setVisibility(View.VISIBLE);
            passwordInput.setHint(R.string.settings_page_account_login_password_hint);
            confirmationButton.setText(R.string.settings_page_account_log_in);
            confirmPasswordInput.setVisibility(View.INVISIBLE);
        }
    }

}
