/*
 * Spinner reward that keeps RewardNotice's payload and behavior, replaces the title and exposes
 * the payload's money and points flags.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.pimd.R;

public class SpinnerRewardNotice extends RewardNotice {
    @Override
    public CharSequence getTitle() {
        return ActivityUtils.tr(R.string.notice_spinner_reward);
    }

    @Override
    public Boolean isMoney() {
        // Null when there is no payload or the optional flag was absent; isPoints follows the same
        // rule.
        if (data == null) {
            return null;
        } else {
            return data.isMoney;
        }
    }

    @Override
    public Boolean isPoints() {
        if (data == null) {
            return null;
        } else {
            return data.isPoints;
        }
    }
}
