/*
 * Shows a guild war round alert whose title is the guild invite string filled in with the round
 * name. Tapping opens the profile for guildId, and the optional group avatar id is passed through
 * and may be null.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;

public class GuildWarRoundAlertNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public String guildWarRoundName;
		public int guildWarRoundId;
		public int guildId;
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
		// guildWarRoundName is the only argument, so the guild itself is not named in the title.
		return ActivityUtils.tr(R.string.notice_guild_invite,
				data.guildWarRoundName);
	}
	
	@Override
	public Intent getIntent(Context context) {
		return GuildProfile.viewProfile(data.guildId);
	}
	
	@Override
	public Integer getGuildAvatarId() {
		return data.groupAvatarId;
	}
}
