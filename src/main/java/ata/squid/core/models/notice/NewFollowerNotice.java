/*
 * Shows a new-follower notice titled with the follower's username and showing their optional
 * avatar, and opens the profile for userId when tapped. While content settings disable social
 * features, hidden returns true.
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

public class NewFollowerNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public String username;
		public int userId;
		/**
		 * Stays null when absent, in which case getAvatar returns null.
		 */
		@JsonModel.Optional
		public PlayerAvatar playerAvatar;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_new_follower;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_new_follower,
				data.username);
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}
	
	@Override
	public Intent getIntent(Context context) {
		// Opens the profile found by userId; username is used only for the title.
		return BaseProfile.viewProfile(data.userId);
	}
	
	@Override
	public boolean hidden() {
		return ContentSettingsUtil.getSocialFeaturesDisabled();
	}
}
