/*
 * A plain Android Activity with no behaviour of its own, opened from the clan leaderboard.
 */
package ata.squid.common.leaderboard;

import android.app.Activity;

public class GroupMissionRecordCommonActivity extends Activity{
}
