/*
 * A notice for an attack: the title names the attacker and depends on the won flag, the text is
 * the message from its data, and its intent opens the attacker's profile.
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

public class AttackNotice extends Notice {
	private Data data;
	public static class Data extends Model {
		public int attackerId;
		public String attackerUsername;
		public boolean won;
		public String message;
		/**
		 * Optional, so getAvatar may return null.
		 */
		@JsonModel.Optional public PlayerAvatar playerAvatar;
	}

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_attack;
	}

	@Override
	public CharSequence getTitle() {
		// won true picks the fail string and false the success string; both name the attacker.
		if (data.won) {
			return ActivityUtils.tr(R.string.notice_attacked_fail, data.attackerUsername);
		}
		return ActivityUtils.tr(R.string.notice_attacked_success, data.attackerUsername);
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
		return BaseProfile.viewProfile(data.attackerId);
	}

}
