/*
 * Fills the mission result screen after login. It reads a MissionResult from the intent extras and
 * shows a victory or defeat image, pulsing the winnings text only on a win. It also shows the
 * strength and intelligence lost, and wires the nurse button to open the points store.
 */
package ata.squid.pimd.mission;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.mission.MissionResultCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.core.TunaUtility;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.pimd.R;

public class MissionResultActivity extends MissionResultCommonActivity {
  @Injector.InjectView(R.id.mission_result_strength) private TextView strength;
  @Injector.InjectView(R.id.mission_result_intelligence) private TextView intelligence;
  @Injector.InjectView(R.id.mission_visit_nurse) private Button visitNurse;

  @Override
  protected void onLogin() throws RemoteClient.FriendlyException {
    // The base class runs its login steps first, and this method only adds the app-specific fields
    // on top.
    super.onLogin();

    Bundle extras = getIntent().getExtras();
    // The launching intent must carry the result under the key "mission_result"; getExtras returns
    // null when the intent has no extras at all.
    MissionResult missionResult = (MissionResult) extras.getParcelable("mission_result");

    if (missionResult.won) {
      missionStatus.setImageResource(R.drawable.quest_result_victory);
      Animation pulse = AnimationUtils.loadAnimation(this, R.anim.blink_text);
      // setAnimation only attaches the pulse, which plays when the view is next drawn.
      missionWinnings.setAnimation(pulse);
    } else {
      missionStatus.setImageResource(R.drawable.quest_result_defeat);
    }

    strength.setText(TunaUtility.formatDecimal(missionResult.unitAttackLost));
    intelligence.setText(TunaUtility.formatDecimal(missionResult.unitSpyAttackLost));

    visitNurse.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // appIntent builds the intent for the common points store activity.
        startActivity(ActivityUtils.appIntent(PointsStoreCommonActivity.class));
      }
    });
  }
}
