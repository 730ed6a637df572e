/*
 * A notification for a new follower whose title names that follower. The body and the tap target
 * depend on unreadCount: exactly one unread offers the follower's profile, and any other count
 * offers the follower list in SocialCommonActivity.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.R;

import java.util.Date;

class NewFollowerNotification extends LocalNotification
{
    private final int followerId;
    private final String followerUsername;

    public NewFollowerNotification(String message, Date timestamp, int followerId, String followerUsername, int serverType)
    {
        super(message, timestamp, serverType);
        this.followerId = followerId;
        this.followerUsername = followerUsername;
    }

    @Override
    public String getPrefString() {
        return "new_follower_notification";
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only : R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_new_follower, followerUsername);
    }

    @Override
    public CharSequence getMessage() {
        // For example, a count of 1 shows "view profile", while 3, or even 0, shows "view
        // followers".
        return (unreadCount == 1) ?
        ActivityUtils.tr(R.string.notification_view_profile) : ActivityUtils.tr(R.string.notification_view_followers);
    }

    @Override
    public Intent getIntent(Context context) {
        // This check must match the one in getMessage so that the body text agrees with where the
        // tap leads.
        if (unreadCount == 1) {
            return BaseProfile.viewRemoteProfile(followerId);

        } else {
            Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);
            // The sub_type extra "friend_list" is what SocialCommonActivity receives for the list
            // view.
            intent.putExtra("sub_type", "friend_list");
            return intent;
        }
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

}
