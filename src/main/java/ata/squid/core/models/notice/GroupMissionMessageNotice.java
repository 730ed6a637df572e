/*
 * Shows a message about someone acting in a group mission instance, with a guildmate title when
 * groupType decodes to a guild instance and a friend title otherwise. It passes on the optional
 * mission id and opens nothing when tapped.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.pimd.R;

public class GroupMissionMessageNotice extends Notice {
	public static class Data extends Model {
		public String message;
		@JsonModel.Optional
		public Integer groupMissionId;
		@JsonModel.Optional
		public int groupType = 1;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public CharSequence getTitle() {
		if (InstanceSubtype.fromInt(data.groupType) == InstanceSubtype.INSTANCE_GUILD) {
			return ActivityUtils.tr(R.string.notice_guildmate_in_instance);
		} else {
			return ActivityUtils.tr(R.string.notice_friend_in_instance);
		}
	}
	
	@Override
	public int getIcon() {
		return R.drawable.news_instance_user_action;
	}
	
	@Override
	public Integer getGroupMissionId() {
		return data.groupMissionId;
	}
	
	@Override
	public Intent getIntent(Context context) {
		return null;
	}
}
