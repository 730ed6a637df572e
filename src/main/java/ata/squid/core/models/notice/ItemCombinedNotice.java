/*
 * Reuses RewardNotice entirely and changes only the title, to a fixed items-combined string.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

public class ItemCombinedNotice extends RewardNotice {
	@Override
	public CharSequence getTitle() {
		return ActivityUtils.tr(R.string.notice_items_combined);
	}
}
