/*
 * JSON model of a couple date option: its text, version, balance and points costs, and a reward
 * with a type, an optional value and a duration.
 */
package ata.squid.core.models.user;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CoupleDate extends Model {
	public int dateId;
	public String name;
	public String description;
	public String shortDescription;
	public int version;    
	public int balanceCost;
	public int pointsCost;    
	public int rewardType;
	@JsonModel.Optional
	public int rewardValue;
	public long rewardDuration;    
}
