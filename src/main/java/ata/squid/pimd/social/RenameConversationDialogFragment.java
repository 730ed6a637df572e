/*
 * Lets the player rename a group chat. It reads "group_id" from the arguments, defaulting to 0. On
 * save it sends the typed text to changeGroupName with a progress callback, or shows an error
 * toast when the text is empty or the id is 0. Either way the dialog closes afterwards. Cancel and
 * taps outside the inner container also dismiss it.
 */
package ata.squid.pimd.social;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.pimd.R;

public class RenameConversationDialogFragment extends BaseDialogFragment {

    private int groupId;
    EditText mRenameConversationEntry;

    public static RenameConversationDialogFragment newInstance() {
        return new RenameConversationDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog without a title, using the item dialog theme
        setStyle(STYLE_NO_TITLE, R.style.ItemDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Transparent window background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Resize the dialog when the soft keyboard shows
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rename_conversation_dialog, container, false);

        // Consuming touches on the container keeps taps inside it from reaching the root listener
        // that dismisses.
        v.findViewById(R.id.container).setOnTouchListener((view, motionEvent) -> true);

        v.setOnClickListener((view) -> dismiss());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get groupId
        this.groupId = getArguments().getInt("group_id", 0);

        mRenameConversationEntry = (EditText) view.findViewById(R.id.rename_conversation_entry);

        view.findViewById(R.id.rename_conversation_save).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                String name = mRenameConversationEntry.getText().toString();
                // An empty entry or a missing group id shows the rename error toast instead of
                // sending a request.
                if (name != null && !name.isEmpty() && groupId != 0) {
                    core.groupChatManager.changeGroupName(
                            groupId,
                            name,
                            getBaseActivity().new ProgressCallback<Void>(RenameConversationDialogFragment.this.getString(R.string.private_chat_rename)) {
                                @Override
                                protected void onResult(final Void result) throws RemoteClient.FriendlyException {
                                }
                            });
                } else {
                    ActivityUtils.makePrettyToast(getActivity(), R.string.private_chat_rename_error, Toast.LENGTH_LONG).show();
                }
                // Dismisses right after the request is issued or the toast is shown, without
                // waiting for the server's answer.
                dismiss();
            }
        });

        view.findViewById(R.id.rename_conversation_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dismiss();
            }
        });
    }
}
