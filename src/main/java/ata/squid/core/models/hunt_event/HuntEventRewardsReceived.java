/*
 * Holds the rewards the user actually received from an event. It flattens them into the same
 * RewardInfoData entries that HuntEventRewardInfo builds, so received rewards and reward tiers
 * share one entry type.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Contains data of the rewards received
public class HuntEventRewardsReceived extends Model {
	Integer balance;
	Integer points;
	ImmutableMap<Integer, Integer> items;
	ImmutableMap<Integer, Integer> achievements;

	/**
	 * Get all the rewards data as a list.
	 *
	 * @return rewards data
	 */
	public List<HuntEventRewardInfo.RewardInfoData> getRewardDataList() {
		SquidApplication squidApplication = SquidApplication.sharedApplication;
		List<HuntEventRewardInfo.RewardInfoData> dataList = new ArrayList<>();
		// Only a positive balance or a positive points amount becomes an entry. No CLUB_ITEM
		// entries are produced, because this model has no club-item map.
		if (balance > 0) {
			dataList.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.BALANCE, balance));
		}
		if (points > 0) {
			dataList.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.POINTS, points));
		}
		// Each map entry becomes one entry with the key as id and the value as quantity, items
		// first, then achievements.
		for (Map.Entry<Integer, Integer> rewardItem : items.entrySet()) {
			dataList.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.ITEM, rewardItem.getValue(), rewardItem.getKey()));
		}
		for (Map.Entry<Integer, Integer> rewardAchievement : achievements.entrySet()) {
			dataList.add(new HuntEventRewardInfo.RewardInfoData(HuntEventRewardInfo.RewardInfoDataType.ACHIEVEMENT, rewardAchievement.getValue(), rewardAchievement.getKey()));
		}
		return dataList;
	}
}
