/*
 * Notice for an incoming relationship request, with a localized title, the payload message as
 * description and the optional payload avatar. Unlike the breakup notice, tapping does not open
 * the requester's profile but the relationship home screen, and the notice is hidden while social
 * features are disabled.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.pimd.R;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class RelationshipRequestNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        public int requester_id;
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        // The activity is named by a string rather than a class literal, so renaming or moving it
        // breaks this link without a compile error.
        return ActivityUtils.appIntentFromString("ata.squid.pimd.relationship.RelationshipHomeActivity");
    }

    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_relationship_request);
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_general;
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
