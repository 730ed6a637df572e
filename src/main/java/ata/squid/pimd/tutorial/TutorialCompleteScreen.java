/*
 * Last tutorial screen. finishTutorial checks the name and, unless it already succeeded, creates
 * the game user. It then calls completeTutorial, whose response is processed as a login packet
 * before the home screen, or a startup notice leading to it, replaces the tutorial. Both server
 * calls share one progress dialog. Either failure goes through showFailure, which re-enables the
 * button so the player can retry. gameUserCreated is the only state kept between attempts.
 */
package ata.squid.pimd.tutorial;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.StartupNoticeCommonActivity;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.StartupNotice;
import ata.squid.pimd.R;

/**
 * End of the tutorial. The player confirms the banner name chosen at the start; the game user is
 * created with it, the tutorial is completed on the server (the response is a full login packet)
 * and the home screen opens, after the startup notice if the server sends one.
 */
public class TutorialCompleteScreen extends TutorialActivity {
    private EditText usernameView;
    private Button finishButton;
    /**
     * Kept across retries, so a failed completion does not try to create the user again.
     */
    private boolean gameUserCreated = false;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        setContentView(R.layout.tutorial_complete);

        usernameView = (EditText) findViewById(R.id.tutorial_complete_username);
        // Pre-filled with the name saved under "tutorial_username" in the tutorial preferences, or
        // empty when none was saved.
        usernameView.setText(getSharedPreferences(NEW_TUTORIAL_PREFS, MODE_PRIVATE).getString("tutorial_username", ""));
        finishButton = (Button) findViewById(R.id.tutorial_complete_finish);
        finishButton.setOnClickListener(v -> finishTutorial());
    }

    /**
     * Back is consumed; the tutorial can only be left by finishing it.
     */
    @Override
    public boolean handleBackPress() {
        return true;
    }

    private void finishTutorial() {
        // Trimmed, so a name of only spaces counts as empty.
        final String username = usernameView.getText().toString().trim();
        // Once the user exists, the name is no longer sent, so the empty check is skipped.
        if (!gameUserCreated && username.length() == 0) {
            ActivityUtils.showAlertDialog(this, "Please enter a name.");
            return;
        }
        // Disabled to stop a second submission while a request is running; only showFailure
        // enables it again.
        finishButton.setEnabled(false);
        final SquidApplication core = SquidApplication.sharedApplication;
        final SkinnedProgressDialog progress = ActivityUtils.showProgressDialog(this, getString(R.string.tutorial_completing));
        // Not cancelable, so the player waits for the server's answer.
        progress.setCancelable(false);

        // A retry after a failed completion goes straight to completion, using the flag set on the
        // earlier success.
        if (gameUserCreated) {
            completeTutorial(core, progress);
            return;
        }
        core.registrationManager.createGameUser(core.getRefreshToken(), username, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // Set before completion starts, so a retry after a completion failure skips user
                // creation; the field is locked because the name can no longer change.
                gameUserCreated = true;
                usernameView.setEnabled(false);
                metricsManager.pingTutorial(getResources().getString(R.string.tutorial_name_chosen_success));
                completeTutorial(core, progress);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                showFailure(progress, failure);
            }
        });
    }

    /**
     * The first land with the first building and the starter item, as the ATM step of the older
     * tutorial sent them.
     */
    private void completeTutorial(final SquidApplication core, final SkinnedProgressDialog progress) {
        core.registrationManager.completeTutorial(core.getRefreshToken(), 1, 38, 2, new RemoteClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                // The login packet is applied before the tutorial storage is cleared and before
                // the next screen is opened.
                core.processLoginPacket(response);
                TutorialStats.clearStorage(TutorialCompleteScreen.this);

                StartupNotice startupNotice = null;
                // In org.json, isNull is true both for a missing key and for an explicit null.
                if (!response.isNull("startup_notice")) {
                    try {
                        startupNotice = StartupNotice.create(StartupNotice.class, response.getJSONObject("startup_notice"));
                    } catch (ModelException | JSONException e) {
                    }
                }

                Intent intent;
                if (startupNotice != null) {
                    intent = ActivityUtils.appIntent(StartupNoticeCommonActivity.class);
                    intent.putExtra("startup_notice", startupNotice);
                    // Tells the notice screen which activity to open after it.
                    intent.putExtra("next_activity", HomeCommonActivity.class);
                } else {
                    intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                }
                // CLEAR_TOP drops the tutorial screens, so back cannot return to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityUtils.hideProgressDialog(progress);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                showFailure(progress, failure);
            }
        });
    }

    private void showFailure(SkinnedProgressDialog progress, RemoteClient.Failure failure) {
        // Once the activity is finishing, the dialog and button are left alone and no alert is
        // shown.
        if (isFinishing()) {
            return;
        }
        ActivityUtils.hideProgressDialog(progress);
        finishButton.setEnabled(true);
        ActivityUtils.showAlertDialog(this, failure.friendlyMessage);
    }
}
