/*
 * Shows the details of one group mission instance, found through the "instance_id" extra. On login
 * it inflates the layout and looks the instance up, and if it is missing it asks for the instances
 * to be reloaded and closes. Otherwise it fills the header, health bar and phase panel from the
 * cached target, if there is one. A ticking timer then writes the remaining time or FINISHED each
 * tick until onStop clears it.
 */
package ata.squid.pimd.groupmission;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.pimd.R;

public class GroupMissionStatusDetailsActivity extends BaseActivity implements ObservableTickableTimer.TickableTimerObserver {

    @Injector.InjectView(R.id.gm_mission_name) private TextView missionName;
    @Injector.InjectView(R.id.gm_mission_desc) private TextView missionDesc;
    @Injector.InjectView(R.id.gm_info_header_background_image) private ImageView infoHeaderBackground;
    @Injector.InjectView(R.id.gm_target_health_bar) private ProgressBar healthBar;
    @Injector.InjectView(R.id.timer_label) private TextView timerLabel;
    private ObservableTickableTimer timer = new ObservableTickableTimer();

    GroupMissionStatusCommonActivity.PhasePanelViewController phaseController;

    private GroupMissionInstance instance;
    private GroupMissionTarget target;
    private int instanceId;

	public void renderContentView() {
	}

	@Override
	public void onLogin() {
		setContentView(R.layout.group_mission_status_detail);
		// Built after setContentView so its views can be found in the inflated content.
		phaseController = new PhasePanelViewController(mContentView);


		instanceId = getIntent().getExtras().getInt("instance_id");

		instance = core.accountStore.getUserGroupMissionInstanceByInstanceId(instanceId);

		if (instance == null) {
		    this.core.groupMissionManager.reloadGroupMissionInstances();
		    finish();
		    return;
		}

        this.core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, infoHeaderBackground);
		missionName.setText(instance.groupMissionTitle);
		missionDesc.setText(instance.description);

		target = core.accountStore.getGroupMissionTargetByInstanceId(instanceId);
        // With no cached target the bars stay unset, and onTick goes by the end date alone.
        if (target != null) {
            healthBar.setMax(target.meters.health.max);
            healthBar.setProgress(target.meters.health.max - target.meters.health.current);
            phaseController.updateWithTarget(target);
        }

		// Clears any earlier run before registering this activity and starting, so a repeated
		// login restarts the timer.
		if (timer != null) {
			timer.clear();
		}
		timer.addObserver(this);
		timer.start(true);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    if (timer != null) {
	        timer.clear();
	    }
	}

	/**
	 * Same phase logic as the live screen, but its meter rows use the large meter layout.
	 */
	public final class PhasePanelViewController extends GroupMissionStatusActivity.PhasePanelViewController {
        private PhasePanelViewController(View v) {
        	super(v);
        }

        @Override
        public GroupMissionStatusActivity.MeterViewController createMeterController(ViewGroup parent, int type) {
            return new GroupMissionStatusActivity.MeterViewController(R.layout.group_mission_statsmeter_large, parent);
        }
    }

	@Override
	public void onTick() {
	    //displays the remaining time till the end of group mission, comes from instance endDate/now
	    if (instance == null) {
	        this.timerLabel.setText("FINISHED");
            return;
        }

        // Remaining time is the instance end date minus the server's current time, so the device
        // clock plays no part.
        long timeRemained = instance.endDate - core.getCurrentServerTime();
        // A target that is no longer active shows FINISHED even if time remains.
        if ((target != null && !target.active) || timeRemained <= 0) {
            timerLabel.setText("FINISHED");
        } else {
            timerLabel.setText(Utility.formatHHMMSS(timeRemained));
        }
	}
}
