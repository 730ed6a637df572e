/*
 * Espionage notice for a scout attempt, which reads won, attackerUsername and attackerPlayerAvatar
 * from the inherited payload to choose its title and avatar.
 */
package ata.squid.core.models.notice;

import ata.common.ActivityUtils;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.pimd.R;

public class ScoutNotice extends EspionageNotice {
    @Override
    public PlayerAvatar getAvatar() {
        // When won is true the attacker's avatar is shown; otherwise a new PlayerAvatar is built
        // from constant arguments on every call.
        if (this.data.won) {
            return this.data.attackerPlayerAvatar;
        } else {
            return new PlayerAvatar(0, 0, 0, 0L);
        }
    }

    @Override
    public CharSequence getTitle() {
        // won true selects notice_scout_fail with the attacker's username; false selects
        // notice_scout_success with no argument.
        if (this.data.won) {
            return ActivityUtils.tr(R.string.notice_scout_fail, this.data.attackerUsername);
        } else {
            return ActivityUtils.tr(R.string.notice_scout_success);
        }
    }

    @Override
    public int getIcon() {
        return ata.squid.common.R.drawable.news_scout;
    }
}
