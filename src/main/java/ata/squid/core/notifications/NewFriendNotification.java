/*
 * A notification for an accepted friend request whose title names the friend. With exactly one
 * unread, the body and tap lead to that friend's profile; any other count leads to the friends
 * list from FriendList.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.R;

import java.util.Date;

class NewFriendNotification extends LocalNotification
{
    private final int friendId;
    private final String friendUsername;

    public NewFriendNotification(String message, Date timestamp, int friendId, String friendUsername, int serverType)
    {
        super(message, timestamp, serverType);
        this.friendId = friendId;
        this.friendUsername = friendUsername;
    }

    @Override
    public String getPrefString() {
        return "new_friend_notification";
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_friend_alpha_only : R.drawable.news_new_friend;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_friend_request_accepted, friendUsername);
    }

    @Override
    public CharSequence getMessage() {
        // For example, 1 unread gives "view profile", and 2 gives "view friends".
        return (unreadCount == 1) ?
        ActivityUtils.tr(R.string.notification_view_profile) : ActivityUtils.tr(R.string.notification_view_friends);
    }

    @Override
    public Intent getIntent(Context context) {
        // This mirrors the check in getMessage, so the text and the tap target always agree.
        if (unreadCount == 1) {
            return BaseProfile.viewRemoteProfile(friendId);

        } else {
            // The friends-list intent is built with the passed context, unlike the profile branch.
            return FriendList.friendsListIntent(context);
        }
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

}
