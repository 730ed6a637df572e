/*
 * Notice for a completed trade: it shows the payload message and optional avatar under a fixed
 * English title and a general icon, gives a null Intent, and is hidden while social features are
 * disabled.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.R;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.pimd.content_settings.ContentSettingsUtil;

public class TradeCompleteNotice extends Notice {
    /**
     * Public, unlike the protected payloads of the other notices, so code outside the package can
     * read the trade and other-user fields.
     */
    public Data data;

    public static class Data extends Model {
        /**
         * JsonKey ties each camelCase field to a snake_case payload key; message and playerAvatar
         * carry no key annotation.
         */
        @JsonModel.JsonKey("trade_id")
        public int tradeId;
        public String message;
        @JsonModel.JsonKey("other_user_id")
        public int otherUserId;
        @JsonModel.JsonKey("other_user_name")
        public String otherUserName;
        @JsonModel.Optional
        public PlayerAvatar playerAvatar;
    }

    @Override
    public PlayerAvatar getAvatar() {
        return this.data.playerAvatar;
    }

    @Override
    public String getDescription() {
        return this.data.message;
    }

    @Override
    public Intent getIntent(Context ctx) {
        return null;
    }

    @Override
    public CharSequence getTitle() {
        return "Trade Complete!";
    }

    @Override
    public int getIcon() {
        return R.drawable.news_general;
    }

    @Override
    public boolean hidden() {
        return ContentSettingsUtil.getSocialFeaturesDisabled();
    }
}
