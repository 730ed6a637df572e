/*
 * Data model with the next periodic collection date and base and actual reward amounts.
 */
package ata.squid.core.models.video_reward;

import ata.core.meta.Model;

public class PeriodicRewardUpdate extends Model {
    public int periodicRewardNextCollectionDate;
    public int baseRewardAmount;
    public int rewardAmount;
}
