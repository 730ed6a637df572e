/*
 * The whole screen is set up in onLogin after the base class's login work, not in onCreate. It
 * restores any name saved earlier in the tutorial preferences. start validates the name, saves it
 * and hands the incoming extras to TutorialQuadActivity. The existing-account button restarts the
 * application and returns ATA_LOGIN to the caller.
 */
package ata.squid.common.tutorial;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.tutorial.TutorialQuadActivity;
import ata.squid.util.UsernameInputFilter;

/**
 * First tutorial screen for a new player: the name for their banner. It is only kept in the
 * tutorial preferences ("tutorial_username", shown during the tutorial); the game user is created
 * with it when the tutorial completes. A player with an account can go back to log in instead.
 */
public class ChooseBannerCommonActivity extends TutorialActivity {
    /**
     * Created in onLogin; start reads it, so a click can only arrive after onLogin has run.
     */
    private EditText usernameView;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentView(R.layout.tutorial_choose_banner);

        usernameView = (EditText) findViewById(R.id.tutorial_choose_banner_username);
        // The length cap comes from the username_max_length resource. InputFilters also apply to
        // setText, so the restored name below is passed through both filters too.
        usernameView.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.username_max_length)), new UsernameInputFilter() });
        SharedPreferences prefs = getSharedPreferences(NEW_TUTORIAL_PREFS, MODE_PRIVATE);
        // Empty on the first visit, when nothing is saved under the key yet.
        usernameView.setText(prefs.getString("tutorial_username", ""));

        findViewById(R.id.tutorial_choose_banner_start).setOnClickListener(v -> start());
        findViewById(R.id.tutorial_choose_banner_existing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As on the username screen: the login screen takes over with the account login.
                SquidApplication.sharedApplication.restart();
                // Set after the restart call and before finish, so the caller receives ATA_LOGIN
                // as this activity's result.
                setResult(LoginCommonActivity.ATA_LOGIN);
                finish();
            }
        });
    }

    private void start() {
        // Trimmed first, so a name of only spaces is refused as empty and saved names carry no
        // outer spaces.
        String username = usernameView.getText().toString().trim();
        if (username.length() == 0) {
            ActivityUtils.showAlertDialog(this, "Please enter a name.");
            return;
        }
        // commit() writes synchronously and returns only after the write, so the name is stored
        // before the next screen starts.
        getSharedPreferences(NEW_TUTORIAL_PREFS, MODE_PRIVATE).edit()
                .putString("tutorial_username", username).commit();

        // Incoming extras (link info, startup notice) go on with the tutorial.
        Intent intent = ActivityUtils.appIntent(TutorialQuadActivity.class);
        // getExtras() is null when the intent carried none; then the tutorial starts without
        // extras.
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing removes this screen, so Back from the tutorial doesn't return to the name
        // entry.
        finish();
    }
}
