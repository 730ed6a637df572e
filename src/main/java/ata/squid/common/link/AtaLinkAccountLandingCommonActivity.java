/*
 * First step of account linking: takes an email, asks the login manager which login methods exist
 * for it, and routes the user accordingly. A response listing "email" without "password" sends a
 * magic link through the link manager and, once the server reports it was sent, opens
 * EmailSentCommonActivity in login mode. Any other parsed response opens
 * AtaLinkAccountCommonActivity with the username so the password can be entered there.
 */
package ata.squid.common.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.models.link.MagicLinkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtaLinkAccountLandingCommonActivity extends BaseActivity {

  @Injector.InjectView(R.id.ata_link_account_landing_email)
  public TextView emailField;
  @Injector.InjectView(R.id.ata_link_account_landing_login)
  public View loginButton;

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    setContentViewWithActionBarShell(R.layout.ata_link_account_landing);

    setTitle("Login");

    // A "prevParams" bundle, when passed, prefills the email with its "username" entry.
    if (getIntent().hasExtra("prevParams")) {
      final Bundle extras = getIntent().getBundleExtra("prevParams");
      emailField.setText(extras.getCharSequence("username"));
    }

    // Keeps a reference to the activity for the toast in the callback, where this refers to the
    // anonymous callback object.
    final AtaLinkAccountLandingCommonActivity activity = this;
    loginButton.setOnClickListener(view -> {
      // The button is disabled while the lookup runs and is enabled again once the lookup fails
      // or is handled, or once the magic link request returns a result.
      loginButton.setEnabled(false);
      final String username = emailField.getText().toString();

      core.loginManager.getAtaIdLoginMethods(
              emailField.getText().toString(),
              new RemoteClient.Callback<JSONObject>() {

                @Override
                public void onSuccess(JSONObject outcome) {
                  boolean hasPassword = false;
                  boolean hasEmail = false;
                  boolean hasOther = false;
                  try {
                    // A missing or non-array "methods" key throws JSONException; the button is
                    // then re-enabled and nothing else happens.
                    final JSONArray methods = outcome.getJSONArray("methods");
                    for (int i = 0; i < methods.length(); i++) {
                      if (methods.getString(i).equals("password")) {
                        hasPassword = true;
                      } else if (methods.getString(i).equals("email")) {
                        hasEmail = true;
                      }
                    }
                  } catch (JSONException e) {
                    loginButton.setEnabled(true);
                    return;
                  }

                  // Since the first clause requires no password, this holds only when "email" was
                  // listed and "password" was not: ["email"] goes to the magic link, while
                  // ["email","password"] or an empty list opens the password screen.
                  if (!hasPassword && (hasPassword || hasEmail || hasOther)) {
                    magicLinkLogin(username);
                  } else {
                    Intent intent = ActivityUtils.appIntent(AtaLinkAccountCommonActivity.class);
                    intent.putExtra("username", username);
                    startActivity(intent);
                    // Re-enabled right away because the password screen owns the rest of the flow.
                    loginButton.setEnabled(true);
                  }
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                  loginButton.setEnabled(true);
                  ActivityUtils.makeToast(activity, "Failed to get login method", Toast.LENGTH_LONG).show();
                }
              }
      );
    });
  }

  /**
   * Asks the link manager to email a magic link for username and reacts to the numeric result code
   * by comparing it with integer resources.
   */
  protected void magicLinkLogin(final String username) {
    core.linkManager.sendMagicLink(
            username,
            new BaseActivity.ProgressCallback<MagicLinkResult>() {
              @Override
              protected void onResult(MagicLinkResult data) {
                loginButton.setEnabled(true);
                // Only two codes are handled; any other result just re-enables the button with no
                // message.
                if (data.result == getResources().getInteger(R.integer.email_does_not_exist)) {
                  ActivityUtils.makeToast(
                          AtaLinkAccountLandingCommonActivity.this,
                          "This email is not registered.",
                          Toast.LENGTH_LONG).show();
                } else if (data.result == getResources().getInteger(R.integer.magic_link_sent)) {
                  ActivityUtils.makeToast(
                          AtaLinkAccountLandingCommonActivity.this,
                          "Check your email inbox to login!",
                          Toast.LENGTH_LONG).show();
                  Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                  Bundle extras = new Bundle();
                  // The type tells EmailSentCommonActivity which title and message to show.
                  extras.putInt("type", getResources().getInteger(R.integer.email_sent_type_login));
                  extras.putString("email", username);
                  intent.putExtras(extras);
                  startActivity(intent);
                }
              }
            });
  }
}
