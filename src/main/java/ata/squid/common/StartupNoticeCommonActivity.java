/*
 * Shows the notice passed in the "startup_notice" extra in one of two layouts. The banned layout
 * has a help link to the FAQ. The general layout has a continue button, hidden for emergencies,
 * and an optional link opened through ACTION_VIEW. Emergency and banned notices force a full login
 * on the next connection resume, show no options menu and swallow back. Leaving goes through
 * finishActivity, which either closes the screen or starts the class named in "next_activity".
 */
package ata.squid.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.StartupNotice;

public class StartupNoticeCommonActivity extends BaseActivity {

    protected StartupNotice startupNotice;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        startupNotice = getIntent().getParcelableExtra("startup_notice");

        // A missing notice leaves at once through the same path as continue.
        if (startupNotice == null) {
            finishActivity();
            return;
        }

        // Resume connection handling
        if (startupNotice.type == StartupNotice.STARTUP_NOTICE_EMERGENCY ||
            startupNotice.type == StartupNotice.STARTUP_NOTICE_BANNED) {
            core.setForceFullLoginOnNextResumeConnection(true);
        }

        if (startupNotice.type == StartupNotice.STARTUP_NOTICE_BANNED) {
            setContentView(R.layout.startup_notice_banned);

            View helpView = findViewById(R.id.startup_notice_help);
            helpView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    core.helpshiftManager.showFAQ(StartupNoticeCommonActivity.this);
                }
            });
            ((TextView)helpView).setText(startupNotice.actionText);

            findTextViewById(R.id.startup_notice_banned_text).setText(startupNotice.text);
        } else {
            setContentView(R.layout.startup_notice);

            View continueView = findViewById(R.id.startup_notice_continue);
            continueView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });

            // Emergency notices hide continue, so this layout offers no way forward.
            if (startupNotice.type == StartupNotice.STARTUP_NOTICE_EMERGENCY) {
                continueView.setVisibility(View.GONE);
            } else {
                continueView.setVisibility(View.VISIBLE);
            }

            findTextViewById(R.id.startup_notice_text).setText(startupNotice.text);

            View noticeView = findViewById(R.id.startup_notice_view);

            final String url = startupNotice.url;
            // Without a url the notice view keeps its layout visibility and gets no click handler.
            if (url != null) {
                noticeView.setVisibility(View.VISIBLE);
                noticeView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException e) {
                            ActivityUtils.makeToast(StartupNoticeCommonActivity.this,
                                R.string.error_no_activity_handler, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    public void finishActivity() {
        Intent intent;
        Bundle b = getIntent().getExtras();
        // The "next_activity" extra holds a Class, read back with an unchecked cast; without it
        // the screen just closes.
        if (b == null || b.get("next_activity") == null) {
            finish();
        }
        else {
            intent = ActivityUtils.appIntent((Class<? extends Activity>)b.get("next_activity"));
            // CLEAR_TOP removes activities above an existing instance of the target, and NEW_TASK
            // starts it in its own task if needed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false leaves the search key without effect here.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For emergency and banned notices the menu is left empty, yet true is still returned.
        if (startupNotice.type == StartupNotice.STARTUP_NOTICE_EMERGENCY ||
            startupNotice.type == StartupNotice.STARTUP_NOTICE_BANNED) {
            // No options menu for these notices
        }
        else {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean handleBackPress() {
        // Both branches return true, so the default back action never runs; only non-blocking
        // notices leave through finishActivity.
        if (startupNotice.type == StartupNotice.STARTUP_NOTICE_EMERGENCY ||
            startupNotice.type == StartupNotice.STARTUP_NOTICE_BANNED) {
            // Cannot go back from these notices
            return true;
        }
        else {
            finishActivity();
            return true;
        }

    }
}
