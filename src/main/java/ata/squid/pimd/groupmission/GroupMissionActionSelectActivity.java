/*
 * Plugs this app's row lookup and action panel into the shared action-select screen; after the
 * shared update, each panel registers itself as the click handler for its select control.
 */
package ata.squid.pimd.groupmission;

import android.view.ViewGroup;

import ata.squid.common.groupmission.GroupMissionActionSelectCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionTarget;

public class GroupMissionActionSelectActivity extends GroupMissionActionSelectCommonActivity {

	@Override
	public ViewGroup frameForAction(int idx) {
		// Integer division puts two actions in each row, so indices 0 and 1 both resolve to
		// gm_action_row0 and indices 2 and 3 to gm_action_row1.
		return (ViewGroup)findViewById(getResources().getIdentifier("gm_action_row"+idx/2, "id", getPackageName()));
	}

	@Override
	public ActionPanel createActionPanel(ViewGroup frame) {
		return new ActionPanel(frame);
	}

	public class ActionPanel extends GroupMissionActionSelectCommonActivity.ActionPanel
	{
		public ActionPanel(ViewGroup frame) { super(frame); }

		@Override
		public void updateWithAction(GroupMissionTarget.CustomAction action) {
			super.updateWithAction(action);

	        select.setOnClickListener(this);
		}
	}
}
