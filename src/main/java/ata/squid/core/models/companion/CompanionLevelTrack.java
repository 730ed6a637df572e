/*
 * One level of a companion level track. It holds a duration, requirement and reward amounts keyed
 * by integer, and stat bonuses that stay 0 when the JSON omits them. getActualRequirementValues
 * matches these amounts to requirement tracks by index.
 */
package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class CompanionLevelTrack extends Model implements Serializable {
	public int trackId;
	public int level;
	public int version;
	public int duration;
	public int postHookId;
	public ImmutableMap<Integer, Integer> requirementAmounts;
	public ImmutableMap<Integer, Integer> rewardAmounts;
	@JsonModel.Optional
	public double attackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double defenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyAttackAbsoluteBonus = 0;
	@JsonModel.Optional
	public double spyDefenseAbsoluteBonus = 0;
	@JsonModel.Optional
	public double attackPercentBonus = 0;
	@JsonModel.Optional
	public double defensePercentBonus = 0;
	@JsonModel.Optional
	public double spyAttackPercentBonus = 0;
	@JsonModel.Optional
	public double spyDefensePercentBonus = 0;
	@JsonModel.Optional
	public Integer timerCostType = 0;
	@JsonModel.Optional
	public Integer timerCostAmount = 0;

	/**
	 * Each requirement track is matched by its index field against requirementAmounts' keys, and
	 * tracks with no entry are left out. For example, amounts {0:5, 2:3} and tracks with indexes 0
	 * and 1 give {track0: 5}.
	 */
	public Map<CompanionRequirementTrack, Integer> getActualRequirementValues(List<CompanionRequirementTrack> requirements){
		Map<CompanionRequirementTrack, Integer> value = Maps.newHashMap();
		for (CompanionRequirementTrack track : requirements) {
			if (requirementAmounts.containsKey(track.index))
				value.put(track, requirementAmounts.get(track.index));
		}
		return value;
	}
}
