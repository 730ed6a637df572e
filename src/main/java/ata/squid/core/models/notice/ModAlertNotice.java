/*
 * Shows an alert that isImportant always flags as important, with a generic title and icon and the
 * optional message as its description. It has no screen to open when tapped.
 */
package ata.squid.core.models.notice;

import android.content.Context;
import android.content.Intent;

import ata.common.ActivityUtils;
import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.pimd.R;

public class ModAlertNotice extends Notice {
	public class ModAlertNoticeData extends Model {
		@JsonModel.Optional
		String message;
	}

	ModAlertNoticeData data;

	@Override
	public boolean isImportant() {
		return true;
	}

	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_generic);
	}

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_general;
	}

	@Override
	public String getDescription() {
		// Null when no message was set.
		return data.message;
	}

	@Override
	public Intent getIntent(Context context) {
		return null;
	}
}
