/*
 * Turns guild alerts into notice content. The integer subType is an ordinal into
 * GuildAlertNoticeSubtype; it picks the title, most of which embed the guild name, and it also
 * decides isGoldPass. Tapping opens the guild's profile, and the avatar favours the enemy guild's
 * when one is given.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.DebugLog;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;

public class GuildAlertNotice extends Notice {
	/**
	 * Codes in the data are ordinals of these constants, so existing ones must not be reordered
	 * and new ones go at the end.
	 */
	public enum GuildAlertNoticeSubtype {
		GENERIC,
		ACCEPTANCE,
		REJECTION,
		DISBAND,
		DROPPED,
		MUTED,
		END_MUTED,
		RANK_CHANGE,
		WAR_DECLARED,
		WAR_ACCEPTED,
		WAR_VOTE_FOR,
		WAR_VOTE_TIMED_OUT,
		WAR_VOTE_AGAINST,
		WAR_LOST,
		WAR_WON,
		WAR_FORFEIT,
		VIP_GRANTED,
		VIP_REVOKED
	}
	
	
	public static class Data extends Model {
		public String message;
		public String guildName;
		public int guildId;
		/**
		 * Initialised to GENERIC's ordinal, 0.
		 */
		public int subType = GuildAlertNoticeSubtype.GENERIC.ordinal();
		@JsonModel.Optional
		public Integer enemyGroupAvatarId;
		@JsonModel.Optional
		public Integer groupAvatarId;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_guild_dispatch;
	}

	@Override
	public CharSequence getTitle() {
		try {
			// A negative or too large code throws here and is caught below, giving the generic
			// title; for example, 18 lies past VIP_REVOKED, the last of the 18 constants.
			GuildAlertNoticeSubtype subtype = GuildAlertNoticeSubtype.values()[data.subType];
			switch (subtype) {
				case ACCEPTANCE:
					return ActivityUtils.tr(R.string.notice_guild_join_accepted,
							data.guildName);
				case REJECTION:
					return ActivityUtils.tr(R.string.notice_guild_join_rejected,
							data.guildName);
				case DISBAND:
					return ActivityUtils.tr(R.string.notice_guild_disband,
							data.guildName);
				case DROPPED:
					return ActivityUtils.tr(R.string.notice_guild_dropped,
							data.guildName);
				case MUTED:
					return ActivityUtils.tr(R.string.notice_guild_mute,
							data.guildName);
				case END_MUTED:
					return ActivityUtils.tr(R.string.notice_guild_mute,
							data.guildName);
				case RANK_CHANGE:
					return ActivityUtils.tr(R.string.notice_guild_rank_edit,
							data.guildName);
				// The two VIP titles take no guild name.
				case VIP_GRANTED:
					return ActivityUtils.tr(R.string.notice_vip_granted);
				case VIP_REVOKED:
					return ActivityUtils.tr(R.string.notice_vip_revoked);
				// GENERIC and every war subtype fall through to here and get the generic title
				// with the guild name.
				default:
					return ActivityUtils.tr(R.string.notice_guild_generic,
							data.guildName);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			DebugLog.e("Error indexing GuildAlertNotice subtype");
			return ActivityUtils.tr(R.string.notice_guild_generic,
					data.guildName);
		}
	}
	
	@Override
	public Intent getIntent(Context context) {
		return GuildProfile.viewProfile(data.guildId);
	}
	
	@Override
	public Integer getGuildAvatarId() {
		// Prefers the enemy guild's avatar: enemy 7 and own 3 give 7, an enemy of null gives 3,
		// and both null give null.
		return (data.enemyGroupAvatarId != null ? data.enemyGroupAvatarId : data.groupAvatarId);
	}

	@Override
	public boolean isGoldPass() {
		// Like getTitle, an out-of-range subType is treated as a non-VIP subtype.
		if (data.subType < 0 || data.subType >= GuildAlertNoticeSubtype.values().length) {
			return false;
		}
		// Only ordinals 16 (VIP_GRANTED) and 17 (VIP_REVOKED) return true.
		return (GuildAlertNoticeSubtype.values()[data.subType] == GuildAlertNoticeSubtype.VIP_GRANTED || GuildAlertNoticeSubtype.values()[data.subType] == GuildAlertNoticeSubtype.VIP_REVOKED);
	}
}
