/*
 * Shows the live status screen for one group mission instance. At login it reads the instance id
 * from the intent and looks up the instance and its target in core.accountStore. Instance updates,
 * target updates, the loading callback and timer ticks all go to the inner
 * GroupMissionStateMachine, which compares server time with the start and end dates and checks the
 * target's active flag and meters to pick a screen mode. Subclasses supply the three panel
 * controllers and useGracefulNoEffect. Attacks and repeats go through GroupMissionFightDelegate,
 * and its results come back through the two launchers registered in onCreate.
 */
package ata.squid.common.groupmission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.HelpCommonActivity;
import ata.squid.common.R;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.managers.UserInstancePoll;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionTarget;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the timer observer so that ticks from targetTimer arrive in onTick, which drives both
 * the countdown label and the timeout check.
 */
public abstract class GroupMissionStatusCommonActivity extends BaseIABActivity implements ObservableTickableTimer.TickableTimerObserver {

  /**
   * The delegate is built with this activity, and onCreate routes both launcher callbacks back to
   * it.
   */
  protected final GroupMissionFightDelegate fightDelegate = new GroupMissionFightDelegate(this);

  /**
   * Refreshed from core.accountStore every time the state machine evaluates, so it is null until
   * the store has a target for instanceId.
   */
  protected GroupMissionTarget target;
  protected GroupMissionInstance instance;
  protected int instanceId;
  /**
   * Created lazily in groupMissionTargetBecomeReady, paused in onPause and set to null in onStop,
   * so the next ready pass builds a fresh poll.
   */
  protected UserInstancePoll userInstancePoll;
  
  /**
   * Both launchers are registered in onCreate, because AndroidX only allows registration before
   * the activity reaches the started state.
   */
  public ActivityResultLauncher<Intent> actionResultLauncher;
  public ActivityResultLauncher<Intent> itemResultLauncher;
  
  @Injector.InjectView(R.id.gm_target_progress_panel)
  public View targetProgressPanel;

  @Injector.InjectView(R.id.gm_target_time_remained)
  public View targetTimeRemainedPanel;

  @Injector.InjectView(R.id.gm_target_health_panel)
  public View targetHealthPanel;

  @Injector.InjectView(R.id.gm_target_phase_panel)
  public View targetPhasePanel;

  @Injector.InjectView(R.id.gm_target_attack)
  public View attackButton;
  
  @Injector.InjectView(R.id.gm_target_repeat)
  public View repeatButton;
  
  /**
   * These controllers stay null until renderContentView runs, and onLogin calls it before anything
   * reads them.
   */
  protected TimerViewController timeRemainedController = null;
  private HealthPanelViewController healthBarController = null;
  private PhasePanelViewController phasePanelController = null;

  /**
   * Remembers that the victory handling has already run, so the dialog appears once per change
   * from active to defeated.
   */
  private boolean wasDead = false;

  @Injector.InjectView(R.id.gm_target_background)
  public ImageView targetBackground;

