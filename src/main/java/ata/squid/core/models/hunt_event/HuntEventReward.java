package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;

// Wrapper class for rewards
public class HuntEventReward extends Model {
	/**
	 * Holds the rewards-received object nested under the rewardReceived key.
	 */
	public HuntEventRewardsReceived rewardReceived;
}
