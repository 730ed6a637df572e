/*
 * Shows one guild's unexpired pending invitations in a list, and lets the player open the invited
 * or inviting user's profile or cancel an invite. The guild id goes from newInstance through the
 * fragment arguments into onCreate. updateView then uses it to fetch the shared
 * GuildInvitedUsersMap, register the observer once and reload a stale map. It then either attaches
 * a fresh adapter or shows the loading state. The observer builds the adapter the same way
 * updateView does, and a cancel only reloads the map rather than removing the row itself.
 */
package ata.squid.pimd.guild;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GuildPendingInvitesFragment extends BaseFragment {
    /**
     * Bundle key shared by newInstance and onCreate; if it is absent, getInt falls back to 0.
     */
    private static final String GUILD_ID_KEY = "guild_id";

    private SquidListView pendingInvitesList;

    /**
     * Read once in onCreate; it picks which shared map updateView fetches and which guild
     * cancelInvite targets.
     */
    private int guildId;
    /**
     * Null until the first updateView lookup; onResume and updateView both test it for null to
     * decide whether the observer still needs registering.
     */
    protected GuildInvitedUsersMap invitedUsersMap;

    /**
     * Runs when the observed map reports a change: it rebuilds the adapter from the map's current
     * unexpired invites and clears the loading indicator that updateView shows while the map is
     * not presentable.
     */
    private ObserverFragment.Observes<GuildInvitedUsersMap> guildInvitedUsersMapObserver = new BaseObserves<GuildInvitedUsersMap>() {
        @Override
        public void onUpdate(GuildInvitedUsersMap invitedUsersMap, Object target) {
            pendingInvitesAdapter = new PendingInvitesAdapter(
                    getBaseActivity(),
                    R.layout.guild_invited_user_item,
                    PendingInvitesViewHolder.class,
                    filterExpiredInvitedUser(invitedUsersMap.guildInvitedUsersMap.values()));
            pendingInvitesList.setAdapter(pendingInvitesAdapter);
            pendingInvitesList.hideLoading();
        }
    };

    private PendingInvitesAdapter pendingInvitesAdapter;

    /**
     * Stores the guild id in the arguments Bundle, which the framework keeps when it re-creates
     * the fragment, so onCreate can read it back.
     */
    public static GuildPendingInvitesFragment newInstance(int guildId) {
        GuildPendingInvitesFragment fragment = new GuildPendingInvitesFragment();

        Bundle args = new Bundle();
        args.putInt(GUILD_ID_KEY, guildId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Row view references that Injector fills by id from the guild_invited_user_item layout;
     * GuildSendInvitesFragment extends this holder for its own rows.
     */
    public static class PendingInvitesViewHolder {
        @Injector.InjectView(R.id.guild_invited_user_avatar) public ImageView avatar;
        @Injector.InjectView(R.id.guild_invited_user_username) public TextView username;
        @Injector.InjectView(R.id.guild_invited_user_combined_stats) public TextView combinedStats;
        @Injector.InjectView(R.id.guild_invited_user_profile_button) public View profileButton;
        @Injector.InjectView(R.id.guild_invited_user_expire) public MagicTextView expire;
        @Injector.InjectView(R.id.guild_invited_user_from_username) public MagicTextView fromUsername;
        @Injector.InjectView(R.id.guild_invited_user_cancel) public View cancelInvite;
    }

    /**
     * Keeps, in the collection's iteration order, only invites whose expireDate is strictly later
     * than the current server time. With server time 1000, an invite expiring at 1000 is dropped
     * and one expiring at 1001 is kept; an empty collection gives an empty list. A new list is
     * returned, so the adapter does not share the map's collection.
     */
    public List<GuildInvitedUser> filterExpiredInvitedUser(Collection<GuildInvitedUser> invitedUsers) {
        List<GuildInvitedUser> filteredInvitedUsers = new ArrayList<>();

        for (GuildInvitedUser invitedUser : invitedUsers) {
            if (invitedUser.expireDate > core.getCurrentServerTime()) {
                filteredInvitedUsers.add(invitedUser);
            }
        }

        return filteredInvitedUsers;
    }

    /**
     * Binds one invite per row; as an inner class it reads guildId, invitedUsersMap and core from
     * the fragment.
     */
    public class PendingInvitesAdapter extends Injector.InjectorAdapter<PendingInvitesViewHolder, GuildInvitedUser> {
        public PendingInvitesAdapter(Context context, int resource, Class<PendingInvitesViewHolder> viewHolderClass, List<GuildInvitedUser> objects) {
            super(context, resource, viewHolderClass, objects);
        }

        @Override
        public void bindView(int position, final GuildInvitedUser invitedUser, View convertView, ViewGroup parent, PendingInvitesViewHolder viewHolder) {
            viewHolder.username.setText(invitedUser.username);
            viewHolder.combinedStats.setText(TunaUtility.formatDecimal(invitedUser.combinedStats));

            core.mediaStore.fetchAvatarImage(invitedUser.avatarType, invitedUser.avatarId, invitedUser.superpowerExpireDate, true, viewHolder.avatar);

            // Labels the inviter as "you" when the signed-in player sent the invite, comparing
            // user ids rather than names.
            if (invitedUser.fromUserId == core.accountStore.getPlayer().userId)
                viewHolder.fromUsername.setText("you");
            else viewHolder.fromUsername.setText(invitedUser.fromUsername);

            // Shows the time left before expiry: expireDate 5000 and server time 1400 pass 3600 to
            // formatApproxTime. The value is computed at bind time, so it only changes when the
            // row is bound again.
            viewHolder.expire.setText(Utility.formatApproxTime(invitedUser.expireDate - core.getCurrentServerTime()));

            // Listeners are created and set on every bind, so a reused row view never keeps
            // handlers for a user it showed earlier.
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

            // Cancelling needs confirmation; only the dialog's confirm action sends cancelInvite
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
                                    // onResult does nothing, so the only follow-up to a cancel
                                    // request is this refetch of the invite map.
                                    invitedUsersMap.loadFromServer();
                                }
                            });
                        }
                    });
                }
            });
        }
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
        // Reads the guild id that newInstance placed in the arguments; it must be set before
        // updateView looks up the map.
        guildId = getArguments().getInt(GUILD_ID_KEY);
    }

    @Nullable
    @Override public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guild_pending_invites, container, false);
        // Kept as a field because updateView and the observer attach adapters to it and toggle its
        // loading state.
        pendingInvitesList = (SquidListView) view.findViewById(R.id.guild_pending_invites_list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume updateView has not yet set the map, so updateView registers the
        // observer after its first lookup.
        if (invitedUsersMap != null)
            observe(invitedUsersMap, guildInvitedUsersMapObserver);
    }

    @Override
    public void updateView() {
        super.updateView();
        // Recorded before the lookup so that the observer is registered only after the first
        // fetch; later calls reassign the field without adding another registration.
        boolean firstLookup = invitedUsersMap == null;
        try {
            // Shared model keyed by guildId; a ModelException is only logged here.
            invitedUsersMap = SharedModel.get(GuildInvitedUsersMap.class, guildId);
        } catch (ModelException e) {
            e.printStackTrace();
        }
        if (firstLookup && invitedUsersMap != null)
            observe(invitedUsersMap, guildInvitedUsersMapObserver);

        // A stale map starts a reload, but its current contents are still shown below if
        // presentable.
        if (invitedUsersMap.isStale())
            invitedUsersMap.loadFromServer();

        // Presentable data is shown at once; otherwise the list shows its loading state until the
        // observer attaches an adapter and calls hideLoading.
        if (invitedUsersMap.isPresentable()) {
            pendingInvitesAdapter = new PendingInvitesAdapter(
                    getBaseActivity(),
                    R.layout.guild_invited_user_item,
                    PendingInvitesViewHolder.class,
                    filterExpiredInvitedUser(invitedUsersMap.guildInvitedUsersMap.values()));
            pendingInvitesList.setAdapter(pendingInvitesAdapter);
        } else {
            pendingInvitesList.showLoading();
        }
    }
}
