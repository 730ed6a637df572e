/*
 * Notice for a received EC gift: the payload message is the description, the avatar is the
 * optional payload avatar, and tapping opens the sender's profile. The title is a fixed English
 * string rather than a localized resource, and the notice is hidden while social features are
 * disabled.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.R;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class RelationshipReceiveEcNotice extends Notice {

    protected Data data;

    public static class Data extends Model {
        public String message;
        /**
         * Profile id opened by getIntent.
         */
        public int sending_user_id;
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }

    @Override
    public String getDescription() {
        return data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return BaseProfile.viewProfile(data.sending_user_id);
    }

    @Override
    public CharSequence getTitle() {
        return "EC Gift!";
    }

    @Override
    public int getIcon() {
        return R.drawable.news_general;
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
