/*
 * Runs the head-to-head judging screen: it fetches a match of two dorm entries, renders both, and
 * lets the user tap one as the winner before spending a vote token. currentMatch, winningMatch and
 * losingMatch hold the state of the pair on screen. resetViews clears the pick and disables the
 * vote button each time a match is shown. A successful vote or a skip loads a new match from the
 * server through showMatch.
 */
package ata.squid.pimd.competition;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.dorm_battle.DormBattleEntryMatch;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.VoteTokenDialog;

import java.util.Map;

import org.json.JSONObject;

public class DormBattleVoteActivity extends BaseActivity implements DialogInterface.OnDismissListener {
  public static final String COMPETITION_INSTANCE_ID_KEY = "competition_instance_id";
  private CompetitionInstance competitionInstance;

  private int competitionInstanceId;

  @Injector.InjectView(R.id.voting_theme_text)
  TextView themeText;

  @Injector.InjectView(R.id.voting_first_dorm_layout)
  RelativeLayout firstDorm;

  @Injector.InjectView(R.id.voting_second_dorm_layout)
  RelativeLayout secondDorm;

  @Injector.InjectView(R.id.voting_button)
  TextView voteButton;

  @Injector.InjectView(R.id.voting_token_button)
  RelativeLayout voteTokenButton;

  @Injector.InjectView(R.id.voting_amount)
  TextView voteAmount;

  @Injector.InjectView(R.id.skip_match_button)
  TextView skipButton;

  private int voteTokenId;
  private DormBattleEntryMatch currentMatch;
  /**
   * Set together with losingMatch by the dorm tap handlers and cleared together by resetViews.
   */
  private DormBattleEntry winningMatch;
  private DormBattleEntry losingMatch;

  /**
   * The match comes back asynchronously and is rendered in the progress callback.
   */
  private void generateAndShowMatch() {
    core.dormBattleManager.getMatch(competitionInstance.instanceId, new ProgressCallback<DormBattleEntryMatch>(
        ActivityUtils.tr(R.string._loading)) {
      @Override
      public void onResult(DormBattleEntryMatch match) throws RemoteClient.FriendlyException {
        showMatch(match);
      }
    });
  }

