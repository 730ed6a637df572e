/*
 * Dialog fragment that asks for a free-text reason. Its OK button passes the target id, the typed
 * text and the action to the listener given in the constructor, and Cancel only closes the dialog.
 * All its data lives in final fields set by a non-default constructor rather than in fragment
 * arguments.
 */
package ata.squid.common.allies;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.BaseDialogFragment;
import ata.squid.common.ModeratorDialog;
import ata.squid.common.R;

/**
 * The custom reason step of the moderator dialog: the typed reason is sent as the comment of the
 * action.
 */
public class CustomReasonDialog extends BaseDialogFragment {
    private final String action;
    private final int targetUserId;
    private final ModeratorDialog.ModeratorDialogListener mListener;

    /**
     * Like ModeratorDialog, the data is taken directly, so a fragment recreated by the system
     * would have null fields.
     */
    public CustomReasonDialog(String action, int targetUserId, ModeratorDialog.ModeratorDialogListener listener) {
        this.action = action;
        this.targetUserId = targetUserId;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // This field is the only content of the dialog; it is read only when OK is clicked, so an
        // empty field sends an empty string.
        final EditText reason = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.moderator_custom_reason)
                .setView(reason)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The listener is used without a null check, so it must be non-null by the
                        // time OK is clicked.
                        mListener.onSendModeratorAction(targetUserId, reason.getText().toString(), action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() { return CreationExtras.Empty.INSTANCE; }
}
