/*
 * One reward line in an inbox entry: reward id, type and count.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;

public class UserRewardInboxItem extends Model {
    public long rewardInboxId;
    public int rewardId;
    public int rewardType;
    public int count;

}
