/*
 * Shows moderation reasons by their short labels. Picking one looks up the full message and
 * reports it, with the target user and action, to the listener, while the neutral button asks the
 * listener for a custom reason. The constructor also stores its data in the fragment arguments,
 * and onCreate reloads every field from there before onCreateDialog builds the list.
 */
package ata.squid.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.common.collect.ImmutableMap;

public class ModeratorDialog extends BaseDialogFragment{

    /**
     * The keys of messageDict in its iteration order. The index picked in the dialog maps back to
     * a key through this array.
     */
    private String[] shortMessages;
    private ImmutableMap<String, String> messageDict;    //Messages, to be sent as comment.
    private String action;
    private int targetUserId;
    private String comment;
    private ModeratorDialogListener mListener;

    public interface ModeratorDialogListener {
        void onSendModeratorAction(int targetUserId, String comment, String action);
        void onCustomButton(int targetUserId, String action);
    }

    /**
     * Used when the system recreates the fragment. Arguments must already be set, because onCreate
     * reads every field from them.
     */
    public ModeratorDialog() {
    }

    /**
     * The data is kept in the arguments too, so a fragment recreated by the system reads it back in
     * onCreate; the listener is not kept and is then null.
     */
    public ModeratorDialog(ImmutableMap<String, String> messageDict, String action, int targetUserId, ModeratorDialogListener listener) {
        this.messageDict = messageDict;
        this.action = action;
        this.targetUserId = targetUserId;

        // ImmutableMap iterates in insertion order. For example, keys Spam then Abuse become items
        // 0 and 1.
        this.shortMessages = new String[messageDict.size()];
        int i = 0;
        for (String e : this.messageDict.keySet()) {
            this.shortMessages[i] = e;
            i++;
        }

        mListener = listener;
        Bundle args = new Bundle();
        args.putSerializable("messageDict", messageDict);
        args.putStringArray("shortMessages", shortMessages);
        args.putString("action", action);
        args.putInt("targetUserId", targetUserId);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An unchecked cast of the serialized map stored by the constructor.
        messageDict = (ImmutableMap<String, String>) getArguments().getSerializable("messageDict");
        shortMessages = getArguments().getStringArray("shortMessages");
        action = getArguments().getString("action");
        targetUserId = getArguments().getInt("targetUserId");
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(R.string.moderator_choose_a_reason)
         .setItems(shortMessages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen label is turned into its full message, which becomes the comment sent
                // to the listener.
                comment = messageDict.get(shortMessages[which]);

                // After recreation mListener is null, so the choice is ignored.
                if (mListener != null) mListener.onSendModeratorAction(targetUserId, comment, action);
            }
         });

        builder.setNeutralButton(R.string.moderator_custom_reason, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
               if (mListener != null) mListener.onCustomButton(targetUserId, action);
            }
        });

        return builder.create();
    }

    /**
     * Always returns empty creation extras instead of the fragment's default ones.
     */
    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() { return CreationExtras.Empty.INSTANCE; }
}
