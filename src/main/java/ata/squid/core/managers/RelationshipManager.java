/*
 * Sends follow, unfollow, reject and listing requests for the current user's relationships, and
 * keeps local stores in step with the results. The follower count lives in the SocialStore. The
 * constructor fetches it once and registers an observer on the NewsStore, so a new-follower notice
 * triggers another fetch. The add, break and reject callbacks also adjust the cached count
 * directly from the returned Relationship objects. Followed usernames are kept in the
 * RelationshipStore: the single add and break calls add or remove one name, and each get_followed
 * page passes its names to the store. The paged list methods share the same optional limit and
 * offset parameters.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.notice.Notice;
import ata.squid.core.models.social.Relationship;
import ata.squid.core.stores.NewsStore;
import ata.squid.core.stores.RelationshipStore;
import ata.squid.core.stores.SocialStore;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationshipManager extends BaseRemoteManager {
    /**
     * Page size used by the getMore* methods. Callers pass offsets that step through the results
     * in pages of this size.
     */
    public static final int QUERY_LIMIT = 30;

    private static final boolean INCLUDE_FRIENDS = false;

    private final SocialStore socialStore;
    private final NewsStore newsStore;
    private final RelationshipStore relationshipStore;

    /**
     * Created the first time setup runs and reused after that, so setup never registers two
     * different observer instances.
     */
    private RelationshipNewsObserver relationshipNewsObserver;

    public RelationshipManager(Client client, SocialStore socialStore, NewsStore newsStore, RelationshipStore relationshipStore) {
        super(client);
        this.socialStore = socialStore;
        this.newsStore = newsStore;
        this.relationshipStore = relationshipStore;

        // Handle our follower count caching scheme.
        this.setupFollowerCountUpdateObservers();
        // Passing a null callback means the fetched count only reaches the SocialStore; no caller
        // is notified.
        this.getFollowerCount(null);
    }

    /**
     * Method to set up our various local observers used for updating the cached data for a user's
     * followers count.
     */
    private void setupFollowerCountUpdateObservers() {
        if (relationshipNewsObserver == null) {
            relationshipNewsObserver = new RelationshipNewsObserver();
        }
        newsStore.addObserver(relationshipNewsObserver);
    }

    /**
     * Class that is used to notify us when new Notices are received to guide us in updating the
     * user's follower count.
     */
    public class RelationshipNewsObserver implements Observer {
        /**
         * Private constructor, so only this manager can create and register the observer.
         */
        private RelationshipNewsObserver() {}

        @Override
        public void update(Observable observable, Object data) {
            // NewsStore notifications whose payload is not a NewsStoreUpdate are ignored.
            if (data instanceof NewsStore.NewsStoreUpdate) {
                NewsStore.NewsStoreUpdate newsStoreUpdate = (NewsStore.NewsStoreUpdate) data;

                // Refresh the follower count once if any new notice is a new follower.
                for (Notice n : newsStoreUpdate.newNotices) {
                    if (n.getType() == Notice.Type.NEW_FOLLOWER) {
                        RelationshipManager.this.getFollowerCount(null);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Follows the given user.
     *
     * @param followedId The ID of the user that will be followed.
     */
    public void addRelationship(int followedId, RemoteClient.Callback<Relationship> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("followed_id", followedId);

        client.performRemoteCall("game/relationship/add_relationship/", parameters, new ChainCallback<Relationship>(callback) {
            @Override
            public Relationship chain(JSONObject response) throws ModelException {
                // Parses the response locally, so a malformed reply throws ModelException here
                // before any store is changed.
                Relationship r = Model.create(Relationship.class, response);
                // Only a bidirectional relationship with positive strength changes the cached
                // follower count, lowering it by one. Any other result leaves the count as it was.
                if (r.bidirectional) {
                    if (r.strength > 0) {
                        socialStore.incrementFollowerCount(-1);
                    }
                }
                // Records the followed username locally so later checks do not need another
                // get_followed call.
                relationshipStore.addFollowedUsername(r.username);
                return r;
            }
        });

    }

    /**
     * Follows each of the given users.
     *
     * @param followedIds An ArrayList of the users to follow.
     */
    public void addRelationships(ArrayList<Integer> followedIds, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle parameters = new Bundle();
        parameters.putIntegerArrayList("followed_id_list", followedIds);

        client.performRemoteCall("game/relationship/add_relationships/", parameters, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);

                // Example: three results, two of them bidirectional with strength above zero, give
                // count = -2 and incrementFollowerCount(-2). Unlike the break and reject paths,
                // the increment is made even when count is zero. This batch call does not touch
                // the RelationshipStore.
                int count = 0;
                for (Relationship r : relationships) {
                    if (r.strength > 0 && r.bidirectional) --count;
                }
                socialStore.incrementFollowerCount(count);
                return relationships;
            }
        });
    }

    /**
     * Breaks the relationship with the given user.
     *
     * @param followedId The user
     * @param bidirectionalBreak Sent as the 'bidirectional' parameter
     */
    public void breakRelationship(int followedId, boolean bidirectionalBreak, RemoteClient.Callback<Relationship> callback) {
        Bundle parameters = new Bundle();
        parameters.putInt("followed_id", followedId);
        parameters.putBoolean("bidirectional", bidirectionalBreak);

        client.performRemoteCall("game/relationship/break_relationship/", parameters, new ChainCallback<Relationship>(callback) {
            @Override
            public Relationship chain(JSONObject response) throws ModelException {
                // The store is updated only from the username in the parsed response, not from the
                // followedId that was sent.
                Relationship r = Model.create(Relationship.class, response);
                relationshipStore.removeFollowedUsername(r.username);
                return r;
            }
        });

    }

    /**
     * Breaks the relationships with the given users.
     *
     * @param followedIds       An ArrayList of the ids of the users
     * @param bidirectionalBreak Sent as the 'bidirectional' parameter
     */
    public void breakRelationships(ArrayList<Integer> followedIds, boolean bidirectionalBreak, RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle parameters = new Bundle();
        parameters.putIntegerArrayList("followed_id_list", followedIds);
        parameters.putBoolean("bidirectional", bidirectionalBreak);

        client.performRemoteCall("game/relationship/break_relationships/", parameters, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);

                int count = 0;
                // Example: four results with one that has positive strength and is not
                // bidirectional give count = 1. The store is called only when count is above zero.
                for (Relationship r : relationships) {
                    if (r.strength > 0 && !r.bidirectional) ++count;
                }
                if (count > 0) {
                    socialStore.incrementFollowerCount(count);
                }
                return relationships;
            }
        });
    }

    /**
     * Fetches only if the store reports no cached usernames; the null callback means the result is
     * only stored locally.
     */
    public void cacheFollowedUsernames() {
        if (!relationshipStore.isFollowedUsernamesCached()) {
            getFollowed(null);
        }
    }

    public void getFollowed(RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // A limit of 0 leaves out the limit parameter, and offset 0 is sent, so this asks for the
        // followed list from the start without a page size.
        getFollowed(0, 0, true, callback);
    }

    public void getFollowerCount(final RemoteClient.Callback<Integer> callback) {
        // Sends no parameter Bundle and reads the count from the response key "int" before writing
        // it to the SocialStore.
        client.performRemoteCall("game/relationship/get_follower_count/", new ChainCallback<Integer>(callback) {
            @Override
            public Integer chain(JSONObject response) throws RemoteClient.FriendlyException, JSONException {
                int follower_count = response.getInt("int");
                socialStore.setFollowerCount(follower_count);
                return follower_count;
            }
        });
    }

    // Retrieves followers with offset = 0 and no limit. Call getMoreFollowers to page through them.
    public void getFollowers(final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // includeCount is true here, which getFollowers sends as include_friends.
        getFollowers(0, 0, true, callback);
    }

    public void getFriends(final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        getFriends(0, 0, callback);
    }

    public void getMoreFollowed(int offset, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // Fixed page size with includeCount false. Example: offset 60 sends limit 30 and offset
        // 60.
        getFollowed(QUERY_LIMIT, offset, false, callback);
    }

    public void getMoreFollowers(int offset, boolean includeCount, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // The list request and the optional count request are sent as two separate calls, and
        // nothing here orders their completion.
        getFollowers(QUERY_LIMIT, offset, false, callback);
        if (includeCount) {
            getFollowerCount(null);
        }
    }

    public void getMoreFriends(int offset, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        // getFriends has no include flag, so only limit and offset differ from the first page.
        getFriends(QUERY_LIMIT, offset, callback);
    }

    public void rejectRelationships(ArrayList<Integer> followerIds, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle params = new Bundle();
        params.putIntegerArrayList("follower_id_list", followerIds);

        client.performRemoteCall("game/relationship/reject_relationships/", params, new ModelListCallback<Relationship>(callback, Relationship.class) {
            @Override
            public ImmutableList<Relationship> chain(JSONObject response)  throws JSONException, ModelException {
                ImmutableList<Relationship> relationships = super.chain(response);
                int count = 0;
                for (Relationship r : relationships) {
                    // A rejected relationship is counted only when the server reports strength 0.
                    // Example: three results, two of them with strength 0, lower the cached count
                    // by 2.
                    if (r.strength == 0) ++count;
                }
                if (count > 0) {
                    socialStore.incrementFollowerCount(-count);
                }
                return relationships;
            }
        });
    }

    // Returns 'Relationship' objects representing users who are followed by the current user, with
    // a maximum of 'limit' and offset 'offset', and caches their usernames.
    public void getFollowed(int limit, int offset, boolean includeCount, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle parameters = new Bundle();
        // Limits of zero or less are left out of the request, and negative offsets are left out
        // too, so the server's defaults apply.
        if (limit > 0) {
            parameters.putInt("limit", limit);
        }
        if (offset >= 0) {
            parameters.putInt("offset", offset);
        }
        // The includeCount argument goes to the server under the "include_friends" key.
        parameters.putBoolean("include_friends", includeCount);

        // Wraps the caller's callback so usernames are always passed to the store, even when
        // callback is null, as in cacheFollowedUsernames.
        RemoteClient.Callback<ImmutableList<Relationship>> wrappedCallback = new RemoteClient.Callback<ImmutableList<Relationship>>() {
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                if (callback != null) {
                    callback.onFailure(failure);
                }
            }

            @Override
            public void onSuccess(ImmutableList<Relationship> result) throws RemoteClient.FriendlyException {
                ArrayList<String> usernames = new ArrayList<>(result.size());
                for (Relationship r : result) {
                    usernames.add(r.username);
                }
                // Each page's usernames go to the store as an immutable copy, before the caller's
                // onSuccess runs.
                relationshipStore.cacheFollowedUsernames(ImmutableList.copyOf(usernames));
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        };
        // ModelListCallback parses the response into Relationship objects and hands them to the
        // wrapper rather than to the caller.
        client.performRemoteCall("game/relationship/get_followed/", parameters, new ModelListCallback<Relationship>(wrappedCallback, Relationship.class));
    }

    // Returns 'Relationship' objects representing users who follow the current user, with a maximum
    // of 'limit' and offset 'offset'.
    public void getFollowers(int limit, int offset, boolean includeCount, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle parameters = new Bundle();
        if (limit > 0) {
            parameters.putInt("limit", limit);
        }
        if (offset >= 0) {
            parameters.putInt("offset", offset);
        }
        // As in getFollowed, includeCount is sent as "include_friends".
        parameters.putBoolean("include_friends", includeCount);

        // This override only delegates to super.chain, so it behaves like a plain
        // ModelListCallback and does not update any store.
        client.performRemoteCall("game/relationship/get_followers/", parameters, new ModelListCallback<Relationship>(callback, Relationship.class){
            @Override
            public ImmutableList<Relationship> chain(JSONObject response) throws JSONException, ModelException {
                return super.chain(response);
            }
        });
    }

    // Returns 'Relationship' objects representing users who follow and are followed by the current
    // user, with a maximum of 'limit' and offset 'offset'.
    public void getFriends(int limit, int offset, final RemoteClient.Callback<ImmutableList<Relationship>> callback) {
        Bundle parameters = new Bundle();
        if (limit > 0) {
            parameters.putInt("limit", limit);
        }
        if (offset >= 0) {
            parameters.putInt("offset", offset);
        }
        // The parsed list goes straight to the caller; no store is updated for friends.
        client.performRemoteCall("game/relationship/get_friends/", parameters, new ModelListCallback<Relationship>(callback, Relationship.class));
    }
}
