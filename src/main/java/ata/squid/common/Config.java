/*
 * Reads fixed item and achievement IDs from string resources and parses them as integers when the
 * class is first loaded. SquidApplication.sharedApplication must already be set by then, and a
 * non-numeric resource makes Integer.valueOf throw.
 */
package ata.squid.common;

import ata.squid.core.application.SquidApplication;

public final class Config {

	private static int getId(int resID) {
		return Integer.valueOf(SquidApplication.sharedApplication.getResources().getString(resID));
	}

	public static final int ALLY_SLOT_UPGRADE_ITEM_ID = getId(R.string.ally_slot_upgrade_item_id);
	public static final int HIGHLANDS_ACHIEVEMENT_ID = getId(R.string.highlands_achievement_id);

	/** ID of the alchemist achievement. */
	public static final int ALCHEMIST_ACHIEVEMENT_ID = getId(R.string.alchemist_achievement_id);
	/** ID of the moderator achievement. */
	public static final int MODERATOR_ACHIEVEMENT_ID = getId(R.string.moderator_achievement_id);
}
