/*
 * Binds group missions and mission series into the views of the shared selection screen. The two
 * factory methods give the shared activity these subclasses. Their update methods fill in texts
 * and images after the shared update runs. The mission controller's engage button opens the
 * details screen with the guild id and the mission as extras.
 */
package ata.squid.pimd.groupmission;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.groupmission.GroupMissionDetailsCommonActivity;
import ata.squid.common.groupmission.GroupMissionSelectionCommonActivity;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.pimd.R;

public class GroupMissionSelectionActivity
extends GroupMissionSelectionCommonActivity {

    public class MissionViewController extends GroupMissionSelectionCommonActivity.MissionViewController {
        public MissionViewController(ViewGroup container) {
            // Each mission row is inflated from group_missions_item_sub.
            super(container, R.layout.group_missions_item_sub, MissionViewController.class);
        }

	@Override
	public void updateWithMission(GroupMission mission) {
	    super.updateWithMission(mission);

	    description.setText(mission.briefDescription);

	    engageButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View button) {
			// The details screen reads the mission back from the "mission" extra; guildId comes
			// from the enclosing activity.
			Intent intent = ActivityUtils.appIntent(GroupMissionDetailsCommonActivity.class);
		        intent.putExtra("guild_id", guildId);
			intent.putExtra("mission", mission);
			startActivity(intent);
		    }
		});
	}
    }

    public class MissionSeriesViewController extends GroupMissionSelectionCommonActivity.MissionSeriesViewController {

	@Injector.InjectView(R.id.gm_series_name)
	public TextView name;

	@Injector.InjectView(R.id.gm_series_desc)
	public TextView desc;

        public MissionSeriesViewController(ViewGroup container) {
            // Series rows use group_missions_item, which also holds the name and desc views
            // injected above.
            super(container, R.layout.group_missions_item, MissionSeriesViewController.class);
        }

        public void updateWithSeries(GroupMission.GroupMissionSeries series) {
            super.updateWithSeries(series);

	    // avatar is inherited and receives the thumbnail keyed by series.series.
	    core.mediaStore.fetchGroupMissionSeriesThumbnailImage(series.series, avatar);
	    name.setText(series.title);
	    desc.setText(series.description);
        }
    }

    /**
     * Called by the shared activity to build each mission row around the given frame.
     */
    public MissionViewController createMissionViewController(ViewGroup frame) {
	return new MissionViewController(frame);
    }

    public MissionSeriesViewController createSeriesViewController(ViewGroup frame) {
	return new MissionSeriesViewController(frame);
    }
}
