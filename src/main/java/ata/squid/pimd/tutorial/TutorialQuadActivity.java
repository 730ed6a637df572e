/*
 * Opens the tutorial on the campus screen and seeds the displayed stats with fixed values. It then
 * plays Tess's welcome line in the dialogue view. When the view reports endOfScreenClickAnimation,
 * TutorialNPCRoomActivity is started. The home action and back press both lead nowhere.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import ata.common.ActionBar;
import ata.core.clients.RemoteClient;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.pimd.R;

import com.safedk.android.utils.Logger;

public class TutorialQuadActivity extends TutorialActivity {

    TutorialDialogueView dialogueView;

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentViewWithBareActionBarShell(R.layout.activity_tutorial_quad);

        if (actionBar != null) {
            actionBar.setTitle("The Campus");
        }
        actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled){
            @Override
            public void performAction(View view) { }
        });

        // Gold becomes 2000, strength 500 of 500 and intelligence 200 of 200, with each maximum
        // set before its current value.
        TutorialStats.updateGold(2000, this);
        TutorialStats.updateMaxStrength(500, this);
        TutorialStats.updateStrength(500, this);
        TutorialStats.updateMaxIntelligence(200, this);
        TutorialStats.updateIntelligence(200, this);

        dialogueView = (TutorialDialogueView) findViewById(R.id.tutorial_dialogue_view);
        dialogueView.setSpeechTitle("Tess");
        dialogueView.addSpeechContent("Welcome to Campus, darling! Let’s get you settled in, shall we? It’s this way to the dorms...");
        dialogueView.start();

        final Intent intent = new Intent(this, TutorialNPCRoomActivity.class);

        // Only endOfScreenClickAnimation acts; introAnimationFinished is deliberately empty.
        dialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
            @Override
            public void introAnimationFinished() {
                // Nothing
            }

            @Override
            public void endOfScreenClickAnimation() {
                startActivityLogged(TutorialQuadActivity.this, intent);
            }

            // Logs the call, then starts the activity; a null intent is ignored.
            public static void startActivityLogged(Context context, Intent intent) {
                Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
                if (intent == null) {
                    return;
                }
                context.startActivity(intent);
            }
        };
    }

    @Override
    public boolean handleBackPress() {
        // Returns true without navigating, so back cannot leave the first tutorial screen.
        return true;
    }

}
