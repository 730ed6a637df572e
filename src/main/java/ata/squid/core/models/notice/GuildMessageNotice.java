/*
 * Presents guild messages about a user, either generic or a join request, chosen from the subType
 * ordinal through getSubtype. Both the title and the intent go through getSubtype, so an unknown
 * code counts as GENERIC in both places. Titles embed the username. A join request opens the
 * applicants screen for the player's guild; any other subtype opens the sender's profile.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.guild.GuildApplicantsCommonActivity;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.core.models.user.BaseProfile;
import ata.squid.pimd.R;

public class GuildMessageNotice extends Notice {
	public enum GuildMessageNoticeSubtype {
		GENERIC,
		JOIN_REQUEST
	}

	public static class Data extends Model {
		public String message;
		public String username;
		public int userId;
		public int subType = GuildMessageNoticeSubtype.GENERIC.ordinal();
		@JsonModel.Optional
		public Integer groupAvatarId;
		@JsonModel.Optional
		public Integer enemyGroupAvatarId;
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
		return ata.squid.common.R.drawable.news_guild_user_action;
	}

	/**
	 * Maps the ordinal with a bounds check rather than catching an exception: 1 gives
	 * JOIN_REQUEST, while 0, -1 or 5 give GENERIC.
	 */
	private GuildMessageNoticeSubtype getSubtype() {
		GuildMessageNoticeSubtype[] values = GuildMessageNoticeSubtype.values();
		return (data.subType >= 0 && data.subType < values.length) ? values[data.subType]
				: GuildMessageNoticeSubtype.GENERIC;
	}

	@Override
	public CharSequence getTitle() {
		// A subType not known to this version is treated as GENERIC.
		GuildMessageNoticeSubtype subtype = getSubtype();
		switch (subtype) {
			case JOIN_REQUEST:
				return ActivityUtils.tr(R.string.notice_guild_join_request,
						data.username);
			default:
				return ActivityUtils.tr(R.string.notice_guild_generic,
						data.username);
		}
	}

	@Override
	public Intent getIntent(Context context) {
		GuildMessageNoticeSubtype subtype = getSubtype();
		switch (subtype) {
			case JOIN_REQUEST:
				// The guild id comes from the account store's guild info, not from the notice
				// data.
				GuildInfo guildInfo = core.accountStore.getGuildInfo();
				Intent i = ActivityUtils.appIntent(GuildApplicantsCommonActivity.class);
				i.putExtra("guild_id", guildInfo.guildId);
				return i;
			default:
				return BaseProfile.viewProfile(data.userId);
		}
	}
	
	@Override
	public Integer getGuildAvatarId() {
		// The enemy guild's avatar wins over the own guild's avatar when both are present.
		return (data.enemyGroupAvatarId != null ? data.enemyGroupAvatarId : data.groupAvatarId);
	}
	
	@Override
	public PlayerAvatar getAvatar() {
		return data.playerAvatar;
	}
}
