/*
 * A player shown as an ally, with a cost and a Bonus holding attack, defense, spy and plunder
 * values.
 */
package ata.squid.core.models.user;

import ata.core.meta.Model;
import ata.squid.core.models.player.Player;

public final class Ally extends Player {
	
	public Bonus bonus;
	public long cost;
	
	public static class Bonus extends Model {
		public long attack;
		public long defense;
		public long spyAttack;
		public long spyDefense;
		public long plunder;
	}
}
