package ata.squid.core.models.hunt_event;

import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

// Contains data required to show a progress bar for a event
public class HuntEventProgressBar extends Model {
	/**
	 * checkPoints are on the same scale as maxLength.
	 */
	public Integer maxLength;
	public ImmutableList<Integer> checkPoints;
}
