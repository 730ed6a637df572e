/*
 * Describes one reward tier of an event and flattens its balance, points, item, achievement and
 * club-item rewards into RewardInfoData entries. getRewardDataList builds that flat list, and
 * getRewardShowcaseItems turns it into ShowcaseItem objects. RewardInfoData.getTitle renders each
 * entry as text from plural string resources or tech-tree names. getRewardTitle labels the tier
 * itself from its cutOff and type.
 */
package ata.squid.core.models.hunt_event;

import androidx.annotation.NonNull;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HuntEventRewardInfo extends Model implements Comparable<HuntEventRewardInfo> {
	public Integer id;
	public Integer cutOff;
	public Integer rewardType;
	@JsonModel.Optional
	public ImmutableMap<Integer, Integer> rewardItems;
	@JsonModel.Optional
	public ImmutableMap<Integer, Integer> guildRewardItems;
	@JsonModel.Optional
	public ImmutableMap<Integer, Integer> rewardAchievements;
	@JsonModel.Optional
	public Integer rewardBalance;
	@JsonModel.Optional
	public Integer rewardPoints;
	@JsonModel.Optional
	public String name;
	@JsonModel.Optional
	public String title;

	/**
	 * Get all the rewards data as a list.
	 *
	 * @return rewards data
	 */
	public List<RewardInfoData> getRewardDataList() {
		SquidApplication squidApplication = SquidApplication.sharedApplication;
		List<RewardInfoData> dataList = new ArrayList<>();
		// Balance and points are added only when positive, so a zero amount produces no entry.
		if (rewardBalance > 0) {
			dataList.add(new RewardInfoData(RewardInfoDataType.BALANCE, rewardBalance));
		}
		if (rewardPoints > 0) {
			dataList.add(new RewardInfoData(RewardInfoDataType.POINTS, rewardPoints));
		}
		// Map keys are ids and values are quantities, so {12=3} becomes an ITEM entry with id 12
		// and quantity 3. Entries follow the order balance, points, items, achievements, club
		// items.
		for (Map.Entry<Integer, Integer> rewardItem : rewardItems.entrySet()) {
			dataList.add(new RewardInfoData(RewardInfoDataType.ITEM, rewardItem.getValue(), rewardItem.getKey()));
		}
		for (Map.Entry<Integer, Integer> rewardAchievement : rewardAchievements.entrySet()) {
			dataList.add(new RewardInfoData(RewardInfoDataType.ACHIEVEMENT, rewardAchievement.getValue(), rewardAchievement.getKey()));
		}
		for (Map.Entry<Integer, Integer> clubRewardItem : guildRewardItems.entrySet()) {
			dataList.add(new RewardInfoData(RewardInfoDataType.CLUB_ITEM, clubRewardItem.getValue(), clubRewardItem.getKey()));
		}
		return dataList;
	}

	/**
	 * Return reward data parsed into a showcase item list.
	 *
	 * @return showcase item list
	 */
	public List<ShowcaseItem> getRewardShowcaseItems() {
		List<ShowcaseItem> items = new ArrayList<>();
		for (RewardInfoData data : getRewardDataList()) {
			// Arguments go in the order id, quantity, type; BALANCE and POINTS entries pass a null
			// id.
			items.add(new ShowcaseItem(data.id, data.quantity, data.type));
		}
		return items;
	}

	public String getRewardTitle(String eventItemName) {
		// An explicit title takes precedence over the generated text.
		if (title != null) {
			return title;
		}
		// With cutOff 50 and eventItemName "pearls", FIXED gives "Collect 50 pearls" and TOP gives
		// "Top 50 pearls collectors"; NONE falls through to null.
		if (RewardType.fromInt(rewardType) == RewardType.FIXED) {
			return String.format("Collect %d %s", cutOff, eventItemName);
		} else if (RewardType.fromInt(rewardType) == RewardType.TOP) {
			return String.format("Top %d %s collectors", cutOff, eventItemName);
		}
		return null;
	}

	@Override
	public int compareTo(@NonNull HuntEventRewardInfo huntEventRewardInfo) {
		// Orders tiers by ascending id, which getRewardsOfType in HuntEventInfo relies on for its
		// sorting.
		return this.id.compareTo(huntEventRewardInfo.id);
	}

	public enum RewardType {
		NONE, TOP, FIXED;

		public static RewardType fromInt(int index) {
			// Ordinal mapping is 0 NONE, 1 TOP, 2 FIXED; any other index throws.
			return values()[index];
		}
	}

	public enum RewardInfoDataType {
		BALANCE, POINTS, ITEM, ACHIEVEMENT, CLUB_ITEM;
		public static RewardInfoDataType fromInt(int index) {
			return values()[index];
		}
	}

	/**
	 * One flattened reward: a type, an amount and, for items and achievements, the id to look up.
	 */
	public static class RewardInfoData {
		public RewardInfoDataType type;
		public Integer quantity;
		// item id or achievement id
		public Integer id;

		public RewardInfoData(RewardInfoDataType type, Integer quantity) {
			this.type = type;
			this.quantity = quantity;
			this.id = null;
		}

		public RewardInfoData(RewardInfoDataType type, Integer quantity, Integer id) {
			this.type = type;
			this.quantity = quantity;
			this.id = id;
		}

		public String getTitle() {
			SquidApplication squidApplication = SquidApplication.sharedApplication;
			switch (type) {
			case BALANCE: {
				// quantity both picks the plural form and fills the format argument.
				return squidApplication.getResources().getQuantityString(R.plurals.balance, quantity, quantity);
			}
			case POINTS: {
				return squidApplication.getResources().getQuantityString(R.plurals.points, quantity, quantity);
			}
			case ITEM: {
				return String.format("%d %s", quantity, squidApplication.techTree.getItem(id).name);
			}
			case CLUB_ITEM: {
				// it is same as item
				return String.format("%d %s", quantity, squidApplication.techTree.getItem(id).name);

			}
			case ACHIEVEMENT: {
				// For achievements the quantity is shown as a level: an achievement named Explorer
				// with quantity 3 gives "Explorer Level 3".
				return String.format("%s Level %d", squidApplication.techTree.getAchievement(id).name, quantity);
			}
			}
			return "";
		};
	}
}
