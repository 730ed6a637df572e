/*
 * Holds one hunt event as parsed from JSON: its schedule in server-time seconds, entry
 * requirements, dialogues, reward tiers, leaderboards and the user's progress. The query methods
 * filter or compare that data. The two time checks convert a server time to local epoch seconds
 * through the shared application, then compare it with the device clock.
 */
package ata.squid.core.models.hunt_event;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.quest.QuestlineDialogue;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuntEventInfo extends Model {
	public Integer id;
	public Integer assetId;
	public Integer itemId;
	public Integer startDate;
	public Integer endDate;
	@JsonModel.Optional
	public Integer startRewardDate;
	public String requirementsJson;
	public ImmutableList<QuestlineDialogue> event_dialogues;
	public String name;
	public String details;
	public String url;
	public Integer npcAvatarId;
	public Boolean isGuildEvent;
	@JsonModel.Optional
	public Integer cleanUpDate;
	@JsonModel.Optional
	public ImmutableList<HuntEventRewardInfo> rewards;
	@JsonModel.Optional
	public ImmutableList<HuntEventLeaderboardType> leaderboardTypes;
	@JsonModel.Optional
	public UserEventProgress progress;
	@JsonModel.Optional
	public HuntEventProgressBar progressBar;
	@JsonModel.Optional
	public String emergencyMessage;

	/**
	 * Maps each leaderboard type to its id, keeping the order of leaderboardTypes.
	 */
	public List<Integer> getLeaderboardIds() {
		return Stream.of(leaderboardTypes).map(e -> e.id).collect(Collectors.toList());
	}

	/**
	 * Keeps the rewards whose numeric rewardType maps to the requested enum value, then sorts them
	 * by id through HuntEventRewardInfo.compareTo; matching rewards with ids 9 and 4 come back as
	 * 4, 9.
	 */
	public ImmutableList<HuntEventRewardInfo> getRewardsOfType(HuntEventRewardInfo.RewardType rewardType) {
		ArrayList<HuntEventRewardInfo> eventRewardInfos = new ArrayList<>();
		for (HuntEventRewardInfo huntEventRewardInfo : rewards) {
			if (rewardType.equals(HuntEventRewardInfo.RewardType.fromInt(huntEventRewardInfo.rewardType))) {
				eventRewardInfos.add(huntEventRewardInfo);
			}
		}
		Collections.sort(eventRewardInfos);
		return ImmutableList.copyOf(eventRewardInfos);
	}

	/**
	 * Checks whether event has not ended yet
	 *
	 * @return true if event is in progress
	 */
	public boolean isInProgress() {
		long currentTimeSeconds = System.currentTimeMillis() / 1000L;
		// True only while the local end time is strictly later than now, so at the exact end
		// second it is already false.
		return SquidApplication.sharedApplication.getLocalTimeFromServerTime(endDate) > currentTimeSeconds;
	}

	/**
	 * Checks whether the user has a reward tier and the reward date has not been reached yet
	 *
	 * @return true if event is preparing rewards
	 */
	public boolean isPreparingRewards() {
		// Without a reward tier there is nothing to prepare, so the reward date is not checked.
		if (progress.currentRewardTierId == null) {
			return false;
		}
		long currentTimeSeconds = System.currentTimeMillis() / 1000L;
		return SquidApplication.sharedApplication.getLocalTimeFromServerTime(startRewardDate) > currentTimeSeconds;
	}
}
