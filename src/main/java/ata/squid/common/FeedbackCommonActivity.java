/*
 * Hosts the Helpfish help fragment in the activity's content area once login completes. Back
 * presses go to the fragment first, and the activity only handles them when the fragment has
 * nothing to step back through.
 */
package ata.squid.common;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.helpfish.Helpfish;
import ata.helpfish.ui.HelpfishFragment;

public class FeedbackCommonActivity extends BaseActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackCommonActivity.class));
    }

    @Override
    protected void onLogin() throws RemoteClient.FriendlyException {
        setContentViewWithActionBarShell(R.layout.activity_feedback);
        setTitle(R.string.feedback_title);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, Helpfish.fragmentInstance()).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // The activity handles Back only when the content is not a HelpfishFragment or when its
        // moveBackward returns false. Otherwise the press just steps back inside the help screens.
        if (!(currentFragment instanceof HelpfishFragment) || !((HelpfishFragment) currentFragment).moveBackward()) {
            super.onBackPressed();
        }
    }

    @Override
    protected ActionBar.Action makeActionBarHomeAction(){
        // A null home action is returned, and setupActionBarActions adds nothing, so this screen
        // gets no custom action bar entries.
        return null;
    }

    @Override
    protected void setupActionBarActions(ata.common.ActionBar actionBar) {    }
}
