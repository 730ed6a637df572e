/*
 * Shows that a friend request was accepted, with a title naming the other user and their optional
 * avatar, and opens that user's profile by userId when tapped. It is hidden whenever content
 * settings disable social features.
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

public class NewFriendNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public String username;
		public int userId;
		/**
		 * Optional; when it is absent, getAvatar returns null.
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
		return ata.squid.common.R.drawable.news_new_friend;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_friend_request_accepted,
				data.username);
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}
	
	@Override
	public Intent getIntent(Context context) {
		// Opens the profile found by userId alone; username serves only the title.
		return BaseProfile.viewProfile(data.userId);
	}
	
	@Override
	public boolean hidden() {
		return ContentSettingsUtil.getSocialFeaturesDisabled();
	}
}
