/*
 * Supports the age prompt at view creation and start-up. It hides the prompt's debug control and
 * starts the Play age-signal check.
 */
package ata.squid.pimd.content_settings;

import android.view.View;

import ata.squid.pimd.R;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;

class AgePromptDialogHelper {
    public AgePromptDialogHelper() {
        super();
    }

    public static void onCreateView(AgePromptDialog agePromptDialog, View view) {
        // The debug control is always hidden here, and nothing else in it is set up.
        View debugButton = view.findViewById(R.id.age_prompt_debug);
        debugButton.setVisibility(View.GONE);
    }

    public static void onStart(AgePromptDialog agePromptDialog) {
        // A new signals manager is built from the dialog's context each time the dialog starts, so
        // the check repeats on every start.
        AgeSignalsManager signalsManager = AgeSignalsManagerFactory.create(agePromptDialog.requireContext());
        agePromptDialog.checkAgeSignal(signalsManager);
    }
}
