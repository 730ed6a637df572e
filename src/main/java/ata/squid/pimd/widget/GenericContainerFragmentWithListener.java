/*
 * Dialog-style container fragment that tells its host when it is dismissed. The host is notified
 * only if it implements DialogFragmentListener.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.DialogInterface;

public abstract class GenericContainerFragmentWithListener extends GenericContainerFragment {
    public interface DialogFragmentListener {
        void onFinishDialogFragment();
    }

    private DialogFragmentListener dialogFragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves the listener null, and dismissal
        // then notifies nobody.
        try {
            dialogFragmentListener = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            // The host is not required to implement the listener.
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the base dismissal handling.
        if (dialogFragmentListener != null) {
            dialogFragmentListener.onFinishDialogFragment();
        }
    }


}
