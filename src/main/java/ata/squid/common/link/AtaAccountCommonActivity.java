/*
 * Displays the account's username and opens the change-email and change-password screens. Each
 * screen receives that username under the ATA_USERNAME extra. The username is read from the
 * launching intent in onCreate; the layout, text and button listeners are set up later, in
 * onLogin.
 */
package ata.squid.common.link;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;

import com.safedk.android.utils.Logger;

public class AtaAccountCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.ata_account_username)
    TextView ataUsername;
    @Injector.InjectView(R.id.ata_account_change_email_button)
    TextView changeEmailButton;
    @Injector.InjectView(R.id.ata_account_change_password_button)
    TextView changePasswordButton;
    /**
     * Extra key shared with both change screens, which read the username back from their own
     * intents.
     */
    public static final String ATA_USERNAME = "ata.squid.common.link.ATA_USERNAME";
    protected String ataUsernameString;

    /**
     * Passes on whatever username this screen received; if it was launched without the extra, null
     * is passed on.
     */
    public void changeEmail(View view) {
        Intent intent = ActivityUtils.appIntent(AtaChangeEmailCommonActivity.class);
        intent.putExtra(ATA_USERNAME, ataUsernameString);
        startActivityLogged(this,intent);
    }

    public void changePassword(View view) {
        Intent intent = ActivityUtils.appIntent(AtaChangePasswordCommonActivity.class);
        intent.putExtra(ATA_USERNAME, ataUsernameString);
        startActivityLogged(this,intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Read here so the value is already held when onLogin fills the username field.
        ataUsernameString = getIntent().getStringExtra(ATA_USERNAME);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_account);
        setTitle(R.string.ata_account_title);
        ataUsername.setText(ataUsernameString);
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail(v);
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword(v);
            }
        });
    }

    /**
     * Logs a fixed debug line and then starts the activity, skipping a null intent.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null)
            return;
        context.startActivity(intent);
    }
}
