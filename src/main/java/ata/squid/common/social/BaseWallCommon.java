/*
 * Drives one player's wall for a host activity and its list view. initialize takes the Wall model,
 * builds the post adapter and registers an observer. On each change the observer copies the posts
 * under the list's lock, refreshes the adapter, and swaps in an empty-results adapter when a
 * loaded wall has no posts. Posting and deleting go through the message manager and then change
 * the same Wall, which the observer watches. The ids of selected posts live in checkedItems,
 * shared by the row toggles and the mark-all and delete calls, and cleanup stops the observing.
 */
package ata.squid.common.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.Emoji;
import ata.common.ModelListView;
import ata.common.NoResultsAdapter;
import ata.core.activity.Injector.InjectView;
import ata.core.activity.Injector.InjectorAdapter;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.moderator.ModeratorCommentCommonActivity;
import ata.common.ActivityUtils;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.UserNameTextView;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.ModeratorManager;
import ata.squid.core.models.social.Wall;
import ata.squid.core.models.social.WallPost;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A player's wall shown in a list, shared by the wall screen and the wall tab: loading the posts,
 * posting, and (on the player's own wall) selecting posts to delete. Moderators can act on a post's
 * author from its flag button.
 */
public class BaseWallCommon {
    /**
     * Whose wall is shown; the adapter compares it with loggedInUserId to allow selecting posts
     * for deletion.
     */
    protected final int ownerUserId;
    protected final int loggedInUserId;
    protected final boolean isModerator;
    protected final BaseActivity activity;
    protected final ModelListView listView;
    protected final SquidApplication core = SquidApplication.sharedApplication;

    protected Wall wall;
    protected WallPostAdapter adapter;
    protected boolean isEditing = false;
    /**
     * Post ids picked for deletion. The set ignores duplicates and keeps the order of picking,
     * which getCheckedItems returns.
     */
    private final Set<Integer> checkedItems = new LinkedHashSet<Integer>();

    public BaseWallCommon(int ownerUserId, int loggedInUserId, boolean isModerator, BaseActivity activity, ModelListView listView) {
        this.ownerUserId = ownerUserId;
        this.loggedInUserId = loggedInUserId;
        this.isModerator = isModerator;
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * Overridable factory so a subclass can supply its own row binding; initialize calls it.
     */
    public WallPostAdapter createWallPostAdapter(List<WallPost> allMessages) {
        return new WallPostAdapter(allMessages);
    }

    /**
     * Loads the wall (from the shared model, fetching it when not loaded yet) and shows it.
     */
    public void initialize() throws RemoteClient.FriendlyException {
        wall = SharedModel.get(Wall.class, ownerUserId);
        // The adapter starts on the wall's own post list; each later update replaces its contents
        // with a copy.
        adapter = createWallPostAdapter(wall.posts);
        listView.setAdapter(adapter);
        // Stored in a field so the same observer can be registered with observe and also called
        // directly below.
        wallChanged = activity.new Observes<Wall>() {
            @Override
            public void onUpdate(Wall wall, Object arg) {
                List<WallPost> posts;
                // Copying under the posts' lock gives the adapter a list that later changes to
                // wall.posts do not touch.
                synchronized (wall.posts) {
                    posts = new ArrayList<WallPost>(wall.posts);
                }
                adapter.updateContents(posts);
                // Only a presentable wall counts as empty, so a wall that is still loading keeps
                // the post adapter instead of the empty message.
                if (wall.isPresentable() && posts.isEmpty()) {
                    listView.setAdapter(new NoResultsAdapter(activity, ActivityUtils.tr(R.string.social_wall_empty)));
                } else if (listView.getAdapter() != adapter) {
                    listView.setAdapter(adapter);
                }
                listView.update(wall);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
            }
        };
        activity.observe(wall, wallChanged);
        // Called once directly so the list shows what the wall already holds without waiting for a
        // change.
        wallChanged.onUpdate(wall, null);
    }

    public void cleanup() {
        // Null when initialize never ran or threw before assigning it.
        if (wall != null) {
            activity.stopObserving(wall);
        }
    }

    public void updateFromServer() {
        if (wall != null) {
            wall.loadFromServer();
        }
    }

    protected ObserverActivity.Observes<Wall> wallChanged;

    /**
     * Posts a comment on the wall; it is added to the top of the wall when the server takes it.
     */
    public void sendMessage(String message, final RemoteClient.Callback<WallPost> callback) {
        // The caller's onSuccess runs only after the post is inserted; its onFailure runs after
        // the base progress handling.
        core.messageManager.sendComment(ownerUserId, message, activity.new ProgressCallback<WallPost>(
                ActivityUtils.tr(R.string.wall_posting)) {
            @Override
            protected void onResult(WallPost post) throws RemoteClient.FriendlyException {
                // A post can succeed before initialize has run, in which case only the caller
                // hears of it.
                if (wall != null) {
                    wall.insertPost(post);
                }
                callback.onSuccess(post);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                super.onFailure(failure);
                callback.onFailure(failure);
            }
        });
    }

    public void deleteMessages(final List<Integer> postIds, final RemoteClient.Callback<Void> callback) {
        // A copy of the ids goes to the server, while the original list is used afterwards to
        // remove each post locally.
        core.messageManager.deleteComments(new ArrayList<Integer>(postIds), activity.new ProgressCallback<Void>(
                ActivityUtils.tr(R.string.wall_deleting)) {
            @Override
            protected void onResult(Void result) throws RemoteClient.FriendlyException {
                for (int postId : postIds) {
                    wall.deletePost(postId);
                }
                // Clearing the selection after a delete keeps the ids of removed posts from being
                // sent again.
                clearCheckedItems();
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                super.onFailure(failure);
                callback.onFailure(failure);
            }
        });
    }

    public List<Integer> getCheckedItems() {
        // Returns a copy, so callers can keep or pass it on while the selection changes.
        return new ArrayList<Integer>(checkedItems);
    }

    public void clearCheckedItems() {
        checkedItems.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void markAllCheckedItems() {
        if (wall != null) {
            // Locks the posts while reading them, as the observer does when it copies them.
            synchronized (wall.posts) {
                for (WallPost post : wall.posts) {
                    checkedItems.add(post.id);
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setIsEditing(boolean isEditing) {
        // Rebinding every row makes the checkboxes and flag buttons appear or hide at once.
        this.isEditing = isEditing;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Screens that host the wall in a fragment send the result back to the fragment instead.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A moderator action on a post's author reloads the wall.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel counts as an action taken, so the wall is fetched again.
        if (requestCode == activity.getResources().getInteger(R.integer.moderator_action_request)
                && resultCode != Activity.RESULT_CANCELED) {
            updateFromServer();
        }
    }

    public class WallPostAdapter extends InjectorAdapter<WallPostAdapter.ViewHolder, WallPost> {
        /**
         * Both values are copied from the outer wall when the adapter is built.
         */
        protected final int ownUserId = loggedInUserId;
        protected final boolean isModerator = BaseWallCommon.this.isModerator;

        public WallPostAdapter(List<WallPost> wallItems) {
            super(activity, R.layout.wall_post_item, ViewHolder.class, wallItems);
        }

        @Override
        public void bindView(int position, final WallPost post, View view, ViewGroup parent, ViewHolder holder) {
            holder.username.setText(post.senderUsername);
            holder.username.setUserId(post.senderId);
            holder.comment.setText(post.comment != null ? Emoji.convertImageEmojiIfNeeded(post.comment) : "");
            // The post's age is measured in server time, so the device clock does not shift it.
            holder.date.setText(Utility.formatFuzzyDuration(core.getCurrentServerTime() - post.timestamp));

            // The placeholder is set first because a reused row may still show the previous
            // poster's avatar.
            holder.avatar.setImageResource(R.drawable.avatar_unknown_thumbnail);
            if (post.userData != null) {
                core.mediaStore.fetchAvatarImage(post.userData, true, holder.avatar);
            }
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewProfileCommonActivity.startProfileActivity(activity, post.senderId);
                }
            });

            // Only the wall's owner selects posts to delete.
            if (isEditing && ownerUserId == loggedInUserId) {
                holder.editCheckbox.setVisibility(View.VISIBLE);
                holder.editCheckbox.setChecked(checkedItems.contains(post.id));
                View.OnClickListener toggle = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // remove returns false when the id was not selected, so one tap toggles
                        // it: a selected id drops out and any other id is added.
                        if (!checkedItems.remove(post.id)) {
                            checkedItems.add(post.id);
                        }
                        // Rebinds all rows so every checkbox matches the set.
                        notifyDataSetChanged();
                    }
                };
                holder.editCheckbox.setOnClickListener(toggle);
                view.setOnClickListener(toggle);
            } else {
                holder.editCheckbox.setVisibility(View.GONE);
                // Removing the listener and clickability undoes a toggle that an earlier editing
                // bind left on this reused row.
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            // The flag sends the author to the moderator screen.
            if (isModerator && post.senderId != loggedInUserId && !isEditing) {
                // The flag is hidden for the moderator's own posts and while editing, so it never
                // competes with selection.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = ActivityUtils.appIntent(ModeratorCommentCommonActivity.class);
                        // The moderator screen opens on the disable-messaging action, with the
                        // author, this wall and the post text as context.
                        intent.putExtra("action", ModeratorManager.ACTION_DISABLE_MESSAGING);
                        intent.putExtra("target_user_id", post.senderId);
                        intent.putExtra("offender_username", post.senderUsername);
                        intent.putExtra("original_location_type", "wall");
                        intent.putExtra("original_location_id", ownerUserId);
                        intent.putExtra("original_message", post.comment);
                        // The request code lets onActivityResult recognise the return and reload
                        // the wall.
                        startActivityForResult(intent, activity.getResources().getInteger(R.integer.moderator_action_request));
                    }
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
        }

        public static class ViewHolder {
            @InjectView(R.id.wall_post_background) public View background;
            @InjectView(R.id.wall_post_avatar) public ImageView avatar;
            @InjectView(R.id.wall_post_username) public UserNameTextView username;
            @InjectView(R.id.wall_post_comment) public TextView comment;
            @InjectView(R.id.wall_post_date) public TextView date;
            @InjectView(R.id.wall_post_delete_button) public View deleteButton;
            @InjectView(R.id.wall_post_edit_checkbox) public CheckBox editCheckbox;
        }
    }
}
