/*
 * Extends the group mission history details screen. updateWithMemberStats first runs the shared
 * update, then fills in plunder, title, a victory or defeat banner, a completion time or reason
 * with a matching clock icon, and the mission background image. showItem returns true for every
 * item, so the base code shows each item it asks about.
 */
package ata.squid.pimd.guild;

import android.view.View;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.util.Utility;
import ata.squid.common.guild.GuildHistoryGroupMissionDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.widget.StatImageView;

public class GuildHistoryGroupMissionDetailsActivity extends GuildHistoryGroupMissionDetailsCommonActivity implements ActivityNavigator {
  public void onRoomButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showRoom(this);
  }
  
  public void onPetsButtonClicked(View v) {
    hamburgerMenuButtonClickEffect(v);
    showOwnPets(this);
  }

  @Override
  public boolean showItem(Item item) {
    return true;
  }

  @Injector.InjectView(R.id.gm_mission_name)
  private TextView missionName;
  @Injector.InjectView(R.id.gm_completion)
  public StatImageView completion;
  @Injector.InjectView(R.id.gm_plunder)
  public StatImageView plunder;

  @Override
  public void updateWithMemberStats() {
    // The shared update runs even when no instance is loaded; only the fields below depend on
    // instance, so the method returns before touching them.
    super.updateWithMemberStats();

    if(this.instance == null) return;

    plunder.setText(TunaUtility.formatDecimal(this.instance.plunder));
    missionName.setText(this.instance.groupMissionTitle);

    // The elapsed time is cast to int before it is passed to formatHHMMSS, and it is shown only
    // for completed missions.
    int timeTaken = (int) (this.instance.endDate - this.instance.startDate);
    CharSequence completionText;

    // As on the history list, forfeit takes precedence over completed. Any other mission counts as
    // a time-up defeat.
    if(this.instance.forfeit) {
      this.resultVictory.setImageResource(ata.squid.common.R.drawable.quest_result_defeat);
      completionText = ActivityUtils.tr(R.string.group_mission_completion_forfeited);
      this.completion.setIcon(R.drawable.clock_off_image_view);
    } else if(this.instance.completed) {
      this.resultVictory.setImageResource(ata.squid.common.R.drawable.quest_result_victory);
      completionText = Utility.formatHHMMSS(timeTaken);
      this.completion.setIcon(R.drawable.clock_on_image_view);
    } else {
      this.resultVictory.setImageResource(ata.squid.common.R.drawable.quest_result_defeat);
      completionText = ActivityUtils.tr(R.string.group_mission_completion_time_up);
      this.completion.setIcon(R.drawable.clock_off_image_view);
    }

    this.completion.setText(completionText);

    core.mediaStore.fetchGroupMissionBackgroundImage(this.instance.groupMissionId, this.avatar);
  }
}
