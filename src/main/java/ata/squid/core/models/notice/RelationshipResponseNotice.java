/*
 * Notice for the answer to a relationship request: the title depends on the optional accepted
 * flag, the description is the payload message, and tapping opens the relationship home screen by
 * class name. It shows the optional payload avatar and is hidden while social features are
 * disabled.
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

public class RelationshipResponseNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        public int receiver_id;
        @JsonModel.Optional
        public Boolean accepted;
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return ActivityUtils.appIntentFromString("ata.squid.pimd.relationship.RelationshipHomeActivity");
    }

    @Override
    public CharSequence getTitle() {
        // Null is tested first so the unboxing in the next branch cannot throw; null gives a fixed
        // English title, true the positive resource string and false the negative one.
        if (data.accepted == null) {
            return "Do They Like You: y/n?";
        } else if (data.accepted) {
            return ActivityUtils.tr(R.string.notice_relationship_response_positive);
        } else {
            return ActivityUtils.tr(R.string.notice_relationship_response_negative);
        }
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
