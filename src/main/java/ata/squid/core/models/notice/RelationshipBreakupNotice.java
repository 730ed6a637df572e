/*
 * Notice for a relationship breakup, with a localized fixed title, the payload message as
 * description and the payload avatar, if present, as its picture. Tapping opens the profile of
 * requester_id, and the notice is hidden while social features are disabled.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class RelationshipBreakupNotice extends Notice {
    protected Data data;

    public static class Data extends Model {
        public String message;
        public int requester_id;
        /**
         * May be absent, in which case getAvatar returns null and no picture is supplied.
         */
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_relationship_breakup);
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_general;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return BaseProfile.viewProfile(data.requester_id);
    }

    @Override
    public boolean hidden() {
        return ContentSettingsUtil.getSocialFeaturesDisabled();
    }

    @Override
    public PlayerAvatar getAvatar() {
        return data.playerAvatar;
    }
}
