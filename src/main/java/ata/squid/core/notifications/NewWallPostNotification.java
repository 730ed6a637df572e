/*
 * A wall-post notification. Its title names the poster, its body is the post text after emoji
 * conversion, and tapping opens SocialCommonActivity with no extras, whatever the unread count.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.pimd.R;

import java.util.Date;

class NewWallPostNotification extends LocalNotification
{
    private final int posterId;
    private final String posterUsername;
    private final String post;

    public NewWallPostNotification(String message, Date timestamp, int posterId, String posterUsername, String post, int serverType)
    {
        // The message goes to the base class, while the post text is kept here for getMessage.
        super(message, timestamp, serverType);
        this.posterId = posterId;
        this.posterUsername = posterUsername;
        this.post = post;
    }

    @Override
    public String getPrefString() {
        return "new_wall_post_notification";
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_comments_alpha_only : R.drawable.news_comments;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_wall_post, posterUsername);
    }

    @Override
    public CharSequence getMessage() {
        // The post text is shown, not the base message field.
        return Emoji.convertImageEmojiIfNeeded(post);
    }

    @Override
    public Intent getIntent(Context context) {
        // Unlike the follower and friend notifications, no extras are added and the unread count
        // is not checked.
        return ActivityUtils.appIntent(SocialCommonActivity.class);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

}
