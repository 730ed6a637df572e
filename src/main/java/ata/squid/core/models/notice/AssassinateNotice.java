/*
 * Assassination variant of the espionage notice, with its own icon and title.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

public class AssassinateNotice extends EspionageNotice {
	@Override
	public CharSequence getTitle() {
		// When won is true the fail string names the attacker; otherwise the success string takes
		// no name.
		if (data.won) {
			return ActivityUtils.tr(R.string.notice_assassinate_fail, data.attackerUsername);
		}
		return ActivityUtils.tr(R.string.notice_assassinate_success);
	}

	@Override
	public int getIcon() {
		return ata.squid.common.R.drawable.news_assassinate;
	}
}
