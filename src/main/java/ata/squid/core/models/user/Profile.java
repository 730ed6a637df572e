/*
 * Holds one user's profile as the server sends it, plus helpers that derive display values from
 * it. getByUsername posts the name and rejects a reply without a user id. Otherwise it fills the
 * shared placeholder for that id from the JSON and hands it to the callback. getRemotePath and
 * getRemoteIdParameter give the endpoint and id parameter name the base class needs for loading by
 * id. relationship is a bit set read by isFollowedByMe, isMyFollower and isFriend, and
 * setCommentsBlocked notifies observers only when the value actually changes.
 */
package ata.squid.core.models.user;

import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.core.meta.JsonModel;
import ata.core.meta.SharedModel;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.PinnedItem;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerAchievement;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.room.RoomView;
import ata.squid.core.models.social.RecentGift;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Profile extends BaseProfile {

    /**
     * Bit flags combined in relationship: isFollowedByMe tests bit 1, isMyFollower tests bit 2,
     * and a value of 3 sets both.
     */
    public static final int RELATIONSHIP_FOLLOWED = 1;
    public static final int RELATIONSHIP_FOLLOWER = 2;

    public int userId;
    public String username;
    /**
     * Bitwise OR of the RELATIONSHIP flags; for example 2 means isMyFollower only, and 3 makes all
     * three relationship checks true.
     */
    public int relationship;

    public int avatarType;
    public int avatarId;
    public int classId;

    public ImmutableList<Integer> superpowerItemIdList;
    public int difficulty;

    @JsonModel.Optional public int clanMemberCount = 0;

    @JsonModel.Optional public long superpowerExpireDate;
    @JsonModel.Optional public ImmutableList<PlayerAchievement> achievements = null;

    public ImmutableList<Player> clanMembers;
    public boolean clanMembersVisible;

    public boolean isOnline;

    @JsonModel.Optional public boolean ownerVisible = true;

    public boolean commentsBlocked;

    public boolean isRequestingRelationship;
    public boolean isPendingRequest;

    @JsonModel.Optional public ImmutableList<PinnedItem> pinnedItems;
    @JsonModel.Optional public ImmutableList<RecentGift> recentGifts;

    public int partnerId;

    @JsonModel.Optional public String partnerUsername;

    @JsonModel.Optional public int partnerAvatarType;
    @JsonModel.Optional public int partnerAvatarId;

    @JsonModel.Optional public ImmutableList<PlayerItem> showcase;
    @JsonModel.Optional public ImmutableList<PlayerItem> equippedItems;
    @JsonModel.Optional public int showcaseSort;
    @JsonModel.Optional public boolean showcaseSortOrderIncreasing;
    @JsonModel.Optional public int showcaseFilter;

    @JsonModel.Optional public ImmutableMap<Integer, UserCompanion> pets;

    public ImmutableList<Player> followers;
    public ImmutableList<Player> friends;

    @JsonModel.Optional public ImmutableList<RoomView> roomInformation;

    /**
     * The username goes out under "profile_username", and a transport failure is passed straight
     * to the caller's callback.
     */
    public static void getByUsername(String username, final RemoteClient.Callback<Profile> callback) {
        Bundle args = new Bundle();
        args.putString("profile_username", username);

        SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/user/get_profile_by_username/", args, new RemoteClient.Callback<JSONObject>() {

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                callback.onFailure(failure);
            }

            @Override
            public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                // A null reply and a null or missing user_id both give the user-not-found message
                // instead of a JSON parsing error.
                if (response == null || response.isNull("user_id")) {
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_user_not_found));
                }

                try {
                    // The model is fetched from SharedModel by user id and then filled in place
                    // from the same reply.
                    Profile profile = SharedModel.getPlaceholder(Profile.class, response.getInt("user_id"));
                    profile.loadFromJSON(response);
                    // This runs only after loadFromJSON returns without throwing, so a JSON error
                    // skips both the loaded mark and the success callback.
                    profile.loadedSuccessfully();
                    callback.onSuccess(profile);
                } catch (JSONException e) {
                    // Any JSONException from getInt or loadFromJSON becomes the corrupt-profile
                    // message, with the original exception kept as the cause.
                    throw new RemoteClient.FriendlyException(ActivityUtils.tr(R.string.error_corrupt_profile), e);
                }
            }
        });
    }

    /**
     * Sends the viewer's showcase settings and returns at once. Both callbacks are empty, so
     * failures are silently dropped, and no Profile field is updated here.
     */
    public static void saveShowcasePrefs(int showcaseFilter, int showcaseSort, boolean showcaseSortOrderIncreasing) {
        Bundle args = new Bundle();
        args.putInt("showcase_filter", showcaseFilter);
        args.putInt("showcase_sort", showcaseSort);
        args.putBoolean("showcase_sort_order_increasing", showcaseSortOrderIncreasing);

        SquidApplication.sharedApplication.sessionClient.performRemoteCall("game/user/set_showcase_prefs/", args,
                new RemoteClient.Callback<JSONObject>() {

                    @Override
                    public void onFailure(RemoteClient.Failure failure) {
                    }

                    @Override
                    public void onSuccess(JSONObject response) throws RemoteClient.FriendlyException {
                    }
                });
    }

    public String getClassDescription() {
        Item item = SquidApplication.sharedApplication.techTree.getItem(avatarId);
        // Prefers the class description of the tech-tree item for avatarId; if the item or its
        // description is null, it formats classId instead.
        return (item != null && item.classDescription != null) ? item.classDescription : Player.formatClass(classId);
    }

    /**
     * Returns the first equipped pet, or null when none is equipped; pets is optional and may be
     * null.
     */
    public UserCompanion getEquippedPet() {
        if (pets == null) {
            return null;
        }
        for (UserCompanion petGroup : pets.values()) {
            if (petGroup.isEquipped()) {
                return petGroup;
            }
        }
        return null;
    }

    /**
     * Builds a new set of the pinned items' counterUnitId values, so duplicates collapse. A null
     * pinnedItems list is first replaced with an empty list, which stays empty for later calls.
     */
    public HashSet<Integer> getPinnedItems() {
        HashSet<Integer> pinnedItems = new HashSet<Integer>();
        if (this.pinnedItems == null) {
            this.pinnedItems = ImmutableList.copyOf(new ArrayList<PinnedItem>());
        }

        for (PinnedItem item : this.pinnedItems) {
            pinnedItems.add(item.counterUnitId);
        }

        return pinnedItems;
    }

    public PlayerAvatar getPlayerAvatar() {
        return new PlayerAvatar(avatarType, avatarId, classId, superpowerExpireDate);
    }

    @Override
    public String getRemoteIdParameter() {
        return "profile_user_id";
    }

    @Override
    public String getRemotePath() {
        return "game/user/get_profile/";
    }

    /**
     * Returns a mutable copy sorted by ascending displayPriority, leaving the field untouched; a
     * null list gives a new empty list.
     */
    public List<RoomView> getSortedRoomInformation() {
        if (roomInformation == null) {
            return new ArrayList<RoomView>();
        }
        List<RoomView> result = new ArrayList<RoomView>(roomInformation);

        Collections.sort(result, new Comparator<RoomView>() {

            @Override
            public int compare(RoomView lhs, RoomView rhs) {
                // Negative puts lhs first; for example priorities 2 and 5 give -3.
                // Collections.sort is stable, so equal priorities keep the server's order.
                return lhs.displayPriority - rhs.displayPriority;
            }
        });

        return result;
    }

    public boolean isFollowedByMe() {
        return (relationship & RELATIONSHIP_FOLLOWED) != 0;
    }

    public boolean isFriend() {
        // Requires exactly both flag bits, so for example a value of 1 or 2 is not a friend.
        return relationship == 3;
    }

    public boolean isMyFollower() {
        return (relationship & RELATIONSHIP_FOLLOWER) != 0;
    }

    /**
     * Skips notification when the value is unchanged, so repeating the same setting triggers no
     * observer callbacks.
     */
    public void setCommentsBlocked(boolean commentsBlocked) {
        if (commentsBlocked != this.commentsBlocked) {
            this.commentsBlocked = commentsBlocked;
            setChanged();
            notifyObservers();
        }
    }

    @JsonModel.Optional public int individualWarRating;

    @JsonModel.Optional public int followerCount;

    /**
     * Counts of won and lost steal, assassinate and scout actions, filled from the server reply.
     */
    public int stealsWon;
    @JsonModel.Optional public int friendCount;

    public int stealsLost;
    public int assassinatesWon;

    public int assassinatesLost;

    public int scoutsWon;
    public int scoutsLost;
}
