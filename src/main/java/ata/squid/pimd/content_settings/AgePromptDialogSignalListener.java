/*
 * Forwards the Play age-signal task outcome to the age prompt dialog. A result goes to the result
 * handler, an exception to the error handler.
 */
package ata.squid.pimd.content_settings;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.agesignals.AgeSignalsResult;

/**
 * Implements the raw listener types, so onSuccess receives an Object that must be cast.
 */
public final class AgePromptDialogSignalListener implements OnSuccessListener, OnFailureListener {
    public final AgePromptDialog dialog;

    public AgePromptDialogSignalListener(AgePromptDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        dialog.handleAgeSignalError(e);
    }

    @Override
    public void onSuccess(Object obj) {
        // The cast relies on the task being the age-signals request started by the dialog.
        AgeSignalsResult result = (AgeSignalsResult) obj;
        dialog.handleAgeSignalResult(result);
    }
}
