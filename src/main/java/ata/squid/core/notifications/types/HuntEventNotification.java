/*
 * Builds a fixed event-reminder notification that needs no server data. The constructor stamps it
 * with the current time, a null id, server type 31 and an unread count of 1, and both title and
 * body are localized strings.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class HuntEventNotification extends LocalNotification {
    public HuntEventNotification() {
        super(null, new Date(), 31);
        // Starts with exactly one unread item, because the no-argument constructor has no count to
        // pass in.
        this.unreadCount = 1;
    }

    @Override
    public int getType() {
        // getType() returns 38 while the constructor passes 31 as serverType, and
        // getCustomChannel() reads the latter.
        return 38;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        if(userAlphaOnlyIcon())
            return R.drawable.news_reward_alpha_only;
        else
            return R.drawable.news_reward;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_event_reminder);
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_open_app);
    }

    @Override
    public Intent getIntent(Context context) {
        // No tap target is supplied, so callers receive null.
        return null;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

}
