/*
 * Shows the player's friend list in a tab, with a search filter, an edit mode for removing friends
 * in bulk, and buttons to invite people, open chats and view profiles. onResume fetches the
 * FriendList model, reloads it from the server when it is stale or empty, builds a
 * FriendListAdapter over it and wires the delete, invite and search controls. friendListChanged
 * observes the model: on each update it refreshes the adapter and picks between it and a
 * no-results placeholder. processSearchQuery makes the same choice after each edit of the search
 * bar. Edit mode, set through setIsEditing, swaps the footers and the action bar action and
 * collects ticked user ids in checkedItems for deletion.
 */
package ata.squid.common.social.fragments;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActionBar;
import ata.common.ActionBar.Action;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.ObserverFragment;
import ata.core.clients.RemoteClient.FriendlyException;
import ata.core.meta.ModelException;
import ata.squid.common.BaseFragment.BaseObserves;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.social.FollowersCommonActivity;
import ata.squid.common.social.PrivateChatCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class FriendsCommonFragment extends BaseSocialFragment {

    public static final String TAG = FriendsCommonFragment.class.getCanonicalName();

    @InjectView(R.id.social_invite_footer)
    protected ViewGroup friendsInviteFooter;
    @InjectView(R.id.social_friends_edit_footer)
    protected ViewGroup friendsEditFooter;
    @InjectView(R.id.social_friends_delete_button)
    View deleteButton;
    @InjectView(R.id.friend_list_view)
    protected ModelListView friendListView;
    /**
     * Replaced on every onResume; the adapter, the observer and the search handler all read this
     * same instance.
     */
    protected FriendList friendList;
    @InjectView(R.id.social_invite_button)
    protected View friendsInviteButton;
    @InjectView(R.id.social_friends_search_bar)
    protected EditText friendsSearchBar;

    /**
     * True only while the model itself holds no relationships, as opposed to a search that matches
     * none; processSearchQuery uses it to keep the no-friends message instead of the not-found
     * one.
     */
    protected boolean noFriends = false;
    /**
     * Lowercased search text; while it is empty, updateContents hides nothing.
     */
    protected String searchQuery = "";
    /**
     * Kept so that the next onResume can detach it before adding a new one.
     */
    private TextWatcher searchWatcher;

    protected boolean isEditing;

    /**
     * Holds user ids, not row positions, so a tick stays with its friend when the search filter
     * shifts rows; setIsEditing empties it on every call.
     */
    protected HashSet<Integer> checkedItems = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.social_friends_fragment, container, false);
        // a layout's android:onClick reaches the activity, not the fragment: the footer that counts
        // the followers shown opens the full followers screen
        v.findViewById(R.id.social_followers_more).setOnClickListener(this::showFollowers);
        return v;
    }

    @Override
    public void onResume() {
        try {
            // A ModelException is rethrown unchecked, so the fragment never goes on with
            // friendList left null.
            friendList = FriendList.get(FriendList.class, 3);
        } catch (ModelException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        if (friendList.isStale() || friendList.relationships.size() == 0) {
            friendList.loadFromServer();
        }
        // Detaches the old adapter, which is bound to the previous FriendList instance;
        // friendListChanged and processSearchQuery are where this class sets an adapter again.
        friendListView.setAdapter(null);
        // friendListChanged reads friendAdapter without a null check, so the adapter has to exist
        // before model updates arrive.
        friendAdapter = getFriendListAdapter(friendList);
        super.onResume();

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a toast and sends nothing.
                if (checkedItems.size() > 0) {
                    ActivityUtils.showConfirmationDialog(getActivity(),
                            ActivityUtils.tr(R.string.social_friends_delete_multiple_dialog_prompt),
                            R.string.view_profile_unfriend, new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // While the platform's automated UI exerciser is running,
                                        // the confirmation is accepted but no relationships are
                                        // broken.
                                        if (!ActivityManager.isUserAMonkey()) {
                                            // Passes a copy of the ticked ids, so later taps that
                                            // change checkedItems don't alter the request; whether
                                            // the break is two-way comes from a boolean resource.
                                            core.relationshipManager.breakRelationships(new ArrayList<>(checkedItems),
                                                    getResources().getBoolean(R.bool.social_break_relationship_bidirectional),
                                                    Objects.requireNonNull(getBaseActivity()).new ProgressCallback<ImmutableList<Relationship>>(getString(R.string.private_chat_deleting)) {
                                                @Override
                                                protected void onResult(ImmutableList<Relationship> result)
                                                        throws FriendlyException {
                                                    // On success the list is fetched again and edit mode
                                                    // closes, which also empties checkedItems.
                                                    friendList.loadFromServer();
                                                    setIsEditing(false);
                                                }
                                            });
                                        }
                                    }
                            });
                } else {
                    ActivityUtils.makeToast(getActivity(), R.string.social_friends_none_selected, Toast.LENGTH_LONG).show();
                }
            }
        });

        friendsInviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showInvite();
            }
        });

        // onResume runs on every return to the fragment; without removing the old watcher, each
        // return would add another and one edit would run the search several times.
        if (searchWatcher != null) {
            friendsSearchBar.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercasing here means updateContents only has to lowercase the usernames for
                // its case-insensitive match.
                processSearchQuery(editable.toString().toLowerCase());
            }
        };
        friendsSearchBar.addTextChangedListener(searchWatcher);
    }

    @Override
    public void onTabAppear() {
        super.onTabAppear();
        // Each time the tab is shown it starts outside edit mode, which also rebuilds the action
        // bar with the edit action.
        setIsEditing(false);
    }

    @Override
    public void onTabDisappear() {
        super.onTabDisappear();
        // Removes this tab's edit or cancel action so it is not left on the bar for another tab.
        if(actionBar != null)
            actionBar.removeAllActions();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press: while editing, back only leaves edit mode.
        if(isEditing()) {
            setIsEditing(false);
            return true;
        }
        return false;
    }

    /**
     * Shows exactly one action, cancel while editing and edit otherwise; each one flips the mode
     * through setIsEditing, which calls back here to swap it.
     */
    protected void updateActionBar(ActionBar bar) {
        bar.removeAllActions();
        if(isEditing) {
            bar.addAction(new Action() {
                @Override
                public void performAction(View view) {
                    setIsEditing(false);
                }
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_cancel;
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View v) {
                }
            });
        }else {
            bar.addAction(new Action() {
                @Override
                public void performAction(View view) {
                    setIsEditing(true);
                }
                @Override
                public int getDrawable() {
                    return R.drawable.actionbar_edit;
                }

                @Override
                public int getLayout() {
                    return R.layout.actionbar_item_raw;
                }

                @Override
                public void setView(View v) {
                }
            });
        }
    }

    protected FriendListAdapter friendAdapter;

    protected ObserverFragment.Observes<FriendList> friendListChanged = new BaseObserves<FriendList>() {
        @Override
        public void onUpdate(FriendList notifier, Object data) {
            // Read before updateContents: a count of zero means the view was showing a placeholder
            // or nothing, so the real adapter has to be attached again.
            boolean listIsResetting = friendAdapter.getCount() == 0;
            friendAdapter.updateContents();
            // Three outcomes: no friends at all, friends but none matching the search, or matches;
            // the adapter is set again only when the view may not be showing it.
            if(notifier.relationships.isEmpty()) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_friends)));
                noFriends = true;
            }else if(friendAdapter.getCount() == 0) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_friends_found)));
                noFriends = false;
            }else if(noFriends || listIsResetting) {
                friendListView.setAdapter(friendAdapter);
                noFriends = false;
            }
            friendListView.update(notifier);
        }
    };

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * Any call, even with the current value, clears the ticks and redraws the rows so their
     * checkboxes show or hide.
     */
    public void setIsEditing(boolean value) {
        isEditing = value;
        if(actionBar != null)
            updateActionBar(actionBar);
        if(friendAdapter != null) {
            checkedItems.clear();
            friendAdapter.notifyDataSetChanged();
        }
        // Edit mode swaps the invite footer for the footer that holds the delete button.
        if(isEditing) {
            friendsEditFooter.setVisibility(View.VISIBLE);
            friendsInviteFooter.setVisibility(View.GONE);
        }else {
            friendsEditFooter.setVisibility(View.GONE);
            friendsInviteFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets a subclass supply its own adapter; onResume calls it with each fresh FriendList.
     */
    protected FriendListAdapter getFriendListAdapter(FriendList f) {
        return new FriendListAdapter(f);
    }

    public class FriendListAdapter extends InjectorAdapter<FriendHolder, Relationship> {
        private FriendList mFriendList;
        /**
         * Indices into mFriendList.relationships hidden by the search, in ascending order because
         * updateContents adds them while walking the list; getView depends on that order.
         */
        private List<Integer> mHiddenPositions = new ArrayList<>();
        public FriendListAdapter(FriendList f) {
            super(getActivity(), R.layout.friend_list_item, FriendHolder.class, f.relationships);
            mFriendList = f;
        }

        /**
         * Example: with usernames ann, bob and abe and the query a, only index 1 is hidden, so
         * getCount returns 2.
         */
        public void updateContents() {
            super.updateContents(mFriendList.relationships);
            mHiddenPositions.clear();
            for(int i = 0; i < mFriendList.relationships.size(); ++i) {
                Relationship relationship = mFriendList.relationships.get(i);
                if (!searchQuery.isEmpty() && !relationship.username.toLowerCase().contains(searchQuery))
                    mHiddenPositions.add(i);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(mFriendList.needToLoadMoreForIndex(position))
                mFriendList.loadMoreFromServer( false, false);

            // Map the visible position to the underlying list index by skipping hidden entries
            for(Integer hiddenPosition : mHiddenPositions) {
                // Each hidden index at or before the running position pushes it one further; with
                // hidden {1, 2}, visible 1 becomes 2 and then 3, the second unhidden entry after
                // index 0.
                if(hiddenPosition <= position) {
                    position += 1;
                }
            }

            return super.getView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            // Total minus hidden, which equals the number of positions getView can map to shown
            // entries.
            return mFriendList.relationships.size()-mHiddenPositions.size();
        }

        @Override
        protected void bindView(int position, final Relationship friend, View v,
                                ViewGroup root, FriendHolder holder) {
            holder.username.setUserId(friend.userId);
            holder.username.setText(friend.username);

            // A missing status shows a placeholder text in gray.
            if(friend.statusMessage != null) {
                holder.statusMessage.setText(Emoji.convertImageEmojiIfNeeded(friend.statusMessage));
                holder.statusMessage.setVisibility(View.VISIBLE);
            } else {
                holder.statusMessage.setText(R.string.social_followers_empty_status_message);
                holder.statusMessage.setTextColor(getResources().getColor(R.color.gray));
            }

            holder.wallButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(PrivateChatCommonActivity.chat(friend.userId,
                            friend.username, friend.getPlayerAvatar(), null));
                }
            });

            core.mediaStore.fetchAvatarImage(friend.avatarType, friend.avatarId, friend.superpowerExpireDate, true, holder.avatar);
            holder.avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(getActivity(), friend.userId);
                }
            });

            // Only ONLINE_STATUS_ONLINE shows the online icon. Every other value shows offline.
            if (friend.isOnline == Relationship.ONLINE_STATUS_ONLINE) {
                holder.onlineIcon.setImageResource(R.drawable.status_online);
            }else {
                holder.onlineIcon.setImageResource(R.drawable.status_offline);
            }

            // A tap anywhere on the row or on its checkbox toggles that friend's id; the redraw
            // that follows sets each checkbox from checkedItems, so the set alone decides what is
            // ticked.
            if(isEditing) {
                holder.editContainer.setVisibility(View.VISIBLE);
                holder.editCheckbox.setChecked(checkedItems.contains(friend.userId));
                final OnClickListener checkListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(checkedItems.contains(friend.userId)) {
                            checkedItems.remove(friend.userId);
                        } else {
                            checkedItems.add(friend.userId);
                        }
                        notifyDataSetChanged();
                    }
                };
                v.setOnClickListener(checkListener);
                holder.editCheckbox.setOnClickListener(checkListener);
                holder.wallButton.setVisibility(View.GONE);
                holder.username.setClickable(false);
                // Setting a click listener makes a view clickable again, so this has to come after
                // the avatar listener set above to keep the avatar inert while editing.
                holder.avatar.setClickable(false);
            } else {
                holder.editContainer.setVisibility(View.GONE);
                holder.wallButton.setVisibility(View.VISIBLE);
                holder.username.setClickable(true);
                holder.avatar.setClickable(true);
            }
        }

        /**
         * Returns the base adapter's list, which updateContents fills with every relationship,
         * hidden rows included.
         */
        public List<Relationship> getRelationships(){
            return this.contentList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Row views that the injector finds in friend_list_item, kept per row for bindView.
     */
    public static class FriendHolder {
        @InjectView(R.id.friend_list_status_message)
        public TextView statusMessage;
        @InjectView(R.id.friend_list_username)
        public UserNameTextView username;
        @InjectView(R.id.friend_list_avatar)
        public ImageView avatar;
        @InjectView(R.id.friend_list_wall_button)
        public View wallButton;
        @InjectView(R.id.friend_list_item_status)
        public ImageView onlineIcon;
        @InjectView(R.id.friend_list_edit_container)
        public ViewGroup editContainer;
        @InjectView(R.id.friend_list_edit_checkbox)
        public CheckBox editCheckbox;
    }

    /**
     * Takes a View so that it can serve as a click handler; onCreateView wires it to the followers
     * footer.
     */
    public void showFollowers(View v) {
        startActivity(ActivityUtils.appIntent(FollowersCommonActivity.class));
    }

    public void showFollowing(View v) {
        Intent i = ActivityUtils.appIntent(FollowersCommonActivity.class);
        i.putExtra("reverse", true);
        startActivity(i);
    }

    public void showInvite() {
        // The invite text includes the current player's username.
        String inviteMessage = ActivityUtils.tr(R.string.invite_sms_message, core.accountStore.getPlayer().username).toString();

        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.putExtra("sms_body", inviteMessage);
        viewIntent.setType("vnd.android-dir/mms-sms");
        // Prefers a messaging app that takes the SMS body; when no activity handles that type it
        // falls back to a plain-text share chooser.
        if (viewIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(viewIntent);
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Invite friends..."));
        }
    }

    protected void processSearchQuery(String query) {
        // The comparison is by reference, so a new string from the watcher passes even when its
        // text is unchanged.
        if (searchQuery != query) {
            searchQuery = query;

            // While the model has not fetched every friend, more is requested so that unloaded
            // matches can appear; the filter below runs on what is loaded now.
            if (!friendList.allLoaded) {
                friendList.loadMoreFromServer(false, true);
            }

            friendAdapter.updateContents();
            // Same three-way choice as friendListChanged, except that the adapter is always set
            // again when there are matches.
            if(noFriends) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_friends)));
            } else if (friendAdapter.getCount() == 0) {
                friendListView.setAdapter(new NoResultsAdapter(getActivity(), getString(R.string.social_no_friends_found)));
            } else {
                friendListView.setAdapter(friendAdapter);
            }
            friendListView.update(friendList);
        }
    }
}
