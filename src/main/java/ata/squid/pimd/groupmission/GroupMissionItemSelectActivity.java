/*
 * Lets the user choose items for a group mission action and returns them in an intent aimed at the
 * shared status screen. onLogin must run first: it reads the action and three item-type flags from
 * the launching intent, and useSpyStats depends on that action.
 */
package ata.squid.pimd.groupmission;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.pimd.R;
import ata.squid.pimd.fight.ItemSelectActivity;

public class GroupMissionItemSelectActivity extends ItemSelectActivity {

	private GroupMissionTarget.CustomAction action;
	
	@Override
	public Intent generateResult(int[] id_array) {
		Intent new_intent = ActivityUtils.appIntent(GroupMissionStatusCommonActivity.class);
		// All incoming extras are copied, so the status screen receives the original action data
		// along with the chosen ids under "item_ids".
		new_intent.putExtras(getIntent().getExtras());
		new_intent.putExtra("item_ids", id_array);
		return new_intent;
	}

	@Override
	public void onLogin() {
		setContentView(R.layout.item_select);
		setTitle(R.string.group_mission_item_selection_title);

		Intent intent = getIntent();
		action = (GroupMissionTarget.CustomAction)intent.getSerializableExtra("action");
		
		// Each flag defaults to false when its extra is absent.
		boolean use_attack_item = intent.getBooleanExtra("use_attack_item", false) ;
		boolean use_spy = intent.getBooleanExtra("use_spy_attack_item", false);
		boolean use_defense = intent.getBooleanExtra("use_any_defense_item", false);
		
		setupUserItems(use_attack_item, use_spy, use_defense);
	}

	@Override
	public boolean useSpyStats() {
		// Any action whose urlElement is not exactly "attack" uses spy stats.
		return !action.urlElement.equals("attack");
	}
}
