/*
 * Builds the notification for a new post on the user's wall. The poster's name fills a localized
 * title, and the post text after emoji conversion forms the body. Tapping it opens
 * SocialCommonActivity. The icon uses the comments drawables, switched by the inherited alpha-only
 * check.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.squid.common.R;
import ata.squid.common.social.SocialCommonActivity;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class NewWallPostNotification extends LocalNotification {
    private final int posterId;
    private final String posterUsername;
    /**
     * Raw post text; emoji conversion happens only when getMessage() is called.
     */
    private final String post;

    public NewWallPostNotification(String id, Date timeStamp, int posterId, String posterUsername, String post, int serverType) {
        super(id, timeStamp, serverType);
        this.posterId = posterId;
        this.posterUsername = posterUsername;
        this.post = post;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_comments_alpha_only;
        else
            return R.drawable.news_comments;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_wall_post, posterUsername);
    }

    @Override
    public CharSequence getMessage() {
        return Emoji.convertImageEmojiIfNeeded(post);
    }

    @Override
    public Intent getIntent(Context context) {
        // Opens the social screen with no extras, unlike NewFollowerNotification, which adds a
        // sub_type.
        return ActivityUtils.appIntent(SocialCommonActivity.class);
    }

    @Override
    public String getPrefString() {
        // Uses its own preference key rather than the shared other_notification one.
        return "new_wall_post_notification";
    }
}
