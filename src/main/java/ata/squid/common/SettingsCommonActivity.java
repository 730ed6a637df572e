/*
 * Shows the preference screen from XML, with two rows that open the account management and blocked
 * users screens. While the screen is visible it binds to PollingService through an empty
 * connection, so the binding exists only to create the service or keep it running. The connection
 * is held in a field so that onPause or onStop can unbind it once and clear it. UICallback and
 * ProgressCallback adapt RemoteClient callbacks for this screen. A result is handed to onResult,
 * errors become an alert dialog, and onComplete runs afterwards, which ProgressCallback uses to
 * hide its dialog.
 */
package ata.squid.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.Window;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.link.AccountManagementCommonActivity;
import ata.squid.common.settings.BlockedUsersCommonActivity;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.PollingService;

public class SettingsCommonActivity extends PreferenceActivity {
    /**
     * Set by onResume and reset to null after unbinding, so the null checks stop a second unbind
     * of the same connection.
     */
    private ServiceConnection pollingServiceConnection = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);

        addPreferencesFromResource(R.xml.prefs);

        findViewById(R.id.prefs_account_management).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(AccountManagementCommonActivity.class));
            }
        });
        findViewById(R.id.prefs_blocked_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ActivityUtils.appIntent(BlockedUsersCommonActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The new connection is stored in the same expression that binds it. BIND_AUTO_CREATE
        // starts the service if it is not already running.
        bindService(new Intent(this, PollingService.class), pollingServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbinds whatever binding onPause left in place, for example when the activity stops
        // while the screen is still on.
        if (pollingServiceConnection != null) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only unbind here once the screen has gone off
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // While the screen is still on, the binding is kept until onStop.
        if (!power.isScreenOn() && pollingServiceConnection != null) {
            unbindService(pollingServiceConnection);
            pollingServiceConnection = null;
        }
    }

    /**
     * Base for request callbacks that update this screen. Subclasses implement onResult, and they
     * can override onComplete for cleanup that must run after either outcome.
     */
    protected abstract class UICallback<E> implements RemoteClient.Callback<E> {
        @Override
        public void onSuccess(E t) {
            // A successful reply runs onResult and then onComplete. If onResult throws
            // FriendlyException, onComplete is skipped here but still runs through onFailure, so
            // it runs once per reply.
            try {
                onResult(t);
                onComplete();
            } catch (RemoteClient.FriendlyException e) {
                // Wraps the thrown exception in a Failure carrying the invalid-response text, so
                // the user sees the same alert dialog as for a failed request.
                onFailure(new RemoteClient.Failure(ActivityUtils.trPlain(R.string.settings_invalid_response), e));
            }
        }

        @Override
        public void onFailure(RemoteClient.Failure failure) {
            CharSequence errorMsg = failure.friendlyMessage;

            final SkinnedAlertDialog dialog = new SkinnedAlertDialog(SettingsCommonActivity.this);
            dialog.setMessage(errorMsg);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.addButton(ActivityUtils.tr(R.string._ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ActivityUtils.showDialog(SettingsCommonActivity.this, dialog);

            // Runs after the dialog is shown so that cleanup, such as hiding a progress dialog,
            // also happens on failure.
            onComplete();
        }

        protected abstract void onResult(E result) throws RemoteClient.FriendlyException;

        protected void onComplete() {
        }
    }

    protected abstract class ProgressCallback<E> extends UICallback<E> {
        private SkinnedProgressDialog dlg = null;

        private ProgressCallback() {
        }

        /**
         * The progress dialog appears when the callback is constructed, normally just before the
         * request is sent, and stays until onComplete hides it.
         */
        public ProgressCallback(CharSequence text) {
            dlg = ActivityUtils.showProgressDialog(SettingsCommonActivity.this, text);
        }

        @Override
        protected void onComplete() {
            ActivityUtils.hideProgressDialog(dlg);
        }
    }
}
