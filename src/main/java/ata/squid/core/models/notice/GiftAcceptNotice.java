/*
 * A notice that a gift was accepted: the title names the user, the text is the message from its
 * data, and its intent opens that user's profile. It is hidden while social features are disabled.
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

public class GiftAcceptNotice extends Notice {
	protected Data data;
	public static class Data extends Model {
		public int userId;
		public String username;
		public String message;
		/**
		 * Optional, so getAvatar may return null.
		 */
		@JsonModel.Optional public PlayerAvatar playerAvatar;
	}

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_gift_accept;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_gift_accept, data.username);
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}

	@Override
	public Intent getIntent(Context context) {
		// Opens the profile of the user who accepted, taken from userId.
		return BaseProfile.viewProfile(data.userId);
	}

	@Override
	public boolean hidden() {
		// Hidden whenever the content settings disable social features, whatever the notice data
		// holds.
		return ContentSettingsUtil.getSocialFeaturesDisabled();
	}

}
