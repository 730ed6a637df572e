/*
 * Shows the outcome of a mission passed in as the "mission_result" parcelable: winnings, mastery
 * percentage and bar, and story text. After a win, the mastery bar is animated from the previous
 * value up to the new one. A centred toast lists any bonuses, and a second toast shows any
 * mission-unlock message. Closing the screen, by button or back key, uses a slide-down transition.
 */
package ata.squid.common.mission;

import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.core.clients.RemoteClient;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.models.player.PlayerItem;

import java.util.ArrayList;
import java.util.List;

public class MissionResultCommonActivity extends BaseActivity {

	@Injector.InjectView(R.id.mission_winnings)
	protected TextView missionWinnings;

	@Injector.InjectView(R.id.mission_mastery)
	protected TextView missionMastery;

	@Injector.InjectView(R.id.mission_masterybar)
	protected ProgressBar missionMasteryBar;

	@Injector.InjectView(R.id.mission_status)
	protected ImageView missionStatus;

	@Injector.InjectView(R.id.mission_story)
	protected TextView missionStory;

	@Injector.InjectView(R.id.mission_close)
	protected View closeButton;

	@Override
	protected void onLogin() throws RemoteClient.FriendlyException {
		setContentView(R.layout.mission_result);
		MissionResult result = getIntent().getExtras().getParcelable("mission_result");

		missionWinnings.setText(TunaUtility.formatDecimal(result.winnings));
		missionMastery.setText(Integer.toString(result.mastery) + "%");
		// Mastery is a percentage, so the bar runs from 0 to 100.
		missionMasteryBar.setMax(100);

		// Only a won mission animates; after a loss the bar shows the final value at once.
		if(result.won) {
			missionMasteryBar.setProgress(result.previousMastery);
			// The bar starts at the previous mastery and rises one unit about every 50 ms, e.g.
			// from 40 to 43 in three steps, roughly 150 ms.
			new ProgressAnimation(missionMasteryBar, result.mastery).execute();
		} else {
			missionMasteryBar.setProgress(result.mastery);
		}

		missionStory.setText(result.story);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The winnings bonus is listed only when it is positive, and each bonus item is shown as
		// "<count>x <name>", with the name looked up by item id.
		List<String> bonuses = new ArrayList<String>();
		if(result.masteryWinningsBonus > 0) bonuses.add(ActivityUtils.tr(R.string.mission_result_bonus_winnings, TunaUtility.formatDecimal(result.masteryWinningsBonus)).toString());
		if(result.masteryItemsBonus != null) {
			for(PlayerItem bonusItem : result.masteryItemsBonus) {
				bonuses.add(String.format("%sx %s", bonusItem.getCount(), core.techTree.getItem(bonusItem.id).name));
			}
		}
		int bonusCount = bonuses.size();

		if(bonusCount > 0) {
			StringBuilder bonus = new StringBuilder("You earned an extra ");
			// The list is joined with commas, adding "and " only before the last of three or more:
			// [A, B] gives "You earned an extra A, B!" and [A, B, C] gives "You earned an extra A,
			// B, and C!".
			for(int i = 0; i < bonusCount; ++i) {
				if(i > 0) bonus.append(", ");
				if(bonusCount > 2 && i == bonusCount - 1)
					bonus.append("and ");
				bonus.append(bonuses.get(i));
			}
			bonus.append("!");

			Toast toast = Toast.makeText(this, bonus.toString(), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// The unlock message gets its own toast, shown after the bonus toast.
		if(result.missionUnlockMessage != null) {
			Toast toast = Toast.makeText(this, result.missionUnlockMessage, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		// The transition is set right after finish so that closing slides downward.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	/**
	 * Raises a bar one unit at a time until it reaches the target: the background loop only paces
	 * the steps, and each step runs on the UI thread through onProgressUpdate. If the bar already
	 * stands at or above the target, no step is taken.
	 */
	public class ProgressAnimation extends AsyncTask<Void, Void, Void> {
		ProgressBar progressBar;
		int progress;
		public ProgressAnimation(ProgressBar progressBar, int progress) {
			this.progressBar = progressBar;
			this.progress = progress;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The loop ends only once the UI-thread increments have brought the bar up to the
			// target.
			while(progressBar.getProgress() < progress) {
				publishProgress();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			if(progressBar != null)
				progressBar.incrementProgressBy(1);
		}

	}
}
