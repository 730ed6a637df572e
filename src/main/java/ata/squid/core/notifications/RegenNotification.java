/*
 * A fixed full-regeneration notification with no message and the current time. Both its server
 * type and its type are 200, its title and body are fixed strings, and it has no tap intent.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

import java.util.Date;

class RegenNotification extends LocalNotification {

    protected RegenNotification()
    {
        super(null, new Date(), 200);
        // The unread count is set to 1 because no count is supplied.
        this.unreadCount = 1;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }

    @Override
    public int getType() {
        return 200;
    }

    @Override
    public int getIconRes() {
        return userAlphaOnlyIcon() ? R.drawable.news_attack_alpha_only : R.drawable.news_attack;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notification_full_regen);
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(R.string.notification_open_app);
    }

    @Override
    public CustomChannels getCustomChannel() {
        // The channel comes from server type 200, which the constructor fixes.
        return CustomChannels.fromType(serverType);
    }

    @Override
    public Intent getIntent(Context context) {
        return null;
    }

}
