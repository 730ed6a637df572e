/*
 * Reply model of a video reward claim, as used by giveVideoReward's callback.
 */
package ata.squid.core.models.video_reward;

import ata.core.meta.Model;

public class ClaimVideoUpdate extends Model {
    public boolean allowVideoRewards;
    public int baseRewardAmount;
    public int rewardAmount;
    public int timeToNextVideo;
}
