/*
 * A notice built from an owner's fields: the title uses the hired-by string with the owner's name,
 * the text is the message from its data, the avatar is optional, and its intent opens the owner's
 * profile.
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

public class ClanMemberBoughtNotice extends Notice {
	protected Data data;
	public static class Data extends Model {
		public int ownerId;
		public String ownerUsername;
		public String message;
		/**
		 * Optional, so getAvatar may return null.
		 */
		@JsonModel.Optional public PlayerAvatar playerAvatar;
	}

	@Override
	public int getIcon() {
		// Shares this icon with ClanMemberRewardNotice.
		return ata.squid.common.R.drawable.news_ally_bought;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_hired_by, data.ownerUsername);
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
		return BaseProfile.viewProfile(data.ownerId);
	}

}
