/*
 * A notice rewarding a clan member: the title uses the ally reward string with the member's name,
 * the text is the message from its data, and its intent opens that member's profile.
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

public class ClanMemberRewardNotice extends Notice {
	protected Data data;
	public static class Data extends Model {
		public int memberId;
		public String memberUsername;
		public String message;
		/**
		 * Optional, so getAvatar may return null.
		 */
		@JsonModel.Optional public PlayerAvatar playerAvatar;
	}

	@Override
	public int getIcon() {
		// Same icon as ClanMemberBoughtNotice.
		return ata.squid.common.R.drawable.news_ally_bought;
	}

	@Override
	public CharSequence getTitle() {
		// The only clan notice here that uses the ally reward string.
		return ActivityUtils.tr(R.string.notice_ally_reward, data.memberUsername);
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
		return BaseProfile.viewProfile(data.memberId);
	}

}
