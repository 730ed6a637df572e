/*
 * Pairs a position with the maximum number of slots it allows.
 */
package ata.squid.core.models.player;

import ata.core.meta.Model;

public class MaxSlot extends Model {
	public int position;
	public int maxSlots;
}
