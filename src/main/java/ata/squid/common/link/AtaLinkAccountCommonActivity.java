/*
 * Shows the account-linking login form, optionally prefilled with a username from the launching
 * intent, and sends the entered email and password to the link manager to fetch the player
 * selections tied to that account. On a result it opens LinkSelectionCommonActivity, passing the
 * selections map, the ATA link type and the same credentials so the next screen can finish the
 * link. The login button is disabled for the duration of each request.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.models.player.Player;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class AtaLinkAccountCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_link_account_email)
    public TextView emailField;
    @Injector.InjectView(R.id.ata_link_account_password)
    public TextView passwordField;
    @Injector.InjectView(R.id.ata_link_account_login)
    public View loginButton;
    @Injector.InjectView(R.id.ata_link_account_password_recovery)
    public View passwordRecovery;

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_link_account);

        setTitle("Login");

        // AtaLinkAccountLandingCommonActivity starts this screen with a "username" extra; when it
        // is present the email is filled in and focus moves to the password, so the user only has
        // to type that.
        if (getIntent().hasExtra("username")) {
            emailField.setText(getIntent().getCharSequenceExtra("username"));
            passwordField.requestFocus();
        }

        // Password recovery opens the configured reset URL in whatever app handles ACTION_VIEW for
        // it.
        passwordRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.password_reset_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disabled before the request so repeated taps cannot send duplicate lookups;
                // onComplete below turns it back on.
                loginButton.setEnabled(false);
                // Credentials are captured as final locals, so the callback forwards exactly what
                // was submitted even if the fields change while the request runs.
                final String email = emailField.getText().toString();
                final String password = passwordField.getText().toString();
                core.linkManager.ataGetSelections(email, password, new ProgressCallback<ImmutableMap<Integer, ImmutableList<Player>>>("Confirming...") {

                    @Override
                    protected void onResult(ImmutableMap<Integer, ImmutableList<Player>> result) throws RemoteClient.FriendlyException {
                        Intent i = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                        // The map is keyed by an integer and holds lists of players; it travels as
                        // an extra alongside the link type and credentials.
                        i.putExtra("selections", result);
                        i.putExtra("linkType", LinkManager.ATA);
                        i.putExtra("username", email);
                        i.putExtra("password", password);
                        startActivity(i);
                    }

                    @Override
                    protected void onComplete() {
                        super.onComplete();
                        // Re-enabled only after super.onComplete, once the callback reports the
                        // request finished.
                        loginButton.setEnabled(true);
                    }
                });
            }
        });
    }
}
