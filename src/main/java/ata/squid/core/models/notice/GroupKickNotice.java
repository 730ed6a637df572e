/*
 * Describes a group-kick notice with the server message and a fixed title that takes no arguments,
 * and offers no screen to open from it.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.pimd.R;

public class GroupKickNotice extends Notice {
	public static class Data extends Model {
		public String message;
		public int userId;
		public int groupId;
	}

	private Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.icon_notif_chat;
	}
	
	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_group_kick);
	}
	
	@Override
	public Intent getIntent(Context context) {
		// With no intent, tapping this notice leads nowhere.
		return null;
	}
}
