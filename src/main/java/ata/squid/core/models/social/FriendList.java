/*
 * Keeps one of three relationship lists, chosen by the model id (following, followers or anything
 * else as friends), and pages it in from the relationship manager. loadMoreFromServer asks for the
 * next offset, appends each page in its callback, and marks the list complete once a page comes
 * back empty; loadFromServer starts over from page 0. A static bitmask shared by every instance
 * flags lists that need reloading, and it is checked lazily when the view asks whether more rows
 * are needed.
 */
package ata.squid.core.models.social;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.SharedModel;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.RelationshipManager;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class FriendList extends SharedModel {
    /**
     * Ids 1 to 3 each map to bit id-1 of forceUpdate, so FOLLOWING uses 1, FOLLOWERS uses 2 and
     * FRIENDS uses 4.
     */
    public static final int FOLLOWING_ID = 1;
    public static final int FOLLOWERS_ID = 2;
    public static final int FRIENDS_ID = 3;
    /**
     * This field is static, so the flags are shared by all instances, and each list clears only
     * its own bit.
     */
    private static int forceUpdate = 0;

    public boolean isLoading = false;
    public boolean allLoaded = false;
    private int currentPage = 0;

    private RelationshipManager manager = SquidApplication.sharedApplication.relationshipManager;

    private void clearForceUpdate() {
        forceUpdate &= ~(1 << (this.getId() - 1));
    }

    @JsonModel.JsonKey("array")
    public List<Relationship> relationships = new ArrayList<>();

    /**
     * A value of 7 sets all three bits (1|2|4), so each list reloads the next time
     * needToLoadMoreForIndex runs on it.
     */
    public static void setForceUpdateAll() {
        forceUpdate = 7;
    }

    @Override
    public void loadFromServer() {
        loadMoreFromServer(true, false);
    }

    public void loadMoreFromServer(boolean freshLoad, boolean loadAll) {
        // Returns while a request is in flight, so even a fresh load is dropped rather than
        // queued.
        if (isLoading) return;

        // A fresh load resets paging and clears this list's force flag, so the forced reload does
        // not trigger again.
        if (freshLoad){
            currentPage = 0;
            relationships.clear();
            allLoaded = false;
            isLoading = false;
            clearForceUpdate();
        }
        setState(isPresentable() ? State.REFRESHING : State.PLACEHOLDER);

        RemoteClient.Callback<ImmutableList<Relationship>> cb = new RemoteClient.Callback<ImmutableList<Relationship>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                failedToLoad(failure);
                // This undoes the currentPage++ that ran right after dispatch, so a retry asks for
                // the same offset; for example, a failed page 0 goes back to 0 instead of 1.
                currentPage--;
                isLoading = false;
            }

            @Override
            public void onSuccess(ImmutableList<Relationship> result) throws RemoteClient.FriendlyException {
                relationships.addAll(result);
                loadedSuccessfully();
                isLoading = false;
                // An empty page is the only end marker, so the last non-empty page always costs
                // one more request.
                allLoaded = result.isEmpty();
                // In load-all mode each successful page triggers the next request, chaining until
                // an empty page arrives.
                if(!allLoaded && loadAll) {
                    loadMoreFromServer(false, true);
                }
            }
        };

        // This is set before dispatch, so a callback that runs synchronously can still clear it.
        isLoading = true;

        if (getId() == FOLLOWING_ID) {
            // Offset = page × QUERY_LIMIT; page 2 with a limit of 20 would ask from 20×2 = 40.
            manager.getMoreFollowed(currentPage * manager.QUERY_LIMIT, cb);
        } else if (getId() == FOLLOWERS_ID) {
            manager.getMoreFollowers(currentPage * manager.QUERY_LIMIT, freshLoad, cb);
        } else {
            manager.getMoreFriends(currentPage * manager.QUERY_LIMIT, cb);
        }
        currentPage++;
    }

    private boolean needForcedUpdate() {
        return (forceUpdate & (1 << (this.getId() - 1))) != 0;
    }

    public boolean needToLoadMoreForIndex(int index) {
        if (needForcedUpdate()) loadFromServer();
        // A forced reload clears the list and sets isLoading, so this returns false. Otherwise it
        // returns true once index is within QUERY_LIMIT of the end; with a limit of 20 and 40
        // rows, index 21 and above qualifies.
        return index > relationships.size() - manager.QUERY_LIMIT && !isLoading && !allLoaded;
    }

    /**
     * The whole list is scanned by userId, and the new friend is inserted at the front only if
     * absent; this does not mark the model changed.
     */
    public void prependFriend(Relationship newFriend){
        boolean alreadyExists = false;
        for(Relationship r : relationships){
            if(r.userId == newFriend.userId){
                alreadyExists = true;
            }
        }
        if(!alreadyExists) {
            relationships.add(0, newFriend);
        }
    }

    /**
     * Removes the first row matching userId, and breaking right after removal avoids modifying the
     * list mid-iteration. It returns null when no row matches.
     */
    public Relationship removeFriend(int userId) {
        Relationship removed = null;
        for (Relationship r : relationships) {
            if (r.userId == userId) {
                removed = r;
                relationships.remove(r);
                setChanged();
                break;
            }
        }

        // This runs even when nothing was removed, though setChanged is only called on a match.
        notifyObservers();
        return removed;
    }

    public void removeFriends(List<Relationship> friends) {
        for (Relationship r : friends) {
            removeFriend(r.userId);
        }
    }

    /**
     * Opens the social activity on its friend-list screen; context is not used.
     */
    public static Intent friendsListIntent(Context context) {
        Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);
        intent.putExtra("sub_type", "friend_list");
        return intent;
    }
}
