/*
 * Builds a locally triggered notification announcing a full regen, with no server data. The
 * constructor fixes a null id, the current time, server type 200 and one unread item. The text
 * comes from localized strings, and there is no tap target.
 */
package ata.squid.core.notifications.types;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.R;
import ata.squid.core.notifications.CustomChannels;
import ata.squid.core.notifications.LocalNotification;

import java.util.Date;

public class RegenNotification extends LocalNotification {

    public RegenNotification() {
        // serverType 200 equals getType(), so getCustomChannel() resolves from the same value as
        // the type.
        super(null, new Date(), 200);
        this.unreadCount = 1;
    }

    @Override
    public int getType() {
        return 200;
    }

    @Override
    public CustomChannels getCustomChannel() {
        return CustomChannels.fromType(serverType);
    }

    @Override
    public int getIconRes() {
        // Uses the attack drawables, and the inherited check picks the alpha-only variant.
        if(userAlphaOnlyIcon())
            return R.drawable.news_attack_alpha_only;
        else
            return R.drawable.news_attack;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_full_regen);
    }

    @Override
    public CharSequence getMessage() {
        return ActivityUtils.tr(ata.squid.pimd.R.string.notification_open_app);
    }

    @Override
    public Intent getIntent(Context context) {
        // No tap target, so getIntent() returns null.
        return null;
    }

    @Override
    public String getPrefString() {
        return "other_notification";
    }
}
