package ata.squid.core.models.companion;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.squid.core.application.SquidApplication;

import java.io.Serializable;
import java.util.List;

public class CompanionSkin extends Model implements Serializable {
	public Integer skinId;
	public Integer companionTypeId;
	public Integer costType;
	public Integer costId;
	public Long costAmount;
	public boolean defaultSkin;
	public boolean marketplaceSkin;
	public List<Integer> companionIds; // list of companions this skin is available for
	// these fields will only be present from the api for soft-released skins
	@JsonModel.Optional
	public Integer startDate;
	@JsonModel.Optional
	public Integer endDate;
	// these fields only present if user has unlocked the skin
	@JsonModel.Optional
	public Integer level;
	@JsonModel.Optional
	public String description;
	@JsonModel.Optional
	public String name;
	// this field is always present with a default value, but won't be sent
	// from server. it is calculated locally.
	@JsonModel.Optional
	public int sortRank = -1;

	/**
	 * Both bounds are inclusive and compared against server time; a null bound is treated as
	 * open-ended.
	 */
	public boolean isActive() {
		long now = SquidApplication.sharedApplication.getCurrentServerTime();
		return (startDate == null || now >= startDate) && (endDate == null || now <= endDate);
	}
	
	public enum CostType {
		/**
		 * Codes start at 1; no lookup from int is provided here.
		 */
		FREE_COST(1), POINT_COST(2), BALANCE_COST(3);

		public int value;

		private CostType(int value) {
			this.value = value;
		}
	}
}
