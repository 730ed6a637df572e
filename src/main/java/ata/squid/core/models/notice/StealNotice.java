/*
 * Espionage notice for a steal attempt; unlike ScoutNotice it does not override getAvatar.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

public class StealNotice extends EspionageNotice {

    @Override
    public CharSequence getTitle() {
        // won true picks notice_steal_fail formatted with the attacker's username, false picks
        // notice_steal_success.
        if (this.data.won) {
            return ActivityUtils.tr(R.string.notice_steal_fail, this.data.attackerUsername);
        } else {
            return ActivityUtils.tr(R.string.notice_steal_success);
        }
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_steal;
    }
}
