/*
 * Shows one friend list: followers, or, when the reverse extra read in onCreate is set, the
 * players being followed. After login it fetches the list when it is stale or empty, builds the
 * subclass adapter on its relationships, and observes it. Each change refreshes the adapter or
 * shows an empty message. Rows ask for further pages as they come near the end, and a follow or
 * unfollow reloads the whole list from the server on success.
 */
package ata.squid.common.social;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.meta.ModelException;
import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.social.Relationship;

import java.util.List;

/**
 * The players who follow the player, or with the "reverse" extra the players the player follows.
 * A follower can be followed back; a followed player can be unfollowed.
 */
public abstract class FollowersCommonActivity extends BaseActivity {
    @InjectView(R.id.followers_list_view)
    protected ModelListView followersListView;

    /**
     * Read in onCreate before login, so onLogin can choose the title, the list id and the row
     * buttons from it.
     */
    protected boolean reverse = false;
    protected FriendList friendList;
    protected FollowersAdapter adapter;

    /**
     * Subclasses build the adapter; it is given the friend list's own relationships list.
     */
    public abstract FollowersAdapter makeFollowersAdapter(List<Relationship> difference);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means the followers list.
        reverse = getIntent().getBooleanExtra("reverse", false);
    }

    @Override
    protected void onLogin() throws ModelException {
        setContentViewWithChatShell(R.layout.followers);
        setTitle(reverse ? R.string.social_following_title : R.string.social_followers_title);

        // The two directions are loaded under separate ids, so followers and followed players are
        // separate models.
        friendList = SharedModel.get(FriendList.class, reverse ? FriendList.FOLLOWING_ID : FriendList.FOLLOWERS_ID);
        // An empty list is fetched even when it is not stale, since there is nothing to show yet.
        if (friendList.isStale() || friendList.relationships.isEmpty()) {
            friendList.loadFromServer();
        }

        adapter = makeFollowersAdapter(friendList.relationships);
        followersListView.setAdapter(adapter);
        // The observer field is assigned at construction, so it already exists when onLogin
        // registers it.
        observe(friendList, friendListChanged);
        // Run once directly so the list shows what the model already holds.
        friendListChanged.onUpdate(friendList, null);
    }

    /**
     * Built when the activity is constructed, but it reads adapter and followersListView, which
     * onLogin sets before the first call.
     */
    protected ObserverActivity.Observes<FriendList> friendListChanged = new BaseObserves<FriendList>() {
        @Override
        public void onUpdate(FriendList list, Object arg) {
            adapter.updateContents(list.relationships);
            // Only a presentable list counts as empty, so one that is still loading keeps the
            // adapter.
            if (list.isPresentable() && list.relationships.isEmpty()) {
                followersListView.setAdapter(new NoResultsAdapter(FollowersCommonActivity.this,
                        ActivityUtils.tr(reverse ? R.string.social_not_following : R.string.social_no_followers)));
            } else if (followersListView.getAdapter() != adapter) {
                followersListView.setAdapter(adapter);
            }
            followersListView.update(list);
        }
    };

    public class FollowersAdapter extends InjectorAdapter<FollowersAdapter.ViewHolder, Relationship> {
        public FollowersAdapter(List<Relationship> followerList) {
            super(FollowersCommonActivity.this, R.layout.followers_item, ViewHolder.class, followerList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The next page is asked for when the rows near the end come into view.
            if (friendList.needToLoadMoreForIndex(position)) {
                friendList.loadMoreFromServer(false, false);
            }
            return super.getView(position, convertView, parent);
        }

        @Override
        protected void bindView(int position, final Relationship relationship, View view, ViewGroup parent, ViewHolder holder) {
            holder.username.setText(relationship.username);
            holder.username.setUserId(relationship.userId);
            // A missing status shows a fixed placeholder string.
            holder.statusMessage.setText(relationship.statusMessage != null
                    ? Emoji.convertImageEmojiIfNeeded(relationship.statusMessage)
                    : getString(R.string.social_followers_empty_status_message));

            core.mediaStore.fetchAvatarImage(relationship.avatarType, relationship.avatarId,
                    relationship.superpowerExpireDate, true, holder.avatar);
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(FollowersCommonActivity.this, relationship.userId);
                }
            });

            // In the list of followed players, every row can be unfollowed.
            if (reverse) {
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setText(R.string.view_profile_unfollow);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On success the whole list is fetched again, and the observer redraws it.
                        core.relationshipManager.breakRelationship(relationship.userId, false,
                                new ProgressCallback<Relationship>(ActivityUtils.tr(R.string.view_profile_unfollowing)) {
                            @Override
                            protected void onResult(Relationship result) {
                                friendList.loadFromServer();
                            }
                        });
                    }
                });
            } else if (!relationship.bidirectional) {
                // A follower who is not followed back gets a follow button.
                holder.followButton.setVisibility(View.VISIBLE);
                holder.followButton.setText(R.string.view_profile_follow);
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        core.relationshipManager.addRelationship(relationship.userId,
                                new ProgressCallback<Relationship>(ActivityUtils.tr(R.string.view_profile_following)) {
                            @Override
                            protected void onResult(Relationship result) {
                                friendList.loadFromServer();
                            }
                        });
                    }
                });
            } else {
                // Mutual followers get no button; hiding it also removes a button a reused row
                // showed before.
                holder.followButton.setVisibility(View.GONE);
            }
        }

        public static class ViewHolder {
            @InjectView(R.id.followers_item_avatar) public ImageView avatar;
            @InjectView(R.id.followers_item_username) public UserNameTextView username;
            @InjectView(R.id.followers_item_status) public TextView statusMessage;
            @InjectView(R.id.followers_item_follow_button) public TextView followButton;
        }
    }
}