  private void initializeListeners() {
    firstDorm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps are ignored until a match has loaded. Background resource 0 clears the other dorm's
        // highlight, and the tapped entry becomes the winner and the other the loser.
        if (currentMatch != null) {
          firstDorm.setBackgroundResource(R.drawable.white_rectangle);
          secondDorm.setBackgroundResource(0);
          winningMatch = currentMatch.firstDormBattleEntry;
          losingMatch = currentMatch.secondDormBattleEntry;

          voteButton.setEnabled(true);
        }
      }
    });

    secondDorm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (currentMatch != null) {
          firstDorm.setBackgroundResource(0);
          secondDorm.setBackgroundResource(R.drawable.white_rectangle);
          winningMatch = currentMatch.secondDormBattleEntry;
          losingMatch = currentMatch.firstDormBattleEntry;

          voteButton.setEnabled(true);
        }
      }
    });

    voteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Guards against a click before either dorm has been picked.
        if (winningMatch != null && losingMatch != null) {
          sendVote();
        }
      }
    });

    voteTokenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMoreTokenDialog();
      }
    });

    skipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        skipMatch();
      }
    });
  }

  /**
   * Clearing the pick and disabling the button means a choice made on the previous pair can never
   * be sent with the new one.
   */
  private void resetViews(DormBattleEntryMatch match) {
    this.currentMatch = match;
    this.winningMatch = null;
    this.losingMatch = null;
    firstDorm.setBackgroundResource(0);
    secondDorm.setBackgroundResource(0);
    voteButton.setEnabled(false);
  }

  private void sendVote() {
    // With no vote tokens left the purchase dialog opens instead of a request.
    if (CompetitionUtils.getTokenAmount(voteTokenId) > 0) {
      // Disabled before the request so a second tap can't send the same vote twice.
      voteButton.setEnabled(false);

      core.dormBattleManager.voteOnMatch(competitionInstance.instanceId, winningMatch.userId, losingMatch.userId,
          new BaseActivity.ProgressCallback<JSONObject>(ActivityUtils.tr(R.string._loading)) {
        @Override
        public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
          // The next match's showMatch disables the button again until the user picks a dorm.
          generateAndShowMatch();
          CompetitionUtils.updateTokenAmount(voteTokenId, voteAmount);
        }
      });
    } else {
      showMoreTokenDialog();
    }
  }

  /**
   * Each dorm is rendered by its own fragment in its own container, committed as a separate
   * transaction; state loss is allowed because this runs from network callbacks.
   */
  private void showMatch(DormBattleEntryMatch match) {
    resetViews(match);
    Map<Integer, Integer> firstConfigMap = core.roomManager.convertFromLocationToConfigMapping(match.firstDormBattleEntry.equipmentLocation,
        1);
    FragmentTransaction firstTransaction = getSupportFragmentManager().beginTransaction();
    firstTransaction.replace(R.id.voting_first_dorm, DormBattleFragment.newInstance(firstConfigMap, false, true), null);
    firstTransaction.commitAllowingStateLoss();

    Map<Integer, Integer> secondConfigMap = core.roomManager.convertFromLocationToConfigMapping(match.secondDormBattleEntry.equipmentLocation,
        1);
    FragmentTransaction secondTransaction = getSupportFragmentManager().beginTransaction();
    secondTransaction.replace(R.id.voting_second_dorm, DormBattleFragment.newInstance(secondConfigMap, false, true), null);
    secondTransaction.commitAllowingStateLoss();
  }

  private void showMoreTokenDialog() {
    // Same token dialog as the support screen, with the judge title and the vote token id.
    VoteTokenDialog dialog = VoteTokenDialog.newInstance(voteTokenId, ata.squid.common.R.drawable.popup_title_more_judge);
    dialog.show(getSupportFragmentManager(), VoteTokenDialog.class.getName());
  }

  private void skipMatch() {
    // The server returns the replacement match, which is rendered just like a freshly generated
    // one.
    core.dormBattleManager.skipMatch(competitionInstance.instanceId, new ProgressCallback<DormBattleEntryMatch>(
        ActivityUtils.tr(R.string._loading)) {
      @Override
      public void onResult(DormBattleEntryMatch match) throws RemoteClient.FriendlyException {
        showMatch(match);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    competitionInstanceId = getIntent().getIntExtra(COMPETITION_INSTANCE_ID_KEY, 0);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt(COMPETITION_INSTANCE_ID_KEY, competitionInstanceId);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedState) {
    // A restored id overwrites the one read from the intent in onCreate.
    competitionInstanceId = savedState.getInt(COMPETITION_INSTANCE_ID_KEY);
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    // The instance and token id are read first, because the theme text, match requests and token
    // label all depend on them.
    competitionInstance = core.competitionStore.competitionInstances.get(competitionInstanceId);
    voteTokenId = core.dormBattleManager.voteTokenId;

    setContentViewWithActionBarShell(R.layout.competition_voting);
    setTitle(ActivityUtils.tr(R.string.competition_dorm_battle_vote_title));

    CompetitionRandomizedProperty randomizedProperty = core.competitionManager.getRandomizedPropertyForInstance(competitionInstance);
    themeText.setText(CompetitionUtils.formatRandomizedTheme(randomizedProperty));

    // If a match is already held when login runs again, it is redrawn into the new layout instead
    // of requesting another.
    if (currentMatch == null) {
      generateAndShowMatch();
    } else {
      showMatch(currentMatch);
    }

    // Listeners are attached after the layout is set, since they go on injected views.
    initializeListeners();

    CompetitionUtils.updateTokenAmount(voteTokenId, voteAmount);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Refreshes the count after the token dialog closes, in case tokens were gained there.
    CompetitionUtils.updateTokenAmount(voteTokenId, voteAmount);
  }
}
