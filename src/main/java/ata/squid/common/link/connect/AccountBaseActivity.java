/*
 * Base for the Ata Account screens. The confirm button calls the subclass's onConfirm, and the
 * forgot-password button opens the reset URL. onLogin sets the title, attaches both listeners and
 * fills the username field, so both subclasses set their layout before calling it. savedUsername
 * carries the typed name from onPause back into the field.
 */
package ata.squid.common.link.connect;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

import com.qwerjk.better_text.MagicTextView;

// Activity for handling the Ata Account information. See LoginAccountCommon Activity and ConnectAccountCommonActivity for implementations.
public abstract class AccountBaseActivity extends BaseActivity {
    @Injector.InjectView(R.id.username_input)
    protected EditText usernameInput;
    @Injector.InjectView(R.id.password_input)
    protected EditText passwordInput;
    @Injector.InjectView(R.id.confirmation_button)
    protected TextView confirmationButton;
    @Injector.InjectView(R.id.error_message_text)
    protected TextView errorMessageText;
    @Injector.InjectView(R.id.forgot_password_button)
    public MagicTextView forgotPasswordButton;

    /**
     * Username carried from onPause to setupInputFields; subclasses may preset it before onLogin.
     */
    protected String savedUsername;

    public void initializeOnClickListeners() {
        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String passwordResetUrl = getResources().getString(R.string.password_reset_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(passwordResetUrl)));
            }
        });

    }

    public abstract void onConfirm();

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setTitle(R.string.settings_page_account_activity_title);
        initializeOnClickListeners();
        setupInputFields();
    }

    @Override
    public void onPause() {
        // The check lets onPause run when the view was never bound, keeping the earlier
        // savedUsername.
        if (usernameInput != null) {
            savedUsername = usernameInput.getText().toString();
        }
        super.onPause();
    }

    public void setErrorMessageText(String message){
        // Shown again on every call because ConnectAccountCommonActivity hides it when a request
        // starts or the mode changes.
        errorMessageText.setVisibility(View.VISIBLE);
        errorMessageText.setText(message);
    }

    public void setupInputFields() {
        // A null savedUsername leaves the field empty.
        usernameInput.setText(savedUsername);
    }
}
