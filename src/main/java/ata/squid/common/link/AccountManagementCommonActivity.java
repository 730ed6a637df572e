/*
 * Shows which external accounts are linked to the current player and lets the user add or open
 * each link. After login the rows stay hidden until linkManager returns a map from link type to
 * display text. That map decides each row's text and click action, and whether device linking is
 * offered. An unlinked Facebook row starts a Facebook login. Its access token is sent to
 * linkManager to fetch selectable players, which then open LinkSelectionCommonActivity.
 * onActivityResult feeds results to the shared callbackManager, which is how the Facebook callback
 * gets the login outcome.
 */
package ata.squid.common.link;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.managers.LinkManager;
import ata.squid.core.models.player.Player;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

public class AccountManagementCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.account_management_ata_title)
    TextView ataTitle;
    @Injector.InjectView(R.id.account_management_ata_details)
    TextView ataDetails;
    @Injector.InjectView(R.id.account_management_ata_sign_up)
    View ataSignUp;
    @Injector.InjectView(R.id.account_management_ata_arrow)
    View ataArrow;
    @Injector.InjectView(R.id.account_management_facebook_title)
    TextView facebookTitle;
    @Injector.InjectView(R.id.account_management_facebook_details)
    TextView facebookDetails;
    @Injector.InjectView(R.id.account_management_facebook_connect)
    View facebookConnect;
    @Injector.InjectView(R.id.account_management_facebook_arrow)
    View facebookArrow;
    @Injector.InjectView(R.id.account_management_device_linking)
    View deviceLinking;

    CallbackManager callbackManager;
    /**
     * Intent extra key that carries the linked username to AtaAccountCommonActivity.
     */
    public static final String ATA_USERNAME = "ata.squid.common.link.ATA_USERNAME";

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.account_management);
        setTitle("Accounts");

        getSharedPreferences("facebook_prefs", MODE_PRIVATE);
        // Used both by facebookConnect when registering the login callback and by onActivityResult
        // when delivering results, so it has to exist before either runs.
        callbackManager = CallbackManager.Factory.create();

        // The rows stay hidden until the link info arrives and their click listeners are set, so
        // none can be tapped without a handler.
        ataSignUp.setVisibility(View.GONE);
        facebookConnect.setVisibility(View.GONE);
        deviceLinking.setVisibility(View.GONE);

        // Cancelling the loading dialog finishes the activity, since this screen has nothing to
        // show without the link info.
        core.linkManager.getLinkDisplayInfo(new ProgressCallback<ImmutableMap<Integer, String>>("Loading...", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }) {
            @Override
            protected void onResult(final ImmutableMap<Integer, String> result) throws RemoteClient.FriendlyException {
                // Both rows become visible whatever the link state. Only their text and click
                // behaviour depend on the result.
                ataSignUp.setVisibility(View.VISIBLE);
                facebookConnect.setVisibility(View.VISIBLE);

                // 20: ATA account link
                if (result.containsKey(20)) {
                    ataTitle.setText("ATA");
                    ataDetails.setText(result.get(20));

                    // A linked account opens the account screen with the username from the map,
                    // while an unlinked one starts sign-up.
                    ataSignUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = ActivityUtils.appIntent(AtaAccountCommonActivity.class);
                            i.putExtra(ATA_USERNAME, result.get(20));
                            startActivity(i);
                        }
                    });
                    // Device linking is offered once at least one account (key 20 or 14) is
                    // linked.
                    deviceLinking.setVisibility(View.VISIBLE);
                } else {
                    ataSignUp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ataSignup();
                        }
                    });
                }

                // 14: Facebook link
                if (result.containsKey(14)) {
                    facebookTitle.setText("Facebook");
                    facebookDetails.setText(result.get(14));
                    // A linked Facebook row gets no click listener and its arrow is hidden, so it
                    // only displays the link.
                    facebookArrow.setVisibility(View.GONE);
                    deviceLinking.setVisibility(View.VISIBLE);
                } else {
                    facebookConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            facebookConnect();
                        }
                    });
                }
            }
        });
    }

    protected void ataSignup() {
        startActivity(ActivityUtils.appIntent(AtaCreateAccountCommonActivity.class));
    }

    /**
     * Registers the login callback and then starts a Facebook login with the read permissions
     * listed in the fb_read_permissions array. Success fetches link selections, cancel does
     * nothing, and an error is shown in an alert.
     */
    private void facebookConnect() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                facebookGetSelections(result);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                ActivityUtils.showAlertDialog(AccountManagementCommonActivity.this, error.getLocalizedMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(this.getResources().getStringArray(R.array.fb_read_permissions)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result lets callbackManager pass the Facebook login outcome to the
        // callback registered in facebookConnect.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void facebookGetSelections(LoginResult login) {
        // Sends the Facebook access token string. The returned map of integer keys to player lists
        // is passed unchanged as the "selections" extra, with FACEBOOK as the link type.
        core.linkManager.facebookGetSelections(login.getAccessToken().getToken(), new ProgressCallback<ImmutableMap<Integer, ImmutableList<Player>>>("Attempting...") {
            @Override
            protected void onResult(ImmutableMap<Integer, ImmutableList<Player>> result) throws RemoteClient.FriendlyException {
                Intent intent = ActivityUtils.appIntent(LinkSelectionCommonActivity.class);
                intent.putExtra("selections", result);
                intent.putExtra("linkType", LinkManager.FACEBOOK);
                startActivity(intent);
            }
        });
    }

    /**
     * The View argument is not used. The method just opens the device linking screen.
     */
    public void goDeviceLinking(View v) {
        startActivity(ActivityUtils.appIntent(DeviceLinkingCommonActivity.class));
    }
}
