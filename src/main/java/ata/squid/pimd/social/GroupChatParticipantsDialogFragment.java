/*
 * Lists a group chat's participants and lets the player pick others to remove. On view creation it
 * filters the host GroupChatCommonActivity's participants down to the ids passed in
 * "other_user_ids", the player and entries with id 0, then sorts them by username. It binds them
 * to an adapter, or to a no-results adapter when none remain. The kick-out button turns on editing
 * mode, where tapping a row toggles that user's id in checkedItems. Confirm sends those ids to
 * removeGroupMembers and dismisses; cancel leaves editing mode. Each change of editing mode clears
 * the selection and rebinds the rows.
 */
package ata.squid.pimd.social;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.GroupChatCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupChatParticipantsDialogFragment extends BaseDialogFragment {
    protected ParticipantsListAdapter participantsAdapter;
    protected boolean isEditing = false;
    /**
     * User ids selected for removal; setIsEditing clears it every time editing mode changes, so a
     * selection never carries over between sessions.
     */
    protected Set<Integer> checkedItems = new HashSet<Integer>();
    private List<GuildMember> participants = new ArrayList<>();
    private int groupId;
    private List<Integer> otherUserIds;
    /**
     * Starts empty, so without an "other_user_ids" argument only the player and entries with id 0
     * survive the filter.
     */
    private HashSet<Integer> otherUserIdsSet = new HashSet<>();

    ListView participantsListView;

    TextView participantsCountText;

    View kickOutButton;
    View kickOutCancelButton;
    View kickOutConfirmButton;

    public static GroupChatParticipantsDialogFragment newInstance() {
        return new GroupChatParticipantsDialogFragment();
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
        View v = inflater.inflate(R.layout.group_chat_participants_dialog, container, false);

        v.findViewById(R.id.group_chat_participants_popup).setOnTouchListener((view, motionEvent) -> true);

        v.setOnClickListener((view) -> dismiss());

        participantsListView = (ListView) v.findViewById(R.id.group_chat_participants_list);

        return v;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.groupId = getArguments().getInt("group_id", 0);

        otherUserIds = getArguments().getIntegerArrayList("other_user_ids");

        // Keep only the given other users, the player and entries with user id 0
        if (otherUserIds != null) {
            otherUserIdsSet = new HashSet<>(otherUserIds);
        }
        // The cast requires the host activity to be a GroupChatCommonActivity; its participants
        // list is read once here, not watched for changes. Example: ids [5, 9], player 3 and
        // activity participants 3, 5, 7, 9 keep 3, 5 and 9.
        for (GuildMember user  : ((GroupChatCommonActivity) getActivity()).participants) {
            if (otherUserIdsSet.contains(user.userId) || user.userId == core.accountStore.getPlayer().userId || user.userId == 0) {
                participants.add(user);
            }
        }

        // The toast only warns; setup goes on, and updateParticipantsListView then shows the
        // no-results adapter.
        if (participants.size() <= 0) {
            ActivityUtils.makePrettyToast(getActivity(), R.string.private_chat_get_participants_error, Toast.LENGTH_LONG).show();
        }

        Collections.sort(participants, new Comparator<GuildMember>() {
            public int compare(GuildMember lhs, GuildMember rhs) {
                // Case-insensitive, so "bob" sorts before "Carl".
                return lhs.username.compareToIgnoreCase(rhs.username);
            }
        });

        participantsListView.setAdapter(null);

        participantsAdapter = getParticipantsListAdapter(participants);

        // Must run after participantsAdapter is assigned, because the non-empty branch installs
        // that field.
        updateParticipantsListView();

        participantsCountText = (TextView) view.findViewById(R.id.participants_count_text);
        kickOutButton = view.findViewById(R.id.kick_out_button);
        kickOutCancelButton = view.findViewById(R.id.kick_out_cancel_button);
        kickOutConfirmButton = view.findViewById(R.id.kick_out_confirm_button);

        // The count includes the player and any id-0 entries; three kept members give "3 people in
        // this conversation".
        StringBuilder builder = new StringBuilder(Integer.toString(participants.size()))
            .append(" people in this conversation");
        participantsCountText.setText(builder.toString());

        kickOutButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Disabling the button keeps editing mode from being entered again until cancel
                // re-enables it.
                kickOutButton.setClickable(false);
                kickOutCancelButton.setVisibility(View.VISIBLE);
                kickOutConfirmButton.setVisibility(View.VISIBLE);
                setIsEditing(true);
            }
        });

        kickOutCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                kickOutConfirmButton.setVisibility(View.GONE);
                kickOutCancelButton.setVisibility(View.GONE);
                kickOutButton.setClickable(true);
                setIsEditing(false);
            }
        });

        kickOutConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // With nothing checked, no request is sent and the dialog simply closes.
                if (!checkedItems.isEmpty()) {
                    core.groupChatManager.removeGroupMembers(
                            new ArrayList<Integer>(checkedItems),
                            GroupChatParticipantsDialogFragment.this.groupId,
                            true,
                            getBaseActivity().new ProgressCallback<Void>(GroupChatParticipantsDialogFragment.this.getString(R.string.private_chat_kicking)) {
                            @Override
                            protected void onResult(final Void result) throws RemoteClient.FriendlyException {
                            }
                        });
                }
                dismiss();
            }
        });
    }

    /**
     * Factory hook so subclasses can supply a different row adapter; this class uses the PIMD
     * variant.
     */
    protected ParticipantsListAdapter getParticipantsListAdapter(List<GuildMember> participants) {
        return new PIMDParticipantsListAdapter(participants);
    }

    private void updateParticipantsListView() {
        if (participants == null || participants.isEmpty()) {
            participantsListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_participants)));
        } else {
            participantsListView.setAdapter(participantsAdapter);
        }
    }

    /**
     * Clearing checkedItems on both entering and leaving editing mode and then notifying rebinds
     * every row, so checkboxes appear or disappear at once. Before the adapter exists, only the
     * flag is stored.
     */
    public void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;
        if (participantsAdapter!=null) {
            checkedItems.clear();
            participantsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Row views are filled in by Injector from the friend_list_item ids in the annotations.
     */
    public static class FriendHolder {
        @Injector.InjectView(R.id.friend_list_username)           public UserNameTextView       username;
        @Injector.InjectView(R.id.friend_list_status_message)     public TextView statusMessage;
        @Injector.InjectView(R.id.friend_list_item_status)        public ImageView                    onlineIcon;

        @Injector.InjectView(R.id.friend_list_avatar)             public ImageView                    avatar;

        @Injector.InjectView(R.id.friend_list_edit_container)        public ViewGroup editContainer;
        @Injector.InjectView(R.id.friend_list_edit_checkbox)         public CheckBox editCheckbox;
    }

    private class ParticipantsListAdapter extends Injector.InjectorAdapter<FriendHolder, GuildMember> {
        public ParticipantsListAdapter(List<GuildMember> participants) {
            super(getActivity(), R.layout.friend_list_item, FriendHolder.class, participants);
        }

        @Override
        protected void bindView(int position, final GuildMember participant, View view, ViewGroup parent, FriendHolder holder) {
            holder.username.setUserId(participant.userId);
            holder.username.setText(participant.username);
            core.mediaStore.fetchAvatarImage(
                participant.avatarType,
                participant.avatarId,
                participant.superpowerExpireDate,
                true,
                holder.avatar
            );

            // setOnClickListener also makes the avatar clickable, which is why the editing
            // branches below call setClickable(false) after this line.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    ViewProfileCommonActivity.startProfileActivity(getActivity(), participant.userId);
                }
            });

            // A null status message gives empty gray text, while a present one is shown in black
            // with any image emoji converted.
            if (participant.statusMessage != null) {
                holder.statusMessage.setText(Emoji.convertImageEmojiIfNeeded(participant.statusMessage));
                holder.statusMessage.setTextColor(getResources().getColor(R.color.black));
                holder.statusMessage.setVisibility(View.VISIBLE);
            } else {
                holder.statusMessage.setText("");
                holder.statusMessage.setTextColor(getResources().getColor(R.color.gray));
            }
            if (participant.onlineStatus) {
                holder.onlineIcon.setImageResource(R.drawable.status_online);
            } else {
                holder.onlineIcon.setImageResource(R.drawable.status_offline);
            }

            //while editing, the player's own row keeps the checkbox space but hides it (INVISIBLE),
            //other rows show a checkbox; when not editing, checkboxes are GONE.
            if (core.accountStore.getPlayer().userId == participant.userId && isEditing) {
                holder.editContainer.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);
                holder.editCheckbox.setClickable(false);
                holder.avatar.setClickable(false);
            } else if (isEditing) {
                holder.editContainer.setVisibility(View.VISIBLE);
                holder.editCheckbox.setChecked(checkedItems.contains(participant.userId));

                // One listener serves both the row and the checkbox, so either tap toggles the id:
                // a first tap adds 7 to checkedItems, a second removes it. notifyDataSetChanged
                // then rebinds the checkbox from the set.
                View.OnClickListener selectOnClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkedItems.contains(participant.userId)) {
                            checkedItems.remove(participant.userId);
                        } else {
                            checkedItems.add(participant.userId);
                        }
                        notifyDataSetChanged();
                    }
                };

                view.setOnClickListener(selectOnClick);
                holder.editCheckbox.setOnClickListener(selectOnClick);
                // Disables the avatar so a tap in editing mode does not open the profile.
                holder.avatar.setClickable(false);
            } else {
                // Outside editing mode the checkbox area is removed entirely, and the avatar is
                // made clickable again so it can open the profile.
                holder.editContainer.setVisibility(View.GONE);
                holder.editCheckbox.setClickable(true);
                holder.avatar.setClickable(true);
            }
        }
    }

    protected class PIMDParticipantsListAdapter extends ParticipantsListAdapter {
        public PIMDParticipantsListAdapter(List<GuildMember> participants) {
            super(participants);
        }

        @Override
        protected void bindView(int position, GuildMember participant, View view, ViewGroup parent, FriendHolder holder) {
            super.bindView(position, participant, view, parent, holder);
            // Hides the gift and wall buttons that the shared friend_list_item layout contains,
            // since these rows list participants.
            view.findViewById(R.id.friend_list_gift_button).setVisibility(View.GONE);
            view.findViewById(R.id.friend_list_wall_button).setVisibility(View.GONE);
        }
    }
}
