/*
 * Shared success screen for account flows: onLogin lays out the page, wires the OK button and lets
 * the subclass set the message. OK and back both go to the home screen through goHome, which
 * subclasses may extend.
 */
package ata.squid.common.link.success;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;

import com.safedk.android.utils.Logger;

public abstract class AccountSuccessBaseActivity extends BaseActivity {
    @Injector.InjectView(R.id.ata_account_success_text)
    protected TextView message;

    @Injector.InjectView(R.id.ok_button)
    protected TextView okButton;


    /**
     * NEW_TASK with CLEAR_TOP removes the activities above an existing home instance in the task;
     * this screen then finishes itself.
     */
    public void goHome() {
        Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityLogged(this, intent);
        finish();
    }

    @Override
    public boolean handleBackPress() {
        // Back does the same as OK, and true marks the press as handled.
        goHome();
        return true;
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.ata_account_success);
        setTitle(R.string.settings_page_account_activity_title);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        // Runs last, after the layout holding message has been set.
        setMessageText();
    }

    public abstract void setMessageText();

    /**
     * Logs a fixed debug line, then starts the intent; a null intent is dropped without starting
     * anything.
     */
    public static void startActivityLogged(Context context, Intent intent) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
      if (intent == null) {
        return;
      }
      context.startActivity(intent);
    }
}
