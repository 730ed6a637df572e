/*
 * Builds the notification shown when a friend request is accepted. The friend's id and name are
 * captured at construction, and the title names the friend. unreadCount picks between opening that
 * friend's profile and the friends list, and the body text matches the choice.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.models.social.FriendList;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class NewFriendNotification extends LocalNotification {
    /**
     * Read only by getIntent(), and only when exactly one notification is unread.
     */
    private final int friendId;
    private final String friendUsername;

    public NewFriendNotification(String id, Date timeStamp, int friendId, String friendUsername, int serverType) {
        super(id, timeStamp, serverType);
        this.friendId = friendId;
        this.friendUsername = friendUsername;
    }

    @Override
    public int getType() {
        // Type 0 differs from every other type returned in these files, but the channel still
        // comes from serverType.
        return 0;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_new_friend_alpha_only;
        else
            return R.drawable.news_new_friend;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_friend_request_accepted, friendUsername);
    }

    @Override
    public CharSequence getMessage() {
        // Uses the same unreadCount == 1 test as getIntent(), so change both together to keep the
        // text and the target in agreement.
        if(unreadCount == 1)
            return ActivityUtils.tr(ata.squid.pimd.R.string.notification_view_profile);
        else
            return ActivityUtils.tr(ata.squid.pimd.R.string.notification_view_friends);
    }

    @Override
    public Intent getIntent(Context context) {
        // With zero or several unread, FriendList builds the list intent from the given context,
        // while the profile branch ignores the context.
        if(unreadCount == 1)
            return BaseProfile.viewRemoteProfile(friendId);
        else
            return FriendList.friendsListIntent(context);
    }

    @Override
    public String getPrefString() {
        return "new_friend_notification";
    }
}
