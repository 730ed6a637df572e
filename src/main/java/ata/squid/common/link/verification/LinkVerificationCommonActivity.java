/*
 * Verification step for linking users: the code from the base activity's boxes is submitted
 * through completeLinkUsers with the request token. A success releases the polling service binding
 * and starts the home screen with NEW_TASK and CLEAR_TOP; a failure shows the friendly message and
 * clears the inputs. The change-email row from the shared layout is hidden for this flow.
 */
package ata.squid.common.link.verification;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;

import com.safedk.android.utils.Logger;

public class LinkVerificationCommonActivity extends VerificationBaseActivity {
    @Override
    public void setupVerificationInstructions() {
        verificationInstructions.setText(R.string.settings_page_account_verify_login_instructions);
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // super.onLogin sets the layout and wires the inputs first; the hide comes after so it
        // acts on the view from that layout.
        super.onLogin();
        changeEmailView.setVisibility(View.GONE);
    }

    @Override
    public void onInputVerificationCode(String verificationCode) {
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog(this, "Loading...");

        core.ataAccountManager.completeLinkUsers(requestAuthToken, verificationCode, new RemoteClient.Callback<Void>() {
            @Override
            public void onSuccess(Void data) throws RemoteClient.FriendlyException {
                ActivityUtils.hideProgressDialog(dialog);
                if (pollingServiceConnection != null) {
                    unbindService(pollingServiceConnection);
                    pollingServiceConnection = null;
                }
                Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                // CLEAR_TOP removes the activities above an existing home instance, which can
                // include this screen, since it does not call finish itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityLogged(LinkVerificationCommonActivity.this, intent);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                setErrorMessageText(failure.friendlyMessage.toString());
                ActivityUtils.hideProgressDialog(dialog);
            }
        });
    }

    /**
     * Logs a fixed debug line and starts the intent unless it is null.
     */
    public static void startActivityLogged(Context context, Intent intent) {
      Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
      if (intent == null) {
        return;
      }
      context.startActivity(intent);
    }
}
