/*
 * Describes a mission with a reward range, difficulty level and type, and resolves its icon and
 * difficulty label from the shared application's resources.
 */
package ata.squid.core.models.mission;

import ata.core.meta.Model;
import ata.core.util.NotImplementedException;
import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

public class Mission extends Model {


	public enum Difficulty {
		EASY(1),
		NORMAL(2),
		DIFFICULT(3),
		VERY_DIFFICULT(4),
		EXTREME_DIFFICULT(5);

		public final int level;
		public final String description;

		/**
		 * Runs when the enum first loads and indexes the string array by level, 1 to 5, so the
		 * array needs at least six entries; slot 0 is never read.
		 */
		Difficulty(int level) {
			this.level = level;
			this.description = SquidApplication.sharedApplication.getApplicationContext().getResources().getStringArray(R.array.mission_difficulties)[level];
		}

		/**
		 * Searches the five levels in turn; e.g. 3 returns DIFFICULT, while 0 or 6 throws
		 * NotImplementedException.
		 */
		public static Difficulty fromLevel(int level) {
			for (Difficulty difficulty: values()) {
				if (level == difficulty.level) {
					return difficulty;
				}
			}
			// If this happens, fix enum :/
			throw new NotImplementedException();
		}
	}

	public int mastery;
	public String description;
	public int id;
	public int minReward;
	public int maxReward;
	public int difficulty;
	public String title;
	public int type;

     public int getMissionImage() {
         return getMissionImage(this.id,this.type);
     }

    /**
     * Looks up a drawable named after the type, e.g. type 2 gives mission_icon_type_2;
     * getIdentifier returns 0 if no such drawable exists.
     */
    public int getMissionImage(int missionId, int missionTypeId) {
        return SquidApplication.sharedApplication.getResources().getIdentifier("mission_icon_type_" + missionTypeId, "drawable", SquidApplication.sharedApplication.getPackageName());
    }
}
