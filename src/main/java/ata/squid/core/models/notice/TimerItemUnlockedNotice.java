/*
 * Notice that a timed item has unlocked: the title formats the item name with trPlain, the
 * description is the payload message, getItemId exposes the item, and tapping opens
 * HomeCommonActivity.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.HomeCommonActivity;
import ata.squid.pimd.R;

public class TimerItemUnlockedNotice extends Notice {
    protected Data data;

    public static class Data extends Model {
        public int itemId;
        public String itemName;
        public String message;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return ActivityUtils.appIntent(HomeCommonActivity.class);
    }

    @Override
    public Integer getItemId() {
        // Boxes the int field, so unlike RewardNotice it never returns null while data is set, but
        // it throws if data is null.
        return data.itemId;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.trPlain(R.string.timer_item_unlock_notice, data.itemName);
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_gift_accept;
    }

}
