/*
 * A fixed event-reminder notification with no message, the current time and server type 31. Its
 * title and body are fixed strings, its type is 38, it has no tap intent and its channel comes
 * from server type 31.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import java.util.Date;

class HuntEventNotification extends LocalNotification {
    
    protected HuntEventNotification()
    {
        super(null, new Date(), 31);
        // The unread count is set to 1 here because no count is supplied.
        unreadCount = 1;
    }

    @Override
    public String getPrefString() {
        // This key is shared with the message, regen and relationship notifications.
        return "other_notification";
    }

    @Override
    public int getType() {
        return 38;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_reward_alpha_only : R.drawable.news_reward;
    }
    
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_event_reminder);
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
