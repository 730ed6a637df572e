/*
 * Gives the app its own subclass of CommonWarningDialog, together with a callback interface that
 * adds nothing to the common one. instance creates the dialog and stores the title, message,
 * cancel-button flag and cookies through the parent's buildArgs.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;

import ata.squid.common.widget.CommonWarningDialog;

/**
 * The app's warning dialog: the common one, answering screens that implement this
 * WarningDialogCallback.
 */
public class WarningDialog extends CommonWarningDialog {
    public interface WarningDialogCallback extends CommonWarningDialog.WarningDialogCallback {
    }

    public static WarningDialog instance(String title, String message,
                                         boolean showCancelButton, Bundle cookies) {
        WarningDialog dialog = new WarningDialog();
        // The values go into the fragment arguments rather than into fields, because the framework
        // re-creates a fragment through its no-argument constructor and restores only its
        // arguments.
        dialog.setArguments(buildArgs(title, message, showCancelButton, cookies));
        return dialog;
    }
}
