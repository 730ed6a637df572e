/*
 * Shows a guild event alert titled with the war round name and described by the server message.
 * Tapping opens the guild's profile, and the optional group avatar id is passed through.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;

public class GuildEventAlertNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public String guildWarRoundName;
		public int guildWarRoundId;
		public int guildId;
		@JsonModel.Optional
		public Integer groupAvatarId;
		@JsonModel.Optional
		public Integer subType;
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
		return ActivityUtils.tr(R.string.notice_group_event,
				data.guildWarRoundName);
	}
	
	@Override
	public Intent getIntent(Context context) {
		return GuildProfile.viewProfile(data.guildId);
	}
	
	@Override
	public Integer getGuildAvatarId() {
		// Null when the data leaves out this optional field.
		return data.groupAvatarId;
	}
}
