/*
 * Lists the player's friends who are not already in this guild and lets the player invite them,
 * see or cancel live invitations, open profiles, or search for a player by username. updateView
 * fetches two shared models, a FriendList and the guild's GuildInvitedUsersMap. It registers
 * observers on both, reloads stale ones and attaches an adapter once the friend list is not
 * loading. Each row is drawn as an invite record or as an invitable friend, depending on whether
 * the invite map holds an unexpired invite for that user. onPause detaches the adapter, and after
 * resume the friend-list observer builds a new one.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.guild.GuildInvitedUser;
import ata.squid.core.models.guild.GuildInvitedUsersMap;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.models.user.Profile;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

public class GuildSendInvitesFragment extends BaseFragment {
    private static final String GUILD_ID_KEY = "guild_id";

    /**
     * Both models are null until updateView's first lookup; onResume only re-observes them once
     * they are set.
     */
    protected GuildInvitedUsersMap invitedUsersMap;
    protected FriendList friendList;

    /**
     * View references marked for Injector to fill by id; searchButton and friendListView receive
     * their listeners in updateView.
     */
    @Injector.InjectView(R.id.guild_send_invites_search_button) private ImageView searchButton;
    @Injector.InjectView(R.id.guild_send_invites_search_field) private EditText searchField;
    @Injector.InjectView(R.id.guild_send_invites_friend_list) private SquidListView friendListView;

    /**
     * Read in onCreate; it filters out current members, keys the invite map, and is the guild
     * passed to sendInvite and cancelInvite.
     */
    private int guildId;

    /**
     * Current adapter. updateView and friendListObserver replace it, updateContents refreshes it
     * in place, and friendListObserver compares its list with the updated one to decide which.
     */
    private SendInvitesFriendListAdapter friendAdapter;

    /**
     * Drops relationships whose guildId equals this guild, meaning friends already in it. For
     * guildId 7, friends with guildId 7, 0 and 9 give the last two. Order is kept, and each call
     * returns a new list.
     */
    private static List<Relationship> getInvitableRelationships(List<Relationship> relationships, int guildId) {
        List<Relationship> invitableRelationships = new ArrayList<>();

        for (Relationship r : relationships) {
            if (r.guildId != guildId) invitableRelationships.add(r);
        }

        return invitableRelationships;
    }

    /**
     * Extends the pending-invite holder, so both row states use one layout and its ids, adding the
     * status text, the invite button and the block that holds invite details.
     */
    public static class SendInvitesFriendListViewHolder extends GuildPendingInvitesFragment.PendingInvitesViewHolder {
        @Injector.InjectView(R.id.guild_send_invite_friend_status_message) public MagicTextView statusMessage;
        @Injector.InjectView(R.id.guild_send_invite_friend_button) public View sendInviteButton;
        @Injector.InjectView(R.id.guild_pending_invite_info) public LinearLayout inviteInfo;
    }

    /**
     * Shows invitable friends from one FriendList. mFriendList is kept so that paging and
     * refreshes read the list the adapter was built from, and friendListObserver compares it by
     * identity.
     */
    public class SendInvitesFriendListAdapter extends Injector.InjectorAdapter<SendInvitesFriendListViewHolder, Relationship> {
        private FriendList mFriendList;

        public SendInvitesFriendListAdapter(Context context, FriendList mFriendList) {
            super(context, R.layout.guild_invited_user_item,
                    SendInvitesFriendListViewHolder.class,
                    getInvitableRelationships(mFriendList.relationships, guildId)
            );

            this.mFriendList = mFriendList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Before each row is drawn, asks the friend list whether this position calls for more
            // entries and, if so, starts loading them.
            if(mFriendList.needToLoadMoreForIndex(position)) {
                mFriendList.loadMoreFromServer(false, false);
            }
            return super.getView(position, convertView, parent);
        }

        /**
         * Re-filters the friend list's current relationships and passes them to the base adapter;
         * friendListObserver uses this when the same list finishes loading.
         */
        public void updateContents() {
            super.updateContents(getInvitableRelationships(mFriendList.relationships, guildId));
        }

        @Override
        public void bindView(int position, Relationship relationship, View convertView, ViewGroup parent, SendInvitesFriendListViewHolder viewHolder) {
            // A friend counts as invited only when the map has an entry for that user id and the
            // invite has not expired. An expired entry falls through to the invitable branch:
            // expireDate 900 with server time 1000 shows the invite button again.
            if (invitedUsersMap != null && invitedUsersMap.guildInvitedUsersMap.containsKey(relationship.userId) &&
                invitedUsersMap.guildInvitedUsersMap.get(relationship.userId).expireDate > core.getCurrentServerTime()) {
                final GuildInvitedUser invitedUser = invitedUsersMap.guildInvitedUsersMap.get(relationship.userId);
                // Set visibility to show that the user is already invited
                viewHolder.inviteInfo.setVisibility(View.VISIBLE);
                viewHolder.cancelInvite.setVisibility(View.VISIBLE);
                viewHolder.statusMessage.setVisibility(View.GONE);
                viewHolder.sendInviteButton.setVisibility(View.GONE);

                // The invite record's username, stats and avatar are shown rather than the
                // relationship's, so this branch matches the pending-invites list.
                viewHolder.username.setText(invitedUser.username);
                viewHolder.combinedStats.setText(TunaUtility.formatDecimal(invitedUser.combinedStats));

                core.mediaStore.fetchAvatarImage(invitedUser.avatarType, invitedUser.avatarId, invitedUser.superpowerExpireDate, true, viewHolder.avatar);

                // Shows "you" when the current player sent the invite, compared by user id.
                if (invitedUser.fromUserId == core.accountStore.getPlayer().userId)
                    viewHolder.fromUsername.setText("you");
                else viewHolder.fromUsername.setText(invitedUser.fromUsername);

                viewHolder.expire.setText(Utility.formatApproxTime(invitedUser.expireDate - core.getCurrentServerTime()));

                // Listeners and visibilities are set on every bind, because a reused row view may
                // last have been drawn in the other branch.
                View.OnClickListener toProfileClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(getBaseActivity(), invitedUser.userId);
                    }
                };

                View.OnClickListener fromProfileClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(getBaseActivity(), invitedUser.fromUserId);
                    }
                };

                viewHolder.username.setOnClickListener(toProfileClickListener);
                viewHolder.avatar.setOnClickListener(toProfileClickListener);
                viewHolder.profileButton.setOnClickListener(toProfileClickListener);
                viewHolder.fromUsername.setOnClickListener(fromProfileClickListener);

                // Cancelling needs confirmation; the dialog's confirm action sends cancelInvite
                // with the guild, user and invite ids.
                viewHolder.cancelInvite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.showConfirmationDialog(getBaseActivity(), "Cancel invitation for " + invitedUser.username + "?", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                core.guildManager.cancelInvite(guildId, invitedUser.userId, invitedUser.inviteId, new UICallback<Void>(getBaseActivity()) {
                                    @Override
                                    public void onResult(Void result) throws RemoteClient.FriendlyException { }

                                    @Override
                                    public void onComplete() {
                                        // onResult is empty; reloading the invite map is the only
                                        // follow-up, and guildInvitedUsersMapObserver then rebinds
                                        // the rows.
                                        invitedUsersMap.loadFromServer();
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // Set visibility to show that the user can be invited
                viewHolder.inviteInfo.setVisibility(View.GONE);
                viewHolder.cancelInvite.setVisibility(View.GONE);
                viewHolder.statusMessage.setVisibility(View.VISIBLE);
                viewHolder.sendInviteButton.setVisibility(View.VISIBLE);

                viewHolder.username.setText(relationship.username);
                viewHolder.combinedStats.setText(TunaUtility.formatDecimal(relationship.combinedStats));

                // Invitable friends use the relationship's avatar object, not the separate avatar
                // fields of an invite record.
                core.mediaStore.fetchAvatarImage(relationship.getPlayerAvatar(), true, viewHolder.avatar);

                // Taps on the username, avatar and profile button all open the friend's own
                // profile.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewProfileCommonActivity.startProfileActivity(getBaseActivity(), relationship.userId);
                    }
                };

                viewHolder.username.setOnClickListener(clickListener);
                viewHolder.avatar.setOnClickListener(clickListener);
                viewHolder.profileButton.setOnClickListener(clickListener);

                // Sending also asks for confirmation. After the request, the invite map is
                // reloaded so that guildInvitedUsersMapObserver can redraw the rows and show this
                // friend in the invited state.
                viewHolder.sendInviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtils.showConfirmationDialog(getBaseActivity(), "Invite " + relationship.username + " to join your club?", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                core.guildManager.sendInvite(guildId, relationship.userId, new UICallback<Void>(getBaseActivity()) {
                                    @Override
                                    public void onResult(Void result) throws RemoteClient.FriendlyException { }

                                    @Override
                                    public void onComplete() {
                                        invitedUsersMap.loadFromServer();
                                    }
                                });
                            }
                        });
                    }
                });

                final String statusMessage = relationship.statusMessage;
                if (statusMessage != null) viewHolder.statusMessage.setText(statusMessage);
            }
        }
    }

    /**
     * Invite changes do not change which friends are listed, only how each row is drawn. So this
     * rebinds rows with notifyDataSetChanged instead of building a new adapter, and does nothing
     * before an adapter exists.
     */
    private ObserverFragment.Observes<GuildInvitedUsersMap> guildInvitedUsersMapObserver = new BaseObserves<GuildInvitedUsersMap>() {
        @Override
        public void onUpdate(GuildInvitedUsersMap invitedUsersMap, Object target) {
            if (friendAdapter != null) {
                friendAdapter.notifyDataSetChanged();
            }
        }
    };

    protected ObserverFragment.Observes<FriendList> friendListObserver = new BaseObserves<FriendList>() {
        @Override
        public void onUpdate(FriendList friendList, Object target) {
            // Refreshes the rows, or builds a new adapter when none is attached, only once
            // loading has finished. Updates during paging are therefore skipped until the list
            // settles.
            if (!friendList.isLoading()) {
                // Updates in place only when the adapter wraps this same list instance and is
                // still attached. After onPause clears the adapter, or when a different list
                // arrives, a new adapter is built and attached.
                if (friendAdapter != null && friendAdapter.mFriendList == friendList && friendListView.getAdapter() != null) {
                    friendAdapter.updateContents();
                } else {
                    friendAdapter = new SendInvitesFriendListAdapter(getBaseActivity(), friendList);
                    friendListView.setAdapter(friendAdapter);
                }
            }
        }
    };

    /**
     * Stores the guild id in the arguments Bundle so onCreate can read it back after the framework
     * re-creates the fragment.
     */
    public static GuildSendInvitesFragment newInstance(int guildId) {
        GuildSendInvitesFragment fragment = new GuildSendInvitesFragment();

        Bundle args = new Bundle();
        args.putInt(GUILD_ID_KEY, guildId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the empty extras instead of the fragment's default ones, so view-model factories get
     * no application or arguments from this fragment.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the guild id placed by newInstance; updateView needs it for the invite-map lookup
        // and the membership filter.
        guildId = getArguments().getInt(GUILD_ID_KEY);
    }

    @Nullable
    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guild_send_invites, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the adapter on pause makes getAdapter() return null, which leads
        // friendListObserver to build a fresh adapter after resume.
        friendListView.setAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The models stay null until updateView has fetched them; updateView registers both
        // observers itself on every call.
        if (invitedUsersMap != null)
            observe(invitedUsersMap, guildInvitedUsersMapObserver);
        if (friendList != null)
            observe(friendList, friendListObserver);
    }

    /**
     * Opens the profile for the typed username. A name exactly equal to the player's own,
     * case-sensitive and untrimmed, opens it directly without a lookup. Any other text is resolved
     * by Profile.getByUsername with a progress callback labelled with the search-loading string.
     */
    @SuppressWarnings("unused")
    public void onSearchPlayer(View view) {
        String enteredUsername = searchField.getText().toString();
        if (enteredUsername.equals(core.accountStore.getPlayer().username)) {
            ViewProfileCommonActivity.startProfileActivity(getBaseActivity(), core.accountStore.getPlayer().userId);
        } else {
            Profile.getByUsername(enteredUsername, new ProgressCallback<Profile>(getBaseActivity(), ActivityUtils.tr(R.string.search_loading_player), true) {
                @Override
                public void onResult(Profile profile) {
                    ViewProfileCommonActivity.startProfileActivity(getBaseActivity(), profile.userId);
                }
            });
        }
    }

    @Override
    public void updateView() {
        super.updateView();
        try {
            // Both lookups must succeed: a ModelException is rethrown unchecked, so the code below
            // can rely on both fields being set.
            friendList = SharedModel.get(FriendList.class, 3);
            invitedUsersMap = SharedModel.get(GuildInvitedUsersMap.class, guildId);
        } catch (ModelException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Observers are registered on every call, without the first-lookup check that
        // GuildPendingInvitesFragment uses.
        observe(invitedUsersMap, guildInvitedUsersMapObserver);
        observe(friendList, friendListObserver);
        if (invitedUsersMap.isStale())
            invitedUsersMap.loadFromServer();
        if (friendList.isStale())
            friendList.loadFromServer();
        // No adapter is built while the friend list is loading; friendListObserver builds it once
        // loading ends.
        if (!friendList.isLoading()) {
            friendAdapter = new SendInvitesFriendListAdapter(getBaseActivity(), friendList);
            friendListView.setAdapter(friendAdapter);
        }

        searchButton.setOnClickListener(v -> onSearchPlayer(v));

        // Any touch on the list hides the soft keyboard and takes focus from the search field,
        // then hands the event to the list's own handler so scrolling and taps still work.
        friendListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                // The keyboard is hidden only while the input method accepts text and some view
                // has focus, because that view's window token is needed.
                if (imm.isAcceptingText()) {
                    if (getBaseActivity().getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getBaseActivity().getCurrentFocus().getWindowToken(), 0);
                }
                searchField.clearFocus();
                return view.onTouchEvent(motionEvent);
            }
        });
    }
}
