/*
 * A two-tab social screen that shares one list view between the user's friends and their
 * followers. onResume loads the followers model, builds its adapter, wires every button and opens
 * the friends tab. setCurrentTab decides which list is observed and which adapter the list view
 * shows. Rows selected in edit mode are kept in the inherited checkedItems set, and the bulk
 * follow and reject buttons act on that set. The followers list is capped at MAX_FOLLOWERS_TO_SHOW
 * rows, with a footer that appears when more than that have been loaded.
 */
package ata.squid.pimd.social.fragments;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.fragments.FriendsCommonFragment;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.stores.SocialStore;
import ata.squid.pimd.R;
import ata.squid.pimd.social.SendGiftActivity;
import ata.squid.pimd.widget.AvatarImageView;

import com.google.common.collect.ImmutableList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends FriendsCommonFragment {
    /**
     * Runs whenever followersList changes while the followers tab is observed. The old count is
     * read before updateContents so the code can tell whether the list view held the no-results
     * placeholder. If the list has emptied, the placeholder goes in. If it was empty and now has
     * rows, followersAdapter goes back in. Otherwise the adapter is already attached and only
     * needs its contents refreshed.
     */
    protected ObserverFragment.Observes<FriendList> followersListChanged = new BaseObserves<FriendList>() {
        @Override
        public void onUpdate(FriendList original, Object data) {
            boolean wasEmpty = followersAdapter.getCount() == 0;

            followersAdapter.updateContents();

            if (original.relationships.isEmpty()) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_followers)));
            } else if (wasEmpty) {
                friendListView.setAdapter(followersAdapter);
            }

            updateFollowersFooter();

            friendListView.update(original);
        }
    };

    /**
     * Keeps the followers badge in step with socialStore.followerCount. A count above zero shows
     * the badge with the number passed through TunaUtility.formatDecimal. Zero or less hides the
     * whole container, so it takes no space.
     */
    private BaseFragment.BaseObserves<SocialStore> socialStoreObserver = new BaseObserves<SocialStore>() {
        @Override
        public void onUpdate(SocialStore original, Object data) {
            int followerCount = core.socialStore.followerCount;
            if (followerCount > 0) {
                followersBadgeContainer.setVisibility(View.VISIBLE);
                followersBadge.setText(TunaUtility.formatDecimal(followerCount));
            } else {
                followersBadgeContainer.setVisibility(View.GONE);
            }
        }
    };

    @Injector.InjectView(R.id.social_friends_tab_friends)
    View friendsTabButton;

    @Injector.InjectView(R.id.social_friends_tab_followers)
    View followersTabButton;

    @Injector.InjectView(R.id.social_friends_followers_badge_container)
    ViewGroup followersBadgeContainer;

    @Injector.InjectView(R.id.social_friends_followers_badge)
    TextView followersBadge;

    @Injector.InjectView(R.id.social_friends_search_bar_header)
    View friendsSearchBarHeader;

    @Injector.InjectView(R.id.social_followers_select_all_button)
    View followersSelectAllButton;

    @Injector.InjectView(R.id.social_followers_deselect_all_button)
    View followersDeselectAllButton;

    @Injector.InjectView(R.id.social_followers_reject_button)
    View followersRejectButton;

    @Injector.InjectView(R.id.social_followers_follow_button)
    View followersFollowButton;

    @Injector.InjectView(R.id.social_followers_edit_footer)
    View followersEditFooter;

    @Injector.InjectView(R.id.social_followers_more_footer)
    ViewGroup followersMoreFooter;

    @Injector.InjectView(R.id.social_followers_more)
    TextView followersMore;

    /**
     * Follower model fetched in onResume. The button callbacks and the adapter reload it or remove
     * entries from it.
     */
    protected FriendList followersList;

    protected FollowersListAdapter followersAdapter;

    /**
     * Holds FRIENDS_TAB or FOLLOWERS_TAB. updateTabs, updateFriendListView and setIsEditing all
     * branch on it.
     */
    private int currentTab;

    /**
     * Limits the follower rows in four places: getCount shows at most 100, select-all checks the
     * first 100, edit mode preloads pages towards 100, and the footer appears once more than 100
     * are loaded.
     */
    public static final int MAX_FOLLOWERS_TO_SHOW = 100;

    public static final int FRIENDS_TAB = 0;
    public static final int FOLLOWERS_TAB = 1;

    /**
     * Source-only marker on setCurrentTab's parameter. It lists no values, so it does not restrict
     * which ints are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FriendsTab {}

    @Override
    public void onResume() {
        try {
            // A ModelException is rethrown unchecked because the rest of onResume dereferences
            // followersList and cannot continue without it.
            followersList = FriendList.get(FriendList.class, 2);
        } catch (ModelException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        // A server load is requested when the cached list is stale or holds no entries, so the
        // first view of the tab has data coming.
        if (followersList.isStale() || followersList.relationships.size() == 0) {
            followersList.loadFromServer();
        }
        super.onResume();
        // The adapter is rebuilt on every resume around the current followersList, and the
        // select-all, footer and editing code read from it.
        followersAdapter = new FollowersListAdapter(followersList);

        // Any observation of friendList is dropped here. setCurrentTab then goes through
        // updateFriendListView, which registers friendListChanged on it again.
        stopObserving(friendList);

        // Every resume returns to the friends tab, whatever tab was open before the pause.
        currentTab = FRIENDS_TAB;
        setCurrentTab(currentTab);

        friendsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentTab(FRIENDS_TAB);
            }
        });
        followersTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentTab(FOLLOWERS_TAB);
            }
        });

        observe(core.socialStore, socialStoreObserver);
        // Called once by hand so the badge shows the current count at once, before socialStore
        // reports any change.
        socialStoreObserver.onUpdate(core.socialStore, null);

        followersSelectAllButton.setVisibility(View.VISIBLE);
        followersDeselectAllButton.setVisibility(View.GONE);
        // Select-all adds the user ids of the first MAX_FOLLOWERS_TO_SHOW loaded followers to
        // checkedItems, matching the rows the capped adapter can show. With 250 loaded, the ids at
        // indices 0 to 99 are added. Existing checks are kept, not cleared first. Afterwards the
        // button swaps for deselect-all.
        followersSelectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (followersAdapter != null) {
                    List<Relationship> relationships = followersAdapter.getRelationships();
                    for (Relationship relationship : relationships.size() > MAX_FOLLOWERS_TO_SHOW ?
                            relationships.subList(0, MAX_FOLLOWERS_TO_SHOW) :
                            relationships) {
                        checkedItems.add(relationship.userId);
                    }
                    followersAdapter.notifyDataSetChanged();
                    followersSelectAllButton.setVisibility(View.GONE);
                    followersDeselectAllButton.setVisibility(View.VISIBLE);
                }
            }
        });
        followersDeselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (followersAdapter != null) {
                    // Deselect-all empties the whole selection, including ids checked by hand, and
                    // swaps the buttons back.
                    checkedItems.clear();
                    followersAdapter.notifyDataSetChanged();
                    followersSelectAllButton.setVisibility(View.VISIBLE);
                    followersDeselectAllButton.setVisibility(View.GONE);
                }
            }
        });
        followersRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bulk reject asks for confirmation first. A copy of checkedItems goes to the
                // request, so later changes to the selection do not alter it. On success the
                // followers are reloaded from the server, and setIsEditing(false) leaves edit mode
                // and clears the selection. When ActivityManager.isUserAMonkey reports the monkey
                // test tool, no request is sent.
                if (checkedItems.size() > 0) {
                    ActivityUtils.showConfirmationDialog(getActivity(), ActivityUtils.tr(R.string.social_followers_delete_multiple_dialog_prompt), R.string._continue,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!ActivityManager.isUserAMonkey()) {
                                        core.relationshipManager.rejectRelationships(new ArrayList<>(checkedItems),
                                                getBaseActivity().new ProgressCallback<ImmutableList<Relationship>>(getString(R.string.view_profile_unfollowing)) {
                                                    @Override
                                                    protected void onResult(ImmutableList<Relationship> result) throws RemoteClient.FriendlyException {
                                                        followersList.loadFromServer();
                                                        setIsEditing(false);
                                                    }
                                                });
                                    }
                                }
                            });
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.social_followers_none_selected, Toast.LENGTH_LONG).show();
                }
            }
        });
        followersFollowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Bulk follow has no confirmation step. Each relationship the server returns is
                // put at the front of friendList, and the followers are reloaded so the followed
                // users drop out of them. An empty selection shows a toast instead.
                if (checkedItems.size() > 0) {
                    if (!ActivityManager.isUserAMonkey()) {
                        core.relationshipManager.addRelationships(new ArrayList<>(checkedItems),
                                getBaseActivity().new ProgressCallback<ImmutableList<Relationship>>(getString(R.string.view_profile_following)) {
                                    @Override
                                    protected void onResult(ImmutableList<Relationship> result) throws RemoteClient.FriendlyException {
                                        followersList.loadFromServer();
                                        for (Relationship newFriend : result) {
                                            friendList.prependFriend(newFriend);
                                        }
                                        setIsEditing(false);
                                    }
                                });
                    }
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.social_followers_none_selected, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Both lists stop being observed. The next onResume restores the right observer through
        // setCurrentTab.
        super.onPause();

        stopObserving(followersList);
        stopObserving(friendList);
    }

    private void updateTabs() {
        // The button of the tab being shown is disabled and the other is enabled, so tapping the
        // current tab does nothing.
        friendsTabButton.setEnabled(currentTab != FRIENDS_TAB);
        followersTabButton.setEnabled(currentTab != FOLLOWERS_TAB);
    }

    /**
     * The order matters. The tab is stored first, because updateTabs and updateFriendListView both
     * read currentTab. The followers tab hides the search header and works out the more-footer.
     * The friends tab hides that footer.
     */
    public void setCurrentTab(@FriendsTab int currentTab) {
        this.currentTab = currentTab;

        updateTabs();
        updateFriendListView();

        if (currentTab == FOLLOWERS_TAB) {
            updateFollowersFooter();
            friendsSearchBarHeader.setVisibility(View.GONE);
        } else {
            followersMoreFooter.setVisibility(View.GONE);
            friendsSearchBarHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each branch stops observing the other list, observes the shown one and runs its observer
     * once to sync the data. It then chooses between the real adapter and a no-results
     * placeholder, and hands the model to friendListView. Only the friends branch records the
     * noFriends flag.
     */
    private void updateFriendListView() {
        if (currentTab == FRIENDS_TAB) {
            stopObserving(followersList);

            observe(friendList, friendListChanged);
            friendListChanged.onUpdate(friendList, null);

            if (friendList.relationships.isEmpty()) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_friends)));
                noFriends = true;
            } else {
                friendListView.setAdapter(friendAdapter);
                noFriends = false;
            }
            friendListView.update(friendList);
        } else {
            stopObserving(friendList);

            observe(followersList, followersListChanged);
            // Running the observer here calls followersAdapter.updateContents, so the adapter
            // matches the model before the emptiness check below picks an adapter.
            followersListChanged.onUpdate(followersList, null);

            if (followersList.relationships.isEmpty()) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_followers)));
            } else {
                friendListView.setAdapter(followersAdapter);
            }
            friendListView.update(followersList);

            updateFollowersFooter();
        }
    }

    @Override
    public void setIsEditing(boolean isEditing) {
        super.setIsEditing(isEditing);
        if (followersAdapter != null) {
            checkedItems.clear();
            followersAdapter.notifyDataSetChanged();
        }
        if (isEditing && currentTab == FOLLOWERS_TAB) {
            // Load enough pages (30 per page) to fill the shown follower limit
            int numToLoad = (int)Math.ceil((float)(MAX_FOLLOWERS_TO_SHOW - followersList.relationships.size()) / 30.0F);
            // With 40 followers loaded, (100 - 40) / 30 = 2.0, so two page loads are requested.
            // With 45 loaded, 55 / 30 ≈ 1.83 rounds up to 2. With 100 or more loaded the count is
            // zero or below and nothing is requested.
            for (int i = 0; i < numToLoad; i++) {
                followersList.loadMoreFromServer(false, false);
            }
            followersEditFooter.setVisibility(View.VISIBLE);
            friendsEditFooter.setVisibility(View.GONE);
        } else {
            followersEditFooter.setVisibility(View.GONE);
        }
    }

    @Override
    protected FriendListAdapter getFriendListAdapter(FriendList friendList) {
        // Replaces the inherited friend adapter with one that adds a gift button and avatar
        // binding.
        return new PIMDFriendListAdapter(friendList);
    }

    protected class PIMDFriendListAdapter extends FriendListAdapter {

        public PIMDFriendListAdapter(FriendList friendList) {
            super(friendList);
        }

        @Override
        protected void bindView(int position, final Relationship friend, View view, ViewGroup parent, FriendHolder holder) {
            super.bindView(position, friend, view, parent, holder);

            // The darker text colour is set only when a status message exists. Rows without a
            // message keep whatever colour the base binding leaves.
            if (friend.statusMessage != null) {
                holder.statusMessage.setTextColor(getResources().getColor(R.color.dark_text_color));
            }

            ((AvatarImageView) holder.avatar).setUserId(friend.userId);

            // The gift button opens SendGiftActivity with the friend's id under "to_user_id". It
            // is hidden in edit mode, so rows show only the selection controls.
            View giftButton = view.findViewById(R.id.friend_list_gift_button);

            giftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SendGiftActivity.class);
                    intent.putExtra("to_user_id", friend.userId);
                    startActivity(intent);
                }
            });

            if (isEditing()) {
                giftButton.setVisibility(View.GONE);
            } else {
                giftButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * View holder that Injector fills from the followers_list_item layout, one per row view.
     */
    protected static class FollowerHolder {
        @Injector.InjectView(R.id.followers_list_avatar)
        public ImageView avatar;

        @Injector.InjectView(R.id.followers_list_edit_container)
        public ViewGroup editContainer;

        @Injector.InjectView(R.id.followers_list_edit_checkbox)
        public CheckBox editCheckbox;

        @Injector.InjectView(R.id.followers_list_username)
        public UserNameTextView username;

        @Injector.InjectView(R.id.followers_list_follow_button)
        public View followButton;

        @Injector.InjectView(R.id.followers_list_reject_button)
        public View rejectButton;
    }

    /**
     * Adapter over the follower relationships. It requests more pages as rows are drawn and caps
     * how many rows it reports.
     */
    protected class FollowersListAdapter extends Injector.InjectorAdapter<FollowerHolder, Relationship> {

        private FriendList mFollowerList;

        public FollowersListAdapter(FriendList followerList) {
            super(getActivity(), R.layout.followers_list_item, FollowerHolder.class, followerList.relationships);
            mFollowerList = followerList;
        }

        @Override
        public View getView(int index, View useView, ViewGroup parent) {
            // When needToLoadMoreForIndex says the row being drawn calls for it, another page is
            // requested from the server while the user scrolls.
            if (mFollowerList.needToLoadMoreForIndex(index)) {
                mFollowerList.loadMoreFromServer(false, false);
            }

            return super.getView(index, useView, parent);
        }

        /**
         * Re-reads the relationships from the model, because a server load may have replaced or
         * extended the list. followersListChanged calls it.
         */
        public void updateContents() {
            super.updateContents(mFollowerList.relationships);
        }

        @Override
        public int getCount() {
            // With 250 loaded this reports 100, and with 40 it reports 40. The list view therefore
            // never asks for rows past the cap.
            return Math.min(super.getCount(), MAX_FOLLOWERS_TO_SHOW);
        }

        @Override
        protected void bindView(int index, final Relationship friend, View view, ViewGroup parent, FollowerHolder holder) {
            holder.username.setUserId(friend.userId);
            holder.username.setText(friend.username);

            core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, holder.avatar);

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewProfileCommonActivity.startProfileActivity(getActivity(), friend.userId);
                }
            });

            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Following a single follower moves that user out of followersList and to the
                    // front of friendList, using the relationship the server returns.
                    core.relationshipManager.addRelationship(friend.userId,
                            getBaseActivity().new ProgressCallback<Relationship>(ActivityUtils.tr(R.string.view_profile_following)) {
                                @Override
                                protected void onResult(Relationship result) throws RemoteClient.FriendlyException {
                                    followersList.removeFriend(result.userId);
                                    friendList.prependFriend(result);
                                }
                            });
                }
            });
            holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single reject goes through the bulk API with a one-item list. On success
                    // the row is removed by the bound follower's id, not by anything in the
                    // result.
                    ArrayList<Integer> rejectUserIds = new ArrayList<Integer>();
                    rejectUserIds.add(friend.userId);
                    core.relationshipManager.rejectRelationships(rejectUserIds,
                            getBaseActivity().new ProgressCallback<ImmutableList<Relationship>>(ActivityUtils.tr(R.string.view_profile_unfollowing)) {
                                @Override
                                protected void onResult(ImmutableList<Relationship> result) throws RemoteClient.FriendlyException {
                                    followersList.removeFriend(friend.userId);
                                }
                            });
                }
            });

            // isEditing is the inherited edit flag. setIsEditing turns it on or off and rebinds
            // every row.
            if (isEditing) {
                holder.editContainer.setVisibility(View.VISIBLE);
                holder.editCheckbox.setChecked(checkedItems.contains(friend.userId));

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row or the checkbox toggles this user's id in checkedItems.
                        // notifyDataSetChanged then rebinds, so the checkbox shows the new state.
                        if (checkedItems.contains(friend.userId)) {
                            checkedItems.remove(friend.userId);
                        } else {
                            checkedItems.add(friend.userId);
                        }
                        notifyDataSetChanged();
                    }
                };
                view.setOnClickListener(onClickListener);
                holder.editCheckbox.setOnClickListener(onClickListener);
                holder.followButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.username.setClickable(false);
                holder.avatar.setClickable(false);
            } else {
                holder.editContainer.setVisibility(View.GONE);
                // Row views are reused, so the row-level toggle listener is removed here.
                // Otherwise a recycled row would keep changing the selection outside edit mode.
                view.setOnClickListener(null);
                holder.followButton.setVisibility(View.VISIBLE);
                holder.rejectButton.setVisibility(View.VISIBLE);
                holder.username.setClickable(true);
                holder.avatar.setClickable(true);
            }
        }

        /**
         * Returns the adapter's full content list, not capped at MAX_FOLLOWERS_TO_SHOW. Select-all
         * and the footer rely on its real size.
         */
        public List<Relationship> getRelationships() {
            return contentList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    private void updateFollowersFooter() {
        // The footer appears only when more followers are loaded than can be shown. With 130
        // loaded it reads the cap of 100 alongside the total from socialStore.followerCount. A
        // null adapter or 100 or fewer loaded hides it.
        if (followersAdapter != null && followersAdapter.getRelationships().size() > MAX_FOLLOWERS_TO_SHOW) {
            followersMoreFooter.setVisibility(View.VISIBLE);
            followersMore.setText(ActivityUtils.tr(R.string.social_followers_showing_count, MAX_FOLLOWERS_TO_SHOW, core.socialStore.followerCount));
        } else {
            followersMoreFooter.setVisibility(View.GONE);
        }
    }
}
