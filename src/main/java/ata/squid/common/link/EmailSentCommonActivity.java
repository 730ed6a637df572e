/*
 * Confirmation screen shown after an email with a link was sent; the caller sets "type" and
 * "email" extras to pick one of three texts. One button opens the device's email app and closes
 * this screen, and in verify mode a skip button jumps to HomeCommonActivity. Texts and listeners
 * are applied in onStart, after onCreate has read the extras and found the views.
 */
package ata.squid.common.link;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;

public class EmailSentCommonActivity extends Activity {

    private TextView openEmailAppButton;
    private TextView title;
    private TextView message;
    private Button skipButton;

    /**
     * Codes matched against the "type" extra; the landing screens pass the email_sent_type_login
     * resource integer.
     */
    protected final int SIGN_UP = 0;
    protected final int VERIFY = 1;
    protected final int LOGIN = 2;

    /**
     * -1 matches no case, so without extras the layout's own texts stay; with extras but no "type"
     * key, Bundle.getInt returns 0, which selects SIGN_UP.
     */
    protected int type = -1;
    /**
     * getString returns null when the key is absent, and String.format then prints "null" in the
     * message.
     */
    protected String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_sent);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getInt("type");
            email = extras.getString("email");
        }

        openEmailAppButton = (TextView) findViewById(R.id.open_email_app_button);
        title = (TextView) findViewById(R.id.email_sent_title);
        message = (TextView) findViewById(R.id.email_sent_message);
        skipButton = (Button) findViewById(R.id.skip_email_app_button);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final EmailSentCommonActivity activity = this;

        openEmailAppButton.setOnClickListener(view -> {
            Intent intent;
            // ACTION_MAIN with CATEGORY_APP_EMAIL asks for an email app's main screen; with none
            // installed, startActivity throws ActivityNotFoundException and a toast is shown while
            // this screen stays open.
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_APP_EMAIL);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
            }
        });

        // Values outside the three codes fall through every case, leaving the title, message and
        // skip button as laid out.
        switch(type) {
            case SIGN_UP:
                title.setText("Check your emails to SIGN UP");
                message.setText(String.format("We sent an email to you at %s. It contains an email link to complete your account creation.", email));
                skipButton.setVisibility(View.GONE);
                break;
            case VERIFY:
                title.setText("Verify your email");
                message.setText(String.format("We sent an email to you at %s. It contains an email link to complete your account creation.", email));
                skipButton.setVisibility(View.VISIBLE);
                skipButton.setOnClickListener(view -> {
                    Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                    // NEW_TASK with CLEAR_TOP brings HomeCommonActivity forward and clears the
                    // activities above it when it already exists in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    this.finish();
                });
                break;
            case LOGIN:
                title.setText("Check your emails to login");
                message.setText(String.format("We sent an email to you at %s it contains an email link that will log you in.", email));
                skipButton.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The action bar is made visible on every resume rather than once in onCreate.
        this.findViewById(R.id.email_sent_actionbar).setVisibility(View.VISIBLE);
    }

}
