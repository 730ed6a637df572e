/*
 * Presents alerts about a group mission instance. The description is the server message, and the
 * title is picked from groupType and, for guild instances, from the subtype code. Tapping opens
 * the guild's current instance screen, but only while the account store's guild info says an
 * instance is running at the current server time. getGroupMissionId passes on the optional mission
 * id.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.common.party.PartyCommonActivity;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.pimd.R;

public class GroupMissionAlertNotice extends Notice {
	public static class Data extends Model {
		public String message;
		@JsonModel.Optional
		public int groupType = 1;
		@JsonModel.Optional
	    public int subType = InstanceAlertSubtype.UNKNOWN.ordinal();
		@JsonModel.Optional
		public Integer groupMissionId;
	}

	public enum InstanceAlertSubtype {
		UNKNOWN,
		INITIATED,
		STARTED,
		COMPLETED_WITH_PARTICIPATION,
		RARE_DROP,
		FORFEIT,
		ITEM_REFUND,
		MOVED_FORWARD,
		EXTENDED;

		/**
		 * Subtype codes are enum ordinals, so the constants must keep their order. A code of 2
		 * gives STARTED, while null gives UNKNOWN, and 9 or -1 raise the caught index exception
		 * and also give UNKNOWN.
		 */
		public static InstanceAlertSubtype fromInt(Integer code) {
			try {
				if (code == null)
					return UNKNOWN;
				return InstanceAlertSubtype.class.getEnumConstants()[code];
			} catch (IndexOutOfBoundsException e) {
				return UNKNOWN;
			}
		}
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public CharSequence getTitle() {
		if (InstanceSubtype.fromInt(data.groupType) == InstanceSubtype.INSTANCE_GUILD) {
			InstanceAlertSubtype subtype = InstanceAlertSubtype.fromInt(data.subType);
			switch (subtype) {
				case STARTED:
					return ActivityUtils.tr(R.string.notice_guild_boss_started);
				case INITIATED:
					return ActivityUtils.tr(R.string.notice_guild_boss_initiated);
				case COMPLETED_WITH_PARTICIPATION:
					return ActivityUtils.tr(R.string.notice_guild_boss_completed);
				case RARE_DROP:
					return ActivityUtils.tr(R.string.notice_guild_boss_rare_drop);
				case FORFEIT:
					return ActivityUtils.tr(R.string.notice_guild_boss_forfeit);
			// UNKNOWN, ITEM_REFUND, MOVED_FORWARD and EXTENDED all share the general guild boss
			// title.
			default:
				return ActivityUtils.tr(R.string.notice_guild_boss);
			}
		} else {
			return ActivityUtils.tr(R.string.notice_group_boss);
		}
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_instance_alert;
	}
	
	@Override
	public Integer getGroupMissionId() {
		return data.groupMissionId;
	}
	
	@Override
	public Intent getIntent(Context context) {
		GuildInfo guildInfo = core.accountStore.getGuildInfo();
		long time = core.getCurrentServerTime();
		
		// Both bounds are inclusive: with start 100 and end 200, a time of 200 still builds the
		// intent, while 201 returns null.
		if (guildInfo == null || guildInfo.instanceStateStart > time || time > guildInfo.instanceStateEnd) {
			return null;
		}
	
		// Mission type 2 is a party
		Intent i = ActivityUtils.appIntent(guildInfo.instanceGroupMissionType == GroupMission.GroupMissionType.PARTY_TYPE ?
				PartyCommonActivity.class : GroupMissionStatusCommonActivity.class);
		i.putExtra("guild_id", guildInfo.guildId);
		i.putExtra("instance_id", guildInfo.instanceId);
		return i;
	}
}
