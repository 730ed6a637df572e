/*
 * A relationship notification. Its title is the base message field, its body is the "open app"
 * string, its type is 11, its icon is the new-follower icon, and it has no tap intent.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import java.util.Date;

class RelationshipNotification extends LocalNotification {

    public RelationshipNotification(String title, Date timestamp, int serverType) {
        // The title argument becomes the base message field, which getTitle returns.
        super(title, timestamp, serverType);
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_new_follower_alpha_only : R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        return message;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_open_app);
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public Intent getIntent(Context context) {
        // No tap intent is returned.
        return null;
    }

}
