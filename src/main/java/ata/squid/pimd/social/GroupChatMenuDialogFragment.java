/*
 * Shows a group chat menu with three actions: invite people, view participants and leave. When the
 * view is created it reads "group_id" from the arguments and starts an asynchronous member fetch
 * that fills otherUserIds. The invite and participants buttons hand that list on when they are
 * tapped, so it holds only the members that have arrived by then, and it stays empty if the fetch
 * fails. Leaving removes the current player from the group, then closes both this dialog and the
 * host activity.
 */
package ata.squid.pimd.social;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.BaseDialogFragment;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupChatMenuDialogFragment extends BaseDialogFragment {
    private int groupId;
    /**
     * Member user ids appended by the fetch in onViewCreated and read when a button is clicked; it
     * starts empty, so a tap before the reply arrives passes an empty list.
     */
    private ArrayList<Integer> otherUserIds = new ArrayList<>();

    public static GroupChatMenuDialogFragment newInstance() {
        return new GroupChatMenuDialogFragment();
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

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_chat_menu_dialog, container, false);

        // Consuming every touch on the inner container stops those taps from reaching the root
        // view, so only taps outside the container hit the dismiss listener set on the next line.
        v.findViewById(R.id.container).setOnTouchListener((view, motionEvent) -> true);

        v.setOnClickListener((view) -> dismiss());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get groupId
        this.groupId = getArguments().getInt("group_id");
        // Bundle.getInt without a default gives 0 when "group_id" is missing, and that 0 would
        // then be sent to the server.
        core.guildManager.getMembers(groupId, new RemoteClient.Callback<ImmutableList<GuildMember>>() {
            @Override
            public void onSuccess(final ImmutableList<GuildMember> results) throws RemoteClient.FriendlyException {
                // Includes every returned member, with no filtering of the current player.
                for (GuildMember member : results) {
                    otherUserIds.add(member.userId);
                }
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) { /* no op, best effort */ }
        });

        view.findViewById(R.id.group_chat_menu_invite_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                try {
                    Intent intent = new Intent(getActivity(), NewConversationActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putIntegerArrayListExtra("other_user_ids", otherUserIds);
                    startActivity(intent);
                } catch (Exception e) {
                    DebugLog.e("Can't start add participants activity", e.getLocalizedMessage());
                }
                dismiss();
            }
        });

        view.findViewById(R.id.group_chat_menu_participants_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GroupChatParticipantsDialogFragment participantsDialog = GroupChatParticipantsDialogFragment.newInstance();
                Bundle args = new Bundle();
                args.putInt("group_id", groupId);
                args.putIntegerArrayList("other_user_ids", otherUserIds);
                participantsDialog.setArguments(args);
                try {
                    // show() can throw IllegalStateException once the activity's state has been
                    // saved; the exception is swallowed so the menu still dismisses.
                    participantsDialog.show(getActivity().getSupportFragmentManager(), GroupChatParticipantsDialogFragment.class.getName());
                } catch (IllegalStateException ignored){}
                dismiss();
            }
        });

        view.findViewById(R.id.group_chat_menu_leave_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Sends a one-element list holding the player's own id with the flag false; the
                // empty onResult means nothing happens locally on success beyond the progress
                // handling.
                core.groupChatManager.removeGroupMembers(
                        // The API expects an ArrayList
                        new ArrayList<>(Arrays.asList(core.accountStore.getPlayer().userId)),
                        groupId,
                        false,
                        getBaseActivity().new ProgressCallback<Void>(GroupChatMenuDialogFragment.this.getString(R.string.private_chat_leaving)) {
                            @Override
                            protected void onResult(final Void result) throws RemoteClient.FriendlyException {
                            }
                        });

                dismiss();

                // The activity is finished right after the request is issued, without waiting for
                // its result.
                getActivity().finish();
            }
        });
    }
}
