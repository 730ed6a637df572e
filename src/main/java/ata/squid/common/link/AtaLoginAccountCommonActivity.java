/*
 * Password login form launched for a result: it collects email and password and hands them back to
 * the caller rather than signing in itself. The login button returns both fields with RESULT_OK; a
 * back press returns LoginCommonActivity.GUEST_LOGIN. Its caller in this document,
 * AtaLoginAccountLandingCommonActivity, passes the username in a "prevParams" bundle and forwards
 * the OK result to its own caller.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ata.squid.common.LoginCommonActivity;
import ata.squid.common.R;

public class AtaLoginAccountCommonActivity extends Activity {

    private TextView email;
    private TextView password;
    private TextView loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before the content view is set, as the platform
        // does not accept window features after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ata_link_account);

        email = (TextView) findViewById(R.id.ata_link_account_email);
        password = (TextView) findViewById(R.id.ata_link_account_password);
        loginButton = (TextView) findViewById(R.id.ata_link_account_login);

        // With a username supplied, focus moves to the password field since the email is already
        // filled.
        if (getIntent().hasExtra("prevParams")) {
            final Bundle extras = getIntent().getBundleExtra("prevParams");
            email.setText(extras.getCharSequence("username"));
            password.requestFocus();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // bring up the keyboard
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);

        // The action bar, listeners and button label are set in onResume, so they are reapplied
        // each time the screen returns to the foreground.
        this.findViewById(R.id.login_actionbar).setVisibility(View.VISIBLE);

        this.findViewById(R.id.ata_link_account_password_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.password_reset_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        loginButton.setText("Login");
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                // Field text is read at tap time, so the result holds whatever was typed last;
                // empty fields are sent as empty strings.
                resultIntent.putExtra("username", email.getText().toString());
                resultIntent.putExtra("password", password.getText().toString());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The caller receives GUEST_LOGIN here instead of the default cancel result.
        this.setResult(LoginCommonActivity.GUEST_LOGIN);
        this.finish();
    }
}
