/*
 * Shows a finished mission in a frameless dialog: winnings, a mastery percentage with a bar, the
 * story text, and toasts for any bonuses or unlock message. The fragment is the first entry in its
 * own listener list. onStart reads the parcelled result from the arguments and passes it to each
 * listener in order, so the fragment fills its views before any added listener runs. onViewCreated
 * binds the views, and it runs before onStart, so the fields are set by the time onMissionResult
 * runs. A tap anywhere on the dialog first tells every listener it is dismissed, then closes it.
 * On a win the bar climbs from the old to the new mastery, driven by ProgressAnimation.
 */
package ata.squid.common.mission;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.squid.common.BaseDialogFragment;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class MissionResultCommonFragment extends BaseDialogFragment implements MissionResultListener {
  public static final String ARG_MISSION_RESULT = "mission_result";

  protected ImageView missionStatus;
  protected TextView missionWinnings;
  protected TextView missionMastery;
  protected ProgressBar missionMasteryBar;
  protected TextView missionStory;

  /**
   * Seeded with this fragment so its own display update always runs first; added listeners follow
   * in insertion order, and a listener added twice is called twice.
   */
  protected List<MissionResultListener> listeners = Lists.<MissionResultListener>newArrayList(this);

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  /**
   * A listener added after onStart misses that dispatch of the result, though it still gets
   * dismissal callbacks.
   */
  public void addListener(MissionResultListener listener) {
    listeners.add(listener);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.ItemDialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mission_result, container, false);
  }

  @Override
  public void onMissionResult(MissionResult result) {
    missionWinnings.setText(TunaUtility.formatDecimal(result.winnings));
    // Mastery is shown as a whole percent, e.g. 45 becomes "45%".
    missionMastery.setText(Integer.toString(result.mastery)+"%");

    // Mastery is treated as a 0 to 100 scale.
    missionMasteryBar.setMax(100);
    // On a win the bar starts at the previous mastery and animates up; on a loss it jumps straight
    // to the current value.
    if (result.won) {
      missionMasteryBar.setProgress(result.previousMastery);
      new MissionResultCommonFragment.ProgressAnimation(missionMasteryBar, result.previousMastery, result.mastery).execute();
    } else {
      missionMasteryBar.setProgress(result.mastery);
    }

    missionStory.setText(result.story);

    // Display a nice message informing user about any bonuses if we got results
    ArrayList<String> messages = new ArrayList<String>();
    if (result.masteryWinningsBonus > 0) {
      messages.add(ActivityUtils.tr(R.string.mission_result_bonus_winnings, TunaUtility.formatDecimal(result.masteryWinningsBonus)).toString());
    }
    if (result.masteryItemsBonus != null) {
      for (PlayerItem playerItem : result.masteryItemsBonus) {
        // Each bonus item is shown as its count and tech-tree name, e.g. a count of 2 gives "2x "
        // followed by the item name.
        messages.add(String.valueOf(playerItem.getCount()) + "x " + core.techTree.getItem(playerItem.id).name);
      }
    }
    int size = messages.size();
    // Joins the messages into one sentence: one gives "You earned an extra A!", two give "A, B",
    // and three give "A, B, and C", because "and " is added only when there are more than two.
    if (size > 0) {
      StringBuilder sb = new StringBuilder("You earned an extra ");
      for (int i = 0; i < size; i++) {
        if (i > 0) { sb.append(", "); }
        if (size > 2 && i == size - 1) { sb.append("and "); }
        sb.append(messages.get(i));
      }
      sb.append("!");
      Toast toast = ActivityUtils.makeToast(getActivity(), sb.toString(), Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }

    // The unlock message gets its own toast, independent of the bonus toast.
    if (result.missionUnlockMessage != null) {
      Toast toast = ActivityUtils.makeToast(getActivity(), result.missionUnlockMessage, Toast.LENGTH_LONG);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Runs on every start, so the result is sent to all listeners again whenever the fragment
    // restarts.
    MissionResult result = (MissionResult) getArguments().getParcelable(ARG_MISSION_RESULT);
    for (MissionResultListener listener : listeners) {
      listener.onMissionResult(result);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    missionStatus = (ImageView) view.findViewById(R.id.mission_status);
    missionWinnings = (TextView) view.findViewById(R.id.mission_winnings);
    missionMastery = (TextView) view.findViewById(R.id.mission_mastery);
    missionMasteryBar = (ProgressBar) view.findViewById(R.id.mission_masterybar);
    missionStory = (TextView) view.findViewById(R.id.mission_story);

    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Listeners hear of the dismissal before the dialog itself is dismissed.
        for (MissionResultListener listener : listeners) {
          listener.onMissionDismiss();
        }
        dismiss();
      }
    });
  }

  @Override
  public void onMissionDismiss() { }

  public class ProgressAnimation extends AsyncTask<Void, Void, Void> {

    ProgressBar progressBar;
    int progress;
    int progressSpeed;

    /**
     * Speed is the integer gap divided by 15, at least 1. Example: 20 to 80 gives 60 / 15 = 4 per
     * step, about 15 steps; 20 to 30 gives 10 / 15 = 0, raised to 1.
     */
    public ProgressAnimation(ProgressBar pb, int prevMastery, int mastery) {
      progressBar = pb;
      progress = mastery;
      int diff = progress - prevMastery;
      if (diff == 0) {
        progressSpeed = 1;
      }
      else {
        progressSpeed = Math.max(diff / 15, 1);
      }
    }

    public Void doInBackground(Void... params) {
      // Polls the bar from the background thread and queues one UI-thread step per pass, 10 ms
      // apart; several steps can be queued before the bar catches up, which is why
      // onProgressUpdate clamps.
      while (progressBar.getProgress() < progress) {
        publishProgress();
        try {
          Thread.sleep(10);
        }
        catch (InterruptedException e) {
          // An interrupt is only logged; the loop keeps going until the bar reaches the target.
          e.printStackTrace();
        }
      }
      return null;
    }

    public void onProgressUpdate(Void... params) {
      if (progressBar != null) {
        // Never step past the target progress
        int current = progressBar.getProgress();
        int inc = Math.min(progressSpeed, progress - current);
        progressBar.incrementProgressBy(inc);
      }
    }
  }
}
