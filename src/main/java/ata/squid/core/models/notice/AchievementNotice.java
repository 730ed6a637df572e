/*
 * A notice for an unlocked achievement: a fixed title, the message from its data as text, and an
 * intent that opens the achievement details with the player's current level. Whether it shows
 * depends on the achievement's type in the tech tree.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.Model;
import ata.squid.common.profile.ViewAchievementDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class AchievementNotice extends Notice {
	private Data data;
	public static class Data extends Model {
		public int achievementId;
		public String message;
	}

	/**
	 * Should this achievement be hidden from the user.
	 * @return false if the achievement should be displayed
	 */
	@Override
	public boolean hidden() {
		// Hidden only when the tech tree lists the achievement with type 0.
		return SquidApplication.sharedApplication.techTree.getAchievement(data.achievementId).type == 0;
	}

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_achievement;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_achievement_unlocked);
	}

	@Override
	public String getDescription() {
		return data.message;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent =  ActivityUtils.appIntent(ViewAchievementDetailsCommonActivity.class);
		intent.putExtra("achievement_id", data.achievementId);
		// The level comes from the account's accolades when the intent is built, not from the
		// notice data.
		int level = core.accountStore.getAccolades().getAchievementLevel(data.achievementId);
		intent.putExtra("level", level);
		return intent;
	}

	@Override
	public Integer getAchievementId() {
		return data.achievementId;
	}
}
