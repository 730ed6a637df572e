/*
 * Wraps a relationship event. The inherited message becomes the title, a fixed localized open-app
 * string becomes the body, and there is no tap intent.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class RelationshipNotification extends LocalNotification {
    public RelationshipNotification(String id, Date timeStamp, int serverType) {
        super(id, timeStamp, serverType);
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        // Reuses the new-follower drawables.
        if(userAlphaOnlyIcon())
            return R.drawable.news_new_follower_alpha_only;
        else
            return R.drawable.news_new_follower;
    }

    @Override
    public CharSequence getTitle() {
        // Returns the inherited message field directly, without the emoji conversion that
        // HelpshiftNotification applies.
        return message;
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_open_app);
    }

    @Override
    public Intent getIntent(Context context) {
        // Returns null, so there is no tap target.
        return null;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

}
