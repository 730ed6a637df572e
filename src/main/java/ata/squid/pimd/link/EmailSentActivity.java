/*
 * Shows the screen telling the user an email was sent, with a title, a message and a skip button
 * chosen by the type and email fields the base class provides. Views are looked up in onCreate,
 * listeners and texts are set in onStart, and the action bar is shown in onResume.
 */
package ata.squid.pimd.link;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.link.EmailSentCommonActivity;
import ata.squid.pimd.R;

public class EmailSentActivity extends EmailSentCommonActivity {

    private TextView openEmailAppButton;
    private TextView title;
    private TextView message;
    private Button skipButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openEmailAppButton = (TextView) findViewById(R.id.open_email_app_button);
        title = (TextView) findViewById(R.id.email_sent_title);
        message = (TextView) findViewById(R.id.email_sent_message);
        skipButton = (Button) findViewById(R.id.skip_email_app_button);
    }


    @Override
    protected void onStart() {
        super.onStart();

        final EmailSentActivity mcontext = this;

        // Opens whichever app handles the email category, then finishes this screen so going back
        // does not return to it.
        openEmailAppButton.setOnClickListener((v) -> {
            Intent startEmail = new Intent(Intent.ACTION_MAIN);
            startEmail.addCategory(Intent.CATEGORY_APP_EMAIL);
            mcontext.startActivity(startEmail);
            mcontext.finish();
        });

        // 0: sign up, 1: verify email, 2: login
        switch (type) {
            // A type that matches no case leaves the title, message and skip button as the layout
            // set them.
            case 0:
                title.setText("Check your emails to SIGN UP");
                message.setText(String.format("We sent an email to you at %s. It contains an email link to complete your account creation.", email));
                skipButton.setVisibility(View.GONE);
                break;
            case 1:
                title.setText("Verify your email");
                message.setText(String.format("We sent an email to you at %s. It contains an email link to verify your email.", email));
                skipButton.setVisibility(View.VISIBLE);
                // Only the verify case shows skip; it opens home with NEW_TASK and CLEAR_TOP so
                // screens above an existing home are cleared, then closes this one.
                skipButton.setOnClickListener((v) -> {
                    Intent intent = ActivityUtils.appIntent(HomeCommonActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mcontext.startActivity(intent);
                    mcontext.finish();
                });
                break;
            case 2:
                title.setText("Check your emails to login");
                message.setText(String.format("We sent an email to you at %s it contains an email link that will log you in.", email));
                skipButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The action bar is made visible on every resume, after the base class's onResume has run.
        findViewById(R.id.email_sent_actionbar).setVisibility(View.VISIBLE);
    }
}
