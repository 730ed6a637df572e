/*
 * Reward notice whose payload holds a message and optional item, money and points values; the
 * title and icon are fixed, tapping gives a null Intent, and SpinnerRewardNotice reuses the same
 * payload.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.pimd.R;

public class RewardNotice extends Notice {
    protected Data data;

    public static class Data extends Model {
        public String message;

        /**
         * Boxed so that a missing item is null rather than 0.
         */
        @JsonModel.Optional
        public Integer itemId;

        @JsonModel.Optional
        public Boolean isMoney;

        @JsonModel.Optional
        public Boolean isPoints;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_reward);
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_reward;
    }

    @Override
    public Integer getItemId() {
        // Unlike getDescription, this checks data for null, so the result is null both when there
        // is no payload and when the payload has no itemId.
        if (data == null) {
            return null;
        } else {
            return data.itemId;
        }
    }
}
