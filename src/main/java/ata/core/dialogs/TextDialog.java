/*
 * Base for text dialogs that keep a title, a message, two button labels and a dismissible flag.
 * Cancelling reports to a WebDialog.WebDialogListener unless forceDismiss closed the dialog.
 */
package ata.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public abstract class TextDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    public static final String TAG = "ata.core.dialogs.TextDialog";

    protected WebDialog.WebDialogListener listener;
    protected String title, message;
    protected boolean dismissible = true;
    protected String cancelLabel, otherLabel;
    protected boolean preventCancelMessage = false;

    public TextDialog(Context context, boolean dismissible, WebDialog.WebDialogListener listener, String title, String message, String cancelLabel, String otherLabel, int style) {
        super(context, style);
        this.listener = listener;

        // A null title becomes empty and any other title is upper-cased; the message is kept as
        // given. Null button labels stay null.
        if (title == null)
            this.title = "";
        else
            this.title = title.toUpperCase();

        if (message == null)
            this.message = "";
        else
            this.message = message;

        // Set up the button labels
        if (cancelLabel != null)
            this.cancelLabel = cancelLabel.toUpperCase();
        if (otherLabel != null)
            this.otherLabel = otherLabel.toUpperCase();

        // Only the field is stored here; setCancelable and outside-touch cancelling are applied
        // only through setDismissible.
        this.dismissible = dismissible;
    }

    /**
     * Makes the dialog dismissible first, then sets preventCancelMessage before dismiss so
     * onCancel does not notify the listener.
     */
    public void forceDismiss(){
        if(!dismissible)
            setDismissible(true);

        //Prevent onCancel() from sending message to caller
        preventCancelMessage = true;
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener receives the current dismissible flag.
        if (listener != null && !preventCancelMessage)
            listener.onCancel(dismissible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps the field, back-button cancelling and outside-touch cancelling in step.
     */
    public void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);
    }

    public void setListener(WebDialog.WebDialogListener listener) {
        this.listener = listener;
    }

}
