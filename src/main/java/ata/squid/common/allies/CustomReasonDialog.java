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
    private String action;
    private int targetUserId;
    private ModeratorDialog.ModeratorDialogListener mListener;

    public CustomReasonDialog() {
    }

    /**
     * Like ModeratorDialog, the data is kept in the arguments too, so a fragment recreated by the
     * system reads it back in onCreate; the listener is not kept and is then null.
     */
    public CustomReasonDialog(String action, int targetUserId, ModeratorDialog.ModeratorDialogListener listener) {
        this.action = action;
        this.targetUserId = targetUserId;
        this.mListener = listener;
        Bundle args = new Bundle();
        args.putString("action", action);
        args.putInt("targetUserId", targetUserId);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getArguments().getString("action");
        targetUserId = getArguments().getInt("targetUserId");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final EditText reason = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.moderator_custom_reason)
                .setView(reason)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) mListener.onSendModeratorAction(targetUserId, reason.getText().toString(), action);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() { return CreationExtras.Empty.INSTANCE; }
}
