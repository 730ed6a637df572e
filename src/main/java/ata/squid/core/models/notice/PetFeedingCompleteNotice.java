/*
 * Notice for a finished pet feeding: the payload message becomes the description, the title and
 * icon are fixed, and tapping opens HomeCommonActivity.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.R;

public class PetFeedingCompleteNotice extends Notice {
    protected Data data;

    public static class Data extends Model {
        public String message;
        public int itemId;
        public String itemName;
    }

    @Override
    public String getDescription() {
        // Reads data without a null check, so the payload must be filled before this is called.
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return ActivityUtils.appIntent(HomeCommonActivity.class);
    }

    @Override
    public CharSequence getTitle() {
        return "Pet Feeding Complete!";
    }

    @Override
    public int getIcon() {
        return R.drawable.news_gift_accept;
    }

}
