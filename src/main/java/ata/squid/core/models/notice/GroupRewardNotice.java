/*
 * Reports a group reward with the server message and a fixed title; tapping it opens no screen
 * because getIntent returns null.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.pimd.R;

public class GroupRewardNotice extends Notice {
	public static class Data extends Model {
		public String message;
		@JsonModel.Optional
		public Integer groupId;
	}

	protected Data data;
	
	@Override
	public String getDescription() {
		return data.message;
	}
	
	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_reward;
	}
	
	@Override
	public CharSequence getTitle() {
		// The title takes no arguments, so it reads the same for every group reward.
		return ActivityUtils.tr(R.string.notice_group_reward);
	}
	
	@Override
	public Intent getIntent(Context context) {
		return null;
	}
}
