/*
 * Turns a gift-rejection notice's data into what the notice list shows. The description is the
 * server message, and the title is built from the rejecting user's name. It also supplies that
 * user's avatar and an intent that opens their profile. The notice is hidden whenever social
 * features are switched off in content settings.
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

public class GiftRejectNotice extends Notice {
	public static class Data extends Model {
		public String message;
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
		public String username;
		public int userId;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_gift_accept;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_gift_reject,
				data.username);
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}
	
	@Override
	public Intent getIntent(Context context) {
		// Tapping opens the profile found by userId, while username is only used to build the
		// title.
		return BaseProfile.viewProfile(data.userId);
	}

	@Override
	public boolean hidden() {
		return ContentSettingsUtil.getSocialFeaturesDisabled();
	}
}
