/*
 * Builds the notification shown when someone follows the user. The follower's id and username are
 * fixed at construction. The inherited unreadCount then decides both the body text and the tap
 * target: a single follower leads to that profile, and several lead to the social screen's list.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class NewFollowerNotification extends LocalNotification {
    /**
     * Used only when exactly one notification is unread, to open that follower's profile.
     */
    private final int followerId;
    /**
     * Substituted into the localized title.
     */
    private final String followerUsername;

    public NewFollowerNotification(String id, Date timeStamp, int followerId, String followerUsername, int serverType) {
        super(id, timeStamp, serverType);
        this.followerId = followerId;
        this.followerUsername = followerUsername;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_new_follower_alpha_only;
        else
            return R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_new_follower, followerUsername);
    }

    @Override
    public CharSequence getMessage() {
        // Must stay in step with getIntent(), since both test unreadCount == 1. With unreadCount 1
        // the text offers to view the profile; with 0 or 3 it offers to view followers.
        if(unreadCount == 1)
            return ActivityUtils.tr(ata.squid.pimd.R.string.notification_view_profile);
        else
            return ActivityUtils.tr(ata.squid.pimd.R.string.notification_view_followers);
    }

    @Override
    public Intent getIntent(Context context) {
        if(unreadCount == 1)
            return BaseProfile.viewRemoteProfile(followerId);
        else {
            // For any unreadCount other than 1, this opens SocialCommonActivity with a sub_type
            // extra of friend_list, the only extra added here.
            Intent intent = ActivityUtils.appIntent(SocialCommonActivity.class);
            intent.putExtra("sub_type", "friend_list");
            return intent;
        }
    }

    @Override
    public String getPrefString() {
        return "new_follower_notification";
    }
}
