/*
 * Notice about a used referral code: the title formats the payload username into the
 * notice_referral_used string, the description is the payload message, and tapping opens the
 * profile of userId. It is hidden whenever social features are disabled in content settings.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class ReferralNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        public int userId;
        public String username;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return BaseProfile.viewProfile(data.userId);
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_referral_used, data.username);
    }

    @Override
    public boolean hidden() {
        return ContentSettingsUtil.getSocialFeaturesDisabled();
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_referral;
    }

}
