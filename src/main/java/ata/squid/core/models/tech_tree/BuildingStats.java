/*
 * Holds the numbers for one entry of a building's stats map; each getBlended method adds the
 * building's own value to the per-unit value times unitCap.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public final class BuildingStats extends Model implements Serializable {
	private static final long serialVersionUID = 43;
	
	public long cost;
	public String name;
	public int netWorth;
	public long attack;
	public long defense;
	public long spyAttack;
	public long spyDefense;
	public long unitAttack;
	public long unitDefense;
	public long unitSpyAttack;
	public long unitSpyDefense;
	public int unitCap;
	public int buildRate;
	public long tokenCost;
	
	@JsonModel.Optional
    public String tierName;
	
	@JsonModel.Optional
	public Integer tier;
	
	@JsonModel.Optional
	public int unlockAchievementId;

	@JsonModel.Optional
	public int unlockAchievementLevel;

	public long unitPlunder;
	
	/**
	 * Example: attack 100, unitAttack 5 and unitCap 20 give 100 + 5 * 20 = 200; unitCap widens to
	 * long before the multiplication.
	 */
	public long getBlendedAttack()
	{
		return attack + (unitAttack * unitCap);
	}
	
	public long getBlendedDefense()
	{
		return defense + (unitDefense * unitCap);
	}
	
	public long getBlendedSpyAttack()
	{
		return spyAttack + (unitSpyAttack * unitCap);
	}
	
	public long getBlendedSpyDefense()
	{
		return spyDefense + (unitSpyDefense * unitCap);
	}
}
