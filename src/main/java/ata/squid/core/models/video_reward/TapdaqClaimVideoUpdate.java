/*
 * Model holding the base reward, the awarded reward and the next video availability time for a
 * claimed video.
 */
package ata.squid.core.models.video_reward;

import ata.core.meta.Model;

public class TapdaqClaimVideoUpdate extends Model {
    public int baseRewardAmount;
    public int rewardAmount;
    public int nextVideoAvailableTime;
}