  protected ObservableTickableTimer targetTimer = new ObservableTickableTimer();
  /**
   * The moment the countdown runs toward. updateTimerLabel sets it to startDate or endDate, and
   * onTick subtracts the server time from it.
   */
  private long targetDate = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    actionResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        fightDelegate.onActionActivityResult(result);
      }
    });

    itemResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
      @Override
      public void onActivityResult(ActivityResult result) {
        fightDelegate.onItemsActivityResult(result);
      }
    });
  }

  /**
   * Builds the subclass controllers from the injected panels, then resets the screen to the
   * disabled, not-ready look.
   */
  public void renderContentView() {
    setContentViewWithChatShell(R.layout.group_mission_status);

    timeRemainedController = createTimerPanelController(targetTimeRemainedPanel);
    healthBarController = createHealthPanelController(targetHealthPanel);
    phasePanelController = createPhasePanelController(targetPhasePanel);

    groupMissionTargetNotReady();
  }

  public void groupMissionTargetNotReady() {
    attackButton.setEnabled(false);
    targetTimeRemainedPanel.setVisibility(View.INVISIBLE);
    targetProgressPanel.setVisibility(View.INVISIBLE);

    setTitle(R.string.group_mission_title);
  }

  /**
   * Asks the manager to reload the instance list and refetch the target without a callback, then
   * closes the screen.
   */
  public void groupMissionInstanceLoadingFailed() {
    core.groupMissionManager.reloadGroupMissionInstances();
    core.groupMissionManager.instanceGetTarget(instanceId, false, null);
    finish();
  }

  /**
   * Chooses the countdown goal from the server time. For example, with time 1000 and start 1500,
   * the label shows "starts in" and 500. With time 2000, start 1500 and end 3000, it shows "time
   * left" and 1000. After endDate, neither branch runs and targetDate keeps its old value.
   */
  public void updateTimerLabel() {
    long currentTime = core.getCurrentServerTime();
    long startDate = instance.startDate;
    long endDate = instance.endDate;

    // Mission has not yet started
    if(currentTime <= startDate) {

      targetDate = startDate;
      timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_starts_in));
      timeRemainedController.updateTimer(targetDate - currentTime);
    }
    else if(currentTime <= endDate){

      targetDate = endDate;
      timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_time_left));
      timeRemainedController.updateTimer(targetDate - currentTime);
    }
  }

  /**
   * clear runs before this activity is added as an observer, because this method runs on every
   * entry into the ready or not-started path.
   */
  public void startTargetTimer() {
    targetTimer.clear();
    targetTimer.addObserver(this);
    targetTimer.start(true);
  }

  /**
   * Does nothing until both the instance and the target have loaded, and passes the target's
   * actions to the delegate.
   */
  public void onAttack(View view) {
    if (instance != null && target != null) {
      fightDelegate.fightInstance(instanceId, target.actions, useGracefulNoEffect());
    }
  }

  public abstract boolean useGracefulNoEffect();

  /**
   * The button is disabled before delegating, so a second tap is ignored until
   * updateWithFightResult enables it again from result.actionPerformed.
   */
  public void onRepeat(View view) {
    if (!repeatButton.isEnabled()) {
      return;
    }
    
    repeatButton.setEnabled(false);
    fightDelegate.repeatAction(instanceId, useGracefulNoEffect());
  }

  /**
   * Only defers to the superclass, since the fight results arrive through the two registered
   * launchers instead.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Pushes the current target through the observer right away, so the panels fill without waiting
   * for a change. When called from inside a state transition, the nested updateStateWithInstance
   * finds the state already recorded and returns.
   */
  public void startObservingTarget() {
    observe(target, groupMissionTargetChanged);
    groupMissionTargetChanged.onUpdate(target, null);
  }

  public void onStore(View v) {
    startActivityLogged(this, ActivityUtils.appIntent(PointsStoreCommonActivity.class));
  }

  public void onBattleLog(View v) {
    Intent intent = ActivityUtils.appIntent(GroupMissionBattleLogsCommonActivity.class);
    intent.putExtra("instance_id", instanceId);
    startActivityLogged(this, intent);
  }

  public void onHelp(View view) {
    startActivityLogged(this, HelpCommonActivity.viewHelp(this, HelpCommonActivity.HELP_TOPIC.EPIC_BATTLES));
  }

  /**
   * The content view is rendered before the instance lookup, so the views exist on every path.
   * updateStateOnLogin then resets the state to start, so the next evaluation runs the current
   * state's screen actions again.
   */
  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    instanceId = getIntent().getExtras().getInt("instance_id");
    renderContentView();

    instance = core.accountStore.getUserGroupMissionInstanceByInstanceId(instanceId);
    if (instance == null) {
      groupMissionInstanceLoadingFailed();
      return;
    }
    observe(instance, onInstanceUpdate);
    onInstanceUpdate.onUpdate(instance, null);
    stateMachine.updateStateOnLogin();
    // Repeat stays disabled until a fight result reports that an action was performed.
    repeatButton.setEnabled(false);
  }

  /**
   * Keeps the newest instance and re-evaluates the state, which may finish the screen or switch
   * its mode.
   */
  ObserverActivity.Observes<GroupMissionInstance> onInstanceUpdate = new BaseActivity.BaseObserves<GroupMissionInstance>() {
    @Override
    public void onUpdate(GroupMissionInstance updateInstance, @Nullable java.lang.Object extraData) {
      instance = updateInstance;
      stateMachine.updateStateWithInstance();
    }
  };

  /**
   * Dismisses the loading dialog and pauses polling while the screen is not in the foreground.
   */
  @Override
  public void onPause() {
    if (stateMachine != null && stateMachine.dialog != null) {
      stateMachine.dialog.dismiss();
      stateMachine.dialog = null;
    }
    
    if (userInstancePoll != null) {
      userInstancePoll.pause();
    }
    
    super.onPause();
  }

  /**
   * The poll reference is dropped only when an instance is loaded. Clearing the timer stops ticks
   * while the screen is stopped.
   */
  @Override
  public void onStop() {
    if (instance != null) {
      if (userInstancePoll != null) {
        userInstancePoll = null;
      }
    }
    super.onStop();
    targetTimer.clear();
  }

  public void groupMissionTargetExpired() {
    finish();
  }

  /**
   * Used for the not-started state. The countdown runs toward startDate, while attack and the
   * progress panel stay hidden.
   */
  public void groupMissionTargetNotAvailable() {

    // Update Timer Label
    updateTimerLabel();

    // Start the target timer
    startTargetTimer();

    // Disable attack
    attackButton.setEnabled(false);
    targetProgressPanel.setVisibility(View.INVISIBLE);

    // Show timer
    targetTimeRemainedPanel.setVisibility(View.VISIBLE);

    // Set Bkg Image
    core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, targetBackground);

    setTitle(instance.groupMissionTitle);
  }

  /**
   * Used for both the loaded and the completed state. The attack button follows target.active, so
   * a defeated target keeps it disabled.
   */
  public void groupMissionTargetBecomeReady() {
    // start observing
    startObservingTarget();

    // Update Timer Label
    updateTimerLabel();

    // Start the target timer
    startTargetTimer();

    // Enable attack while the target is alive
    attackButton.setEnabled(target.active);

    // Show timer
    targetTimeRemainedPanel.setVisibility(View.VISIBLE);

    // Start polling battle progress
    if (userInstancePoll == null) {
      userInstancePoll = core.groupMissionManager.makeUserInstancePoll(this.instanceId, 1, 1, core.groupMissionTargetPingRate);
    }

    // A ShutdownException clears the reference, so the next ready pass creates a new poll instead
    // of reusing the dead one.
    try {
      userInstancePoll.setInstanceId(instanceId);
      userInstancePoll.resume();
    } catch (PollingConnection.ShutdownException e) {
      userInstancePoll = null;
    }

    // Show Battle Progress
    if (targetProgressPanel.getVisibility() != View.VISIBLE) {
      targetProgressPanel.setVisibility(View.VISIBLE);
    }

    // Set Bkg Image
    core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, targetBackground);

    setTitle(instance.groupMissionTitle);
  }

  // Fetches the target and updates the state with it
  public void performInitialLoad() {
    if (isFinishing() || isDestroyed()) {
      return;
    }

    String loadingTitle = getString(R.string.group_mission_loading);
    // The progress callback shows the loading title while the fetch runs. A result goes to the
    // state machine, and a failure takes the reload-and-finish path.
    core.groupMissionManager.instanceGetTarget(instanceId, true, new BaseActivity.ProgressCallback<GroupMissionTarget>(loadingTitle, true) {

      @Override
      public void onFailure(RemoteClient.Failure e) {
        DebugLog.e(Injector.getTag(), getString(R.string.group_mission_polling_error));
        groupMissionInstanceLoadingFailed();
      }

      @Override
      public void onResult(GroupMissionTarget result) throws RemoteClient.FriendlyException {
        stateMachine.updateStateWithTargetUpdate(result);
      }
    });
  }

  /**
   * Fires whenever the observed target changes, and sends the new value through the same path as
   * the initial load.
   */
  ObserverActivity.Observes<GroupMissionTarget> groupMissionTargetChanged = new BaseActivity.BaseObserves<GroupMissionTarget>() {

    @Override
    public void onUpdate(GroupMissionTarget object, Object data) {
      stateMachine.updateStateWithTargetUpdate(object);
    }
  };

  // This method is called when the target is updated
  public void updateTarget(GroupMissionTarget target) {

    // Update gm info
    phasePanelController.updateWithTarget(target);
    healthBarController.updateWithTarget(target);

    // Update timer
    long currentTime = core.getCurrentServerTime();

    // target has been defeated, disable attack button
    if (!target.active && !wasDead) {
      wasDead = true;

      // The global-mission message is chosen only when the account's global instance has this
      // screen's instance id. Otherwise the group message is shown.
      if (core.accountStore.userGroupMissionInstances != null 
          && core.accountStore.userGroupMissionInstances.globalInstance != null
          && core.accountStore.userGroupMissionInstances.globalInstance.id == instanceId) {
        ActivityUtils.showAlertDialog(this, getString(R.string.global_mission_victory));
      } else {
        ActivityUtils.showAlertDialog(this, getString(R.string.group_mission_victory));
      }

      // Shows how long the kill took. For example, with start 1000 and now 4600, the label shows
      // 3600 under the victory title.
      long timeToDie = currentTime - instance.startDate;
      timeRemainedController.updateTimerTitleLabel(getString(R.string.group_mission_timer_victory));
      timeRemainedController.updateTimer(timeToDie);

      // Clearing the timer stops onTick from overwriting the victory time. onTick also returns
      // early for an inactive target.
      targetTimer.clear();
      attackButton.setEnabled(false);
    } else if (target.active) {
      wasDead = false;
    }
  }

  // Update attack button states with fight result
  public void updateWithFightResult(GroupMissionFightResult result) {
    if (result != null) {
      repeatButton.setEnabled(result.actionPerformed);
      core.accountStore.updateGroupMissionTarget(instanceId, result.instanceTargetPacket);
      core.accountStore.updateGroupMissionInstance(result.groupMissionInstance);
    } else {
      // we reload group mission data
      core.groupMissionManager.reloadGroupMissionInstances();
      core.groupMissionManager.instanceGetTarget(instanceId, false, null);
    }
  }

  /**
   * Skips the tick while no instance is loaded, and after defeat. Once the remaining time goes
   * negative, the label clamps at zero and the state machine re-evaluates. That is how the screen
   * moves from not-started to loading or loaded after startDate, and to expired after endDate.
   */
  @Override
  public void onTick() {

    if (instance == null) {
      return;
    }

    if (target != null && !target.active) {
      return;
    }

    // Update timer
    long currentTime = core.getCurrentServerTime();
    long midTime = targetDate - currentTime;

    timeRemainedController.updateTimer(midTime);
    if (midTime < 0) {
      // Timer has run out
      stateMachine.updateStateWithTimeout();
    }
  }

  /**
   * Logs the call first, then starts the activity only when an intent is given. A null intent is
   * ignored.
   */
  public static void startActivityLogged(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

  public abstract HealthPanelViewController createHealthPanelController(View view);

  public abstract PhasePanelViewController createPhasePanelController(View view);

  public abstract TimerViewController createTimerPanelController(View view);

  /**
   * Every screen change goes through this single machine, so only its currentState decides which
   * mode is shown.
   */
  private final GroupMissionStateMachine stateMachine = new GroupMissionStateMachine();

  public class GroupMissionStateMachine {
    private final int StateStart = 0;
    private final int StateLoadingGroupMission = 2;
    private final int StateGroupMissionLoaded = 3;
    private final int StateGroupMissionCompleted = 4;
    private final int StateGroupMissionInvalid = 5; // Instance does not exist
    private final int StateGroupMissionNotStarted = 6;
    private final int StateGroupMissionSpeculated = 7;
    private final int StateGroupMissionExpired = 8;

    /**
     * Actions fire only when an evaluation produces a state different from this one.
     */
    private int currentState = StateStart;
    /**
     * The loading dialog shown at login when no target exists yet. The first target update hides
     * it, and onPause dismisses it.
     */
    private SkinnedProgressDialog dialog;

    public GroupMissionStateMachine() {}

    /**
     * With no target yet, this shows the loading dialog and waits for a target update. Otherwise
     * it evaluates the state straight away.
     */
    public void updateStateOnLogin() {
      // Always assigned to start state. WILL start in load state.
      this.currentState = StateStart;

      if (target == null) {
        currentState = StateLoadingGroupMission;
        groupMissionTargetNotReady();

        if (dialog == null) {
          // Cancelling the loading dialog closes the screen.
          dialog = ActivityUtils.showProgressDialog(GroupMissionStatusCommonActivity.this, 
              ActivityUtils.tr(R.string.group_mission_loading_clan), true, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              finish();
            }
          });
        }
      } else {
        updateStateWithInstance();
      }
    }

    /**
     * The panels are updated only while loaded, or when completed with meters present, because the
     * health panel reads meters.health without a null check. Marking the state completed here
     * means the evaluation that follows sees no change for a newly defeated target, so the ready
     * path does not run again.
     */
    public void updateStateWithTargetUpdate(GroupMissionTarget target) {

      // If we are in the Group Mission Loaded or Completed state then
      // we update the group mission.
      if (currentState == StateGroupMissionLoaded
          || (currentState == StateGroupMissionCompleted && target.meters != null)) {
        updateTarget(target);

        if (!target.active) {
          currentState = StateGroupMissionCompleted;
        }
      }

      if (dialog != null) {
        ActivityUtils.hideProgressDialog(dialog);
        dialog = null;
      }

      updateStateWithInstance();
    }

    /**
     * Starts from invalid, so a missing instance closes the screen. The time checks come before
     * the target checks, so a mission past endDate counts as expired even if its target was
     * defeated. For example, with time 500 and start 1000 the state is not-started. Inside the
     * time window, a target with null meters stays in loading.
     */
    public void updateStateWithInstance() {
      int state = StateGroupMissionInvalid;

      // What state are we in?
      if (instance != null) {
        target = core.accountStore.getGroupMissionTargetByInstanceId(instanceId);

        // Get the current server time
        long serverTime = core.getCurrentServerTime();

        // What is the state of our instance?
        if (serverTime < instance.startDate) {
          state = StateGroupMissionNotStarted;
        } else if (serverTime > instance.endDate) {
          state = StateGroupMissionExpired;
        } else if (target != null && !target.active) {
          state = StateGroupMissionCompleted;
        } else if (target != null && target.meters != null) {
          state = StateGroupMissionLoaded;
        } else {
          state = StateLoadingGroupMission;
        }
      }

      // Returning when the state is unchanged keeps the screen actions from repeating on every
      // update and stops the nested calls from ready paths from recursing.
      if (currentState == state) {
        // Nothing interesting has happened
        return;
      }

      // yay lets record the state
      currentState = state;

      // Now we can do stuff
      if (state == StateGroupMissionInvalid) {
        finish();
        return;
      }

      if (state == StateGroupMissionExpired) {
        groupMissionTargetExpired();
        return;
      }

      // Completed shares the ready path so a defeated target still shows its progress panel and
      // starts observing, with the attack button left disabled.
      if (state == StateGroupMissionLoaded || state == StateGroupMissionCompleted) {
        groupMissionTargetBecomeReady();
        return;
      }

      if (state == StateGroupMissionNotStarted || state == StateGroupMissionSpeculated) {
        groupMissionTargetNotAvailable();
        return;
      }

      if (state == StateLoadingGroupMission) {
        performInitialLoad();
        return;
      }

      // Catch all
      groupMissionTargetNotReady();
    }

    /**
     * A timeout is treated as one more evaluation against the current server time.
     */
    public void updateStateWithTimeout() {
      updateStateWithInstance();
    }
  }

  /**
   * Subclasses provide the title label, and this base formats the remaining time.
   */
  public abstract class TimerViewController extends Injector.InjectorViewController {
    public TextView timerLabel;

    public TimerViewController(TextView timerLabel, View view, Class<? extends TimerViewController> theClass) {
      super(view, theClass);

      this.timerLabel = timerLabel;
    }

    public abstract void updateTimerTitleLabel(String newLabelText);

    /**
     * Negative times show as zero. For example, -5 is displayed through formatDHHMMSS(0).
     */
    public void updateTimer(long midTime) {

      if (midTime < 0) {
        midTime = 0;
      }

      timerLabel.setText(Utility.formatDHHMMSS(midTime));
    }
  }

  /**
   * Requires target.meters to be non-null. The state machine calls it only in states where meters
   * exist.
   */
  abstract public class HealthPanelViewController extends Injector.InjectorViewController {
    @Injector.InjectView(R.id.gm_target_health_bar)
    public ProgressBar healthBar;

    public HealthPanelViewController(View view, Class<? extends HealthPanelViewController> theClass) {
      super(view, theClass);
    }

    public void updateWithTarget(GroupMissionTarget target) {
      GroupMissionTarget.TargetMeter healthMeter = target.meters.health;

      healthBar.setMax(healthMeter.max);
      healthBar.setProgress(healthMeter.current);
    }
  }

  /**
   * Keeps one meter controller per stat meter and per progress meter, and reuses the existing
   * views between updates.
   */
  abstract public static class PhasePanelViewController extends Injector.InjectorViewController {
    private final List<MeterViewController> meterHolders = new ArrayList<MeterViewController>();

    @Injector.InjectView(R.id.gm_target_meters)
    public ViewGroup targetMeters;

    public PhasePanelViewController(View view, Class<? extends PhasePanelViewController> theClass) {
      super(view, theClass);
    }

    public abstract MeterViewController createMeterController(ViewGroup parent, int index);

    public void updateWithTarget(GroupMissionTarget target) {

      targetMeters.setVisibility(View.VISIBLE);
      updateMeters(target);
    }

    /**
     * For example, 3 stats and 2 progress meters need 5 holders. With 7 holders, indices 6 and 5
     * are removed from the end, so the remaining list indices stay aligned. Holders 0 to 2 then
     * show the stats, and holders 3 to 4 show progress 0 and 1.
     */
    public void updateMeters(GroupMissionTarget groupMissionTarget) {
      if (groupMissionTarget.meters == null) {
        return;
      }

      // Ensure size of meters in group mission is correct
      final int requiredNumberOfMeters = groupMissionTarget.meters.progress.size() + groupMissionTarget.meters.stats.size();
      if (meterHolders.size() > requiredNumberOfMeters) {
        // Too many meters, prune the views we need
        for (int i = meterHolders.size() - 1; i >= requiredNumberOfMeters; --i) {
          MeterViewController controller = meterHolders.get(i);
          targetMeters.removeView(controller.getView());
          meterHolders.remove(i);
        }
      } else if (meterHolders.size() < requiredNumberOfMeters) {
        // Too little meters, create views
        for (int i = meterHolders.size(); i < requiredNumberOfMeters; ++i) {
          MeterViewController controller = createMeterController(targetMeters, i);
          meterHolders.add(controller);
        }
      }

      // Update views: stats meters first, then progress meters
      for (int i = 0; i < meterHolders.size(); ++i) {

        GroupMissionTarget.TargetMeter m = null;
        if (i < groupMissionTarget.meters.stats.size()) {
          m = groupMissionTarget.meters.stats.get(i);
        } else if (i < groupMissionTarget.meters.progress.size() + groupMissionTarget.meters.stats.size()) {
          m = groupMissionTarget.meters.progress.get(i - groupMissionTarget.meters.stats.size());
        }

        meterHolders.get(i).updateWithMeter(m);
      }
    }
  }

  /**
   * One constructor inflates a new meter view into a parent, and the other wraps an existing view.
   */
  abstract public static class MeterViewController extends Injector.InjectorViewController {
    @Injector.InjectView(R.id.gm_target_stats_bar)
    public ProgressBar statsBar;

    @Injector.InjectView(R.id.gm_target_stats_title)
    public TextView statsTitle;

    @Injector.InjectView(R.id.gm_target_stats_hint)
    public TextView statsHint;

    public MeterViewController(ViewGroup parent, int inflaterResourceId, Class<? extends MeterViewController> theClass) {
      super(parent, inflaterResourceId, theClass);
    }

    public MeterViewController(View view, Class<? extends MeterViewController> theClass) {
      super(view, theClass);
    }

    /**
     * The title and hint are optional per layout. Selecting the hint lets a marquee-ellipsized
     * TextView scroll.
     */
    public void updateWithMeter(GroupMissionTarget.TargetMeter targetMeter) {
      statsBar.setMax(targetMeter.max);
      statsBar.setProgress(targetMeter.current);

      if (statsTitle != null) {
        statsTitle.setText(targetMeter.name);
      }

      if (statsHint != null) {
        statsHint.setText(targetMeter.hint);
        statsHint.setSelected(true);
      }
    }
  }
}
