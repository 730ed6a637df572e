/*
 * Login entry screen that takes an email, looks up which login methods the account has, and either
 * emails a login magic link or opens AtaLoginAccountCommonActivity for a password. The password
 * screen is started for a result with LoginCommonActivity.ATA_LOGIN_REQUEST, and an OK reply is
 * passed unchanged to this activity's own caller, so the credentials reach whoever started this
 * screen. After a magic link is sent it opens EmailSentCommonActivity and finishes. Backing out
 * returns GUEST_LOGIN, the same code the password screen uses.
 */
package ata.squid.common.link;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.link.MagicLinkResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

public class AtaLoginAccountLandingCommonActivity extends FragmentActivity {

    private TextView email;
    private TextView loginButton;
    private SquidApplication core;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ata_link_account_landing);
        // Cached from the shared application instance; the click handler and magicLinkLogin reach
        // the login and link managers through it.
        core = SquidApplication.sharedApplication;

        email = (TextView) findViewById(R.id.ata_link_account_landing_email);
        loginButton = (TextView) findViewById(R.id.ata_link_account_landing_login);

        if (getIntent().hasExtra("prevParams")) {
            final Bundle extras = getIntent().getBundleExtra("prevParams");
            email.setText(extras.getCharSequence("username"));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // bring up the keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

        this.findViewById(R.id.login_actionbar).setVisibility(View.VISIBLE);

        loginButton.setText("Login");
        // The button is never disabled here, so each tap starts a new lookup.
        loginButton.setOnClickListener(view -> {
            final String username = email.getText().toString();

            core.loginManager.getAtaIdLoginMethods(
              email.getText().toString(),
              new RemoteClient.Callback<JSONObject>() {
                  @Override
                  public void onSuccess(JSONObject outcome) {
                      boolean hasPassword = false;
                      boolean hasEmail = false;
                      boolean hasOther = false;
                      try {
                        final JSONArray methods = outcome.getJSONArray("methods");
                        for (int i = 0; i < methods.length(); i++) {
                            if (methods.getString(i).equals("password")) {
                                hasPassword = true;
                            } else if (methods.getString(i).equals("email")) {
                                hasEmail = true;
                            }
                        }
                      } catch (JSONException e) {
                          // Malformed lookup data is dropped: no navigation and no message.
                          return;
                      }

                     // Same routing rule as the link flow: only a list with "email" and without
                     // "password" triggers the magic link; anything else, including an empty list,
                     // goes to the password screen.
                     if (!hasPassword && (hasPassword || hasEmail || hasOther)) {
                         magicLinkLogin(username);
                     } else {
                         Intent intent = ActivityUtils.appIntent(AtaLoginAccountCommonActivity.class);
                         // The username travels in a "prevParams" bundle, which the password
                         // screen reads to prefill the email and focus the password.
                         Bundle extras = new Bundle();
                         extras.putString("username", username);
                         intent.putExtra("prevParams", extras);
                         startActivityForResult(intent, LoginCommonActivity.ATA_LOGIN_REQUEST);
                     }
                  }

                  @Override
                  public void onFailure(RemoteClient.Failure failure) {
                      // A failed lookup leaves the screen unchanged and shows no message.
                      return;
                  }
              }
            );
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK for ATA_LOGIN_REQUEST is forwarded, with the returned intent holding
        // username and password; any other code leaves this screen open.
        if (requestCode == LoginCommonActivity.ATA_LOGIN_REQUEST && resultCode == RESULT_OK) {
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        this.setResult(LoginCommonActivity.GUEST_LOGIN);
        this.finish();
    }

    /**
     * Toasts first because the send may take a while; the refresh token from core is sent along
     * with the username.
     */
    protected void magicLinkLogin(final String username) {
        ActivityUtils.makeToast(
          AtaLoginAccountLandingCommonActivity.this,
          "Sending... please wait.",
          Toast.LENGTH_LONG).show();
        core.linkManager.sendLoginMagicLink(
          username,
          core.getRefreshToken(),
          new RemoteClient.ProcessingCallback<MagicLinkResult>() {
              @Override
              public void onSuccess(MagicLinkResult data) {
                  // Unlike the link flow, every code other than email_does_not_exist is treated as
                  // sent.
                  if (data.result == getResources().getInteger(R.integer.email_does_not_exist)) {
                      ActivityUtils.makeToast(
                        AtaLoginAccountLandingCommonActivity.this,
                        "This email is not registered.",
                        Toast.LENGTH_LONG).show();
                  } else {
                      Intent intent = ActivityUtils.appIntent(EmailSentCommonActivity.class);
                      Bundle extras = new Bundle();
                      extras.putInt("type", getResources().getInteger(R.integer.email_sent_type_login));
                      extras.putString("email", username);
                      intent.putExtras(extras);
                      startActivity(intent);
                      // Finishing removes this screen, so going back from the email-sent screen
                      // does not return here.
                      finish();
                  }
              }

              @Override
              public void onFailure(RemoteClient.Failure failure) {
                  ActivityUtils.makeToast(
                    AtaLoginAccountLandingCommonActivity.this,
                    "Could not send the login email. Please try again.",
                    Toast.LENGTH_LONG).show();
              }

              @Override
              public void process(InputStream result) {

              }
          });
    }

}
