/*
 * Screen for one guild group-mission instance. `onLogin` reads `instance_id` and `guild_id` from
 * the intent extras, loads or refreshes the guild profile, registers observers and starts a
 * countdown tick. Observer callbacks feed `PartyStateMachine`, which classifies the instance as
 * not started, expired, invalid, loading, loaded or completed, and reacts only when that class
 * changes. Reaching the loaded state starts target observation, the instance and log polls, and
 * the member-stats fetch. It also places `PartyTaskFragment`s over the background image, at
 * positions taken from each meter's relative `LocationParams`. The selected meter (`currMeter`)
 * drives the attack button, fragment focus and scroll position, and `onAttack` sends that meter's
 * action or offers to buy its required item.
 */
package ata.squid.pimd.party;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.common.timer.TickableTimerDelegate;
import ata.common.timer.TickableTimerRunnable;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.meta.ModelException;
import ata.core.meta.SharedModel;
import ata.core.util.DebugLog;
import ata.squid.common.SearchCommonActivity;
import ata.squid.common.party.PartyCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.GroupInstancePoll;
import ata.squid.core.managers.GroupMissionManager;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.groupmission.LocationParams;
import ata.squid.core.models.guild.GuildMember;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.core.models.player.GuildInfo;
import ata.squid.core.models.player.Player;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.LottieAnimatedView;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PartyActivity extends PartyCommonActivity implements ActivityNavigator {

  protected static final int ANIM_SPEED = 220;

  @Injector.InjectView(R.id.task_complete_star) LottieAnimationView taskCompleteStar;
  @Injector.InjectView(R.id.task_finish_count) MagicTextView taskFinishCount;
  /**
   * Last finished-task count drawn by `updateTaskCompleteStar`, which returns early while the
   * target reports the same count. `renderContentView` sets it to -1 so that any non-negative
   * count triggers a redraw.
   */
  private int finishCount;
  @Injector.InjectView(R.id.party_task_container) RelativeLayout partyTaskContainer;
  @Injector.InjectView(R.id.member_count) MagicTextView memberCount;
  @Injector.InjectView(R.id.info_button) CircleImageView infoButton;
  @Injector.InjectView(R.id.ava1) CircleImageView ava1;
  @Injector.InjectView(R.id.ava2) CircleImageView ava2;
  @Injector.InjectView(R.id.logs_avas_container) ConstraintLayout logsAvasContainer;
  @Injector.InjectView(R.id.log_list) ListView logList;
  @Injector.InjectView(R.id.count_down_text) MagicTextView countDownText;
  @Injector.InjectView(R.id.button_text) MagicTextView buttonText;
  @Injector.InjectView(R.id.button_container) LinearLayout buttonContainer;
  @Injector.InjectView(R.id.button_image) ImageView buttonImage;
  @Injector.InjectView(R.id.left_bubble) FrameLayout leftBubble;
  @Injector.InjectView(R.id.right_bubble) FrameLayout rightBubble;
  @Injector.InjectView(R.id.left_bubble_star) LottieAnimationView leftBubbleStar;
  @Injector.InjectView(R.id.right_bubble_star) LottieAnimationView rightBubbleStar;
  LogAdapter logAdapter;

  /**
   * Read from the `instance_id` extra in `onLogin`. It is compared with `GuildInfo.instanceId` to
   * decide validity and is given to both polls and the member-stats request.
   */
  private int instanceId = 0;
  /**
   * Guard for `addTaskFragments`. It becomes true only when a pass commits at least one fragment.
   * `renderContentView` and `updateTaskCompleteStar` reset it so newly current meters can get
   * fragments.
   */
  private boolean fragmentsAdded = false;
  /**
   * Makes `updateTarget` react only to the first inactive target after an active one. A later
   * active target clears it.
   */
  private boolean wasDead = false;
  private final PartyStateMachine stateMachine = new PartyStateMachine();

  protected List<GroupMissionMemberStats> memberStatsList = new ArrayList<GroupMissionMemberStats>();

  /**
   * Fragments keyed by `meter.identity()`, which is also their fragment tag. `pruneTaskFragments`
   * replaces the whole map with a filtered copy.
   */
  private Map<String, PartyTaskFragment> taskFragments = new HashMap<String, PartyTaskFragment>();
  /**
   * Meter the player has selected, or null when nothing is selected. `onAttack` acts on it, and
   * `onPause` clears it.
   */
  GroupMissionTarget.TargetMeter currMeter;
  /**
   * Accumulates every batch returned by the log poll. The log list and the info popup are built
   * from it.
   */
  ArrayList<GroupMissionBattleLog> logs = new ArrayList<>();

  @Injector.InjectView(R.id.party_scroll_view) protected HorizontalScrollView partyScrollView;
  @Injector.InjectView(R.id.attack_btn) private Button attackButton;
  @Injector.InjectView(R.id.party_background) private ImageView partyBgImg;
  protected PartyInfoPopUpFragment popUpFragment;
  /**
   * Lottie views created by `addAnimations` while this list is empty. `renderContentView` clears
   * the list so a new layout gets its own views.
   */
  private ArrayList<LottieAnimatedView> animViews = new ArrayList<LottieAnimatedView>();

  /**
   * Drives the countdown ticks on the main thread. `onPause` and `onDestroy` remove all of its
   * callbacks, which stops the timer.
   */
  private final Handler timerDriver = new Handler(Looper.getMainLooper());

  @Injector.InjectView(R.id.attack_btn_container) FrameLayout attackBtnContainer;
  private GroupMissionManager.LogPoll logPoll;

  /**
   * Ignores guild-info changes until the profile is presentable, because the state machine
   * dereferences `profile.guild`.
   */
  ObserverActivity.Observes<GuildInfo> guildInfoChanged = new BaseObserves<GuildInfo>() {
    @Override
    public void onUpdate(GuildInfo guildInfo, Object new_) {
      if (guildProfile == null || !guildProfile.isPresentable()) {
        return;
      }

      stateMachine.updateWithGuildInfoUpdate();
    }
  };

  /**
   * Updates the state machine first, then pushes each meter to the fragment whose key equals the
   * meter's identity. Meters without a fragment are skipped. The completion star is refreshed
   * last.
   */
  ObserverActivity.Observes<GroupMissionTarget> groupMissionTargetChanged = new BaseObserves<GroupMissionTarget>() {
    @Override
    public void onUpdate(GroupMissionTarget groupMissionTarget, Object new_) {

      stateMachine.updateStateWithTargetUpdate(groupMissionTarget);

      for (GroupMissionTarget.TargetMeter meter : groupMissionTarget.allMeters()) {
        PartyTaskFragment fragment = taskFragments.get(meter.identity());
        if (fragment != null) {
          fragment.setMeter(meter);
        }
      }

      updateTaskCompleteStar();
    }
  };


  /**
   * Selects the target's current meter through `setCurrMeter`, which also sets up the button,
   * focus and scroll. It does nothing while no target info exists.
   */
  public void centerToCurrentTask(View view) {
    GroupMissionTarget target = guildProfile.groupMissionTargetInfo;
    if (target == null) {
      return;
    }
    setCurrMeter(target.currentMeter());
  }

  public GroupMissionTarget.TargetMeter getCurrMeter() {
    return currMeter;
  }

  protected GuildProfile guildProfile = null;
  protected int guildId = 0;

  public String getTag() {
    return this.getClass().getSimpleName();
  }

  /**
   * When true, `onLogin` reloads the profile from the server even if it is already presentable.
   */
  protected boolean forceReload = false;

  // Entry points for the shared synthetic runnables
  public static void runAddTaskFragments(PartyActivity activity) {
    activity.addTaskFragments();
  }

  public static void runRemoveToast(PartyActivity activity, LinearLayout toast) {
    activity.removeToast(toast);
  }

  public static void runPruneTaskFragments(PartyActivity activity, GroupMissionTarget target) {
    activity.pruneTaskFragments(target);
  }

  /**
   * Removes the task fragments that are not on the current layer.
   */
  private void pruneTaskFragments(GroupMissionTarget groupMissionTargetInfo) {

    // With no current layer, the value -1 is used, so every fragment whose meter layer is not -1
    // is removed.
    int currentLayer = groupMissionTargetInfo.getCurrentLayer().orElse(-1);

    // First pass: each fragment off the current layer gets its own remove transaction, committed
    // asynchronously.
    Stream.of(taskFragments.entrySet())
        .filter(e -> e.getValue().meter.layer != currentLayer)
        .forEach(this::removeFragment);

    // Second pass builds the map of kept fragments. Because map entries have unique keys,
    // `map.get(key)` finds nothing and each kept entry is copied with its own fragment. A null
    // fragment would be left out.
    Map<String, PartyTaskFragment> result = Stream.of(taskFragments.entrySet())
        .filter(e -> e.getValue().meter.layer == currentLayer)
        .collect(HashMap<String, PartyTaskFragment>::new, (map, item) -> {
          String key = item.getKey();
          PartyTaskFragment value = map.get(key);
          if (value == null) {
              value = item.getValue();
          }
          if (value == null) {
              map.remove(key);
          } else {
            map.put(key, value);
          }
        });

    taskFragments = result;
  }

  /**
   * Uses `commit()`, so the removal runs later on the main thread, unlike the `commitNow()` in
   * `renderContentView`.
   */
  private void removeFragment(Map.Entry entry) {
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    PartyTaskFragment fragment = (PartyTaskFragment) entry.getValue();
    fragmentTransaction.remove(fragment);
    fragmentTransaction.commit();
  }

  ObserverActivity.Observes<GuildProfile> guildProfileChanged = new BaseObserves<GuildProfile>() {
    @Override
    public void onFailure(RemoteClient.Failure failure) {
      loadGuildProfileFailed(failure);
    }

    @Override
    public void onUpdate(GuildProfile p, Object arg) {

      if (!guildProfile.isPresentable()) {
        return;
      }

      if (guildProfile.guild == null) {
        loadGuildProfileFailed(null);
        return;
      }
      updateGuildActivity();

    }
  };

  public void updateGuildActivity() {
    if (guildProfile.isPresentable()) {
      updateProfileView(guildProfile);
    }
  }

  /**
   * The argument is not used; the state machine reads `guildProfile` directly.
   */
  public void updateProfileView(GuildProfile p) {

    stateMachine.updateStateWithProfileUpdate();
  }

  /**
   * Runs the profile observer at once so an already presentable profile is applied immediately. A
   * `ModelException` is dropped and `guildProfile` keeps its old value, so `onLogin` then
   * registers no profile observer.
   */
  public void loadGuildById(int id) {
    try {
      guildProfile = SharedModel.get(GuildProfile.class, id);
      guildProfileChanged.onUpdate(guildProfile, null);
    } catch (ModelException e) {
    }
  }

  /**
   * `failure` must be a `RemoteClient.Failure` or null. Null shows the generic `guild_load_fail`
   * text. Dismissing either dialog finishes the activity.
   */
  public void loadGuildProfileFailed(Object failure) {
    ActivityUtils.showAlertDialog(PartyActivity.this, failure != null ? ((RemoteClient.Failure)failure).friendlyMessage : getString(R.string.guild_load_fail), new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  /**
   * Existing fragments are removed with `commitNow()` so they are gone before the map is cleared.
   * Animation views are dropped so the new layout gets fresh ones.
   */
  public void renderContentView() {

    setContentViewWithChatShell(R.layout.party);

    fragmentsAdded = false;
    finishCount = -1;
    for (PartyTaskFragment partyTaskFragment : taskFragments.values()) {
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.remove(partyTaskFragment);
      fragmentTransaction.commitNow();
    }
    taskFragments.clear();
    animViews.clear();
  }

  @Override
  public void onLogin() throws RemoteClient.FriendlyException {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    // `getInt` returns 0 for a missing key, so a missing `guild_id` skips loading and leaves
    // `guildProfile` null.
    instanceId = extras.getInt("instance_id");

    // Re-renders the layout when none exists yet or the core is not logged in.
    if (this.mContentView == null || !this.core.isLoggedIn()) {
      this.renderContentView();
    }

    if (guildProfile == null) {
      guildId = extras.getInt("guild_id");
      if (guildId != 0) {
        loadGuildById(guildId);
      }
    } else if (forceReload || !guildProfile.isPresentable()) {
      guildProfile.loadFromServer();
    } else {
      // already loaded
      updateProfileView(guildProfile);
    }

    if (this.guildProfile != null) {
      this.observe(guildProfile, guildProfileChanged);
    }

    // Observes guild info and then applies its current value right away, without waiting for the
    // next change.
    GuildInfo guildInfo = core.accountStore.getGuildInfo();
    this.observe(guildInfo, guildInfoChanged);
    guildInfoChanged.onUpdate(guildInfo, null);

    // Resets the state to `StateStart` so the next computed state counts as a change and its
    // handler runs again after each login.
    stateMachine.updateStateOnLogin();

    // Each tick of the runnable refreshes the countdown. The direct call below fills the text
    // before the first tick.
    TickableTimerRunnable runnable =
        new TickableTimerRunnable(timerDriver, new TickableTimerDelegate() {
          @Override
          public void onTick() {
            updateTargetTimerText();
          }
        });
    timerDriver.post(runnable);
    updateTargetTimerText();
  }

  /**
   * Example: 3 of 5 tasks finished shows "3/5" and plays the star from its current progress to
   * 0.6. At 5 of 5 it loads `EF_StarFull.json` and plays 0 to 1. It does nothing when the count
   * has not changed.
   */
  private void updateTaskCompleteStar() {
    GroupMissionTarget target = guildProfile.groupMissionTargetInfo;
    if (target.finishedTaskCount() == finishCount) return;
    finishCount = target.finishedTaskCount();
    taskFinishCount.setText(String.format("%d/%d", finishCount, target.taskCount()));
    if (target.finishedTaskCount() == target.taskCount()) {
      taskCompleteStar.setAnimation("EF_StarFull.json");
      taskCompleteStar.setMinProgress(0.0f);
      taskCompleteStar.setMaxProgress(1.0f);
    } else {
      taskCompleteStar.setMaxProgress(target.finishedTaskCount() * 1.0f / target.taskCount());
      taskCompleteStar.setMinProgress(taskCompleteStar.getProgress());
    }
    taskCompleteStar.playAnimation();
    // Clears the guard so the meters that became current after a finished task get fragments.
    fragmentsAdded = false;
    addTaskFragments();
  }

  /**
   * Shows "FINISHED" when there is no profile, guild or instance. Otherwise it formats the
   * instance's end date minus the current server time through `TunaUtility`.
   */
  public void updateTargetTimerText() {
    if (guildProfile == null || guildProfile.guild == null || guildProfile.guild.instance == null) {
      countDownText.setText("FINISHED");
      return;
    }
    GroupMissionInstance instance = guildProfile.guild.instance;
    long diff = instance.endDate - SquidApplication.sharedApplication.getCurrentServerTime();
    countDownText.setText(TunaUtility.getTimerRemainingString(diff, "00:00:00"));
  }

  /**
   * Reacts only to an active-to-inactive transition: it reruns the instance check and disables
   * attacking. Repeated inactive updates are ignored until the target is active again.
   */
  public void updateTarget(GroupMissionTarget target) {

    if (!target.active && !wasDead) {
      // we died
      wasDead = true;

      // we are dead
      stateMachine.updateStateWithInstance();
      attackButton.setEnabled(false);
    } else if (target.active) {
      wasDead = false;
    }

  }

  /**
   * Maps profile, instance, guild info and target into one state. Side effects such as dialogs,
   * loading and readiness run only when the computed state differs from `currentState`.
   */
  public class PartyStateMachine {

    private int currentState;

    PartyStateMachine() {
      currentState = StateStart;
    }

    /**
     * `StateStart` is set only on construction and login, and `StateLoadingGuild` only by
     * `updateStateOnLogin`. The other values come from `updateStateWithInstance`.
     */
    private static final int StateStart = 0;
    private static final int StateLoadingGuild = 1;
    private static final int StateLoadingGroupMission = 2;
    private static final int StateGroupMissionLoaded = 3;
    private static final int StateGroupMissionCompleted = 4;
    private static final int StateGroupMissionInvalid = 5;
    private static final int StateGroupMissionNotStarted = 6;
    private static final int StateGroupMissionSpeculated = 7;
    private static final int StateGroupMissionExpired = 8;

    public void updateWithGuildInfoUpdate() {
      updateStateWithInstance();
    }

    /**
     * Without a presentable profile it stays in `StateLoadingGuild` with attacking disabled, until
     * a profile or guild-info update reruns the instance check.
     */
    private void updateStateOnLogin() {
      currentState = StateStart;

      if (guildProfile != null && guildProfile.isPresentable()) {
        updateStateWithInstance();
      } else {
        currentState = StateLoadingGuild;
        groupMissionTargetNotReady();
      }
    }

    private void updateStateWithProfileUpdate() {
      updateStateWithInstance();
    }

    /**
     * Requires `guildProfile` and `guildProfile.guild` to be non-null. Checks run in this order:
     * before start, after end, non-member, foreign or missing guild info, then the target.
     * Example: server time inside the window, a member, a matching `instanceId` and a null target
     * give `StateLoadingGroupMission`, which calls `performInitialLoad`.
     */
    private void updateStateWithInstance() {
      GuildProfile profile = guildProfile;
      GroupMissionInstance instance = profile.guild.instance;
      GroupMissionTarget target = profile.groupMissionTargetInfo;

      SquidApplication core = PartyActivity.this.core;
      GuildInfo guildInfo = core.accountStore.getGuildInfo();

      // computed new state
      int newState = 0;

      if (instance != null) {
        // valid instance
        long currentTimeStamp = PartyActivity.this.core.getCurrentServerTime();
        if (currentTimeStamp < instance.startDate) {
          // instance not started
          newState = StateGroupMissionNotStarted;
        } else if (currentTimeStamp > instance.endDate) {
          // instance expired!
          newState = StateGroupMissionExpired;
        } else if (!GuildMember.GuildMemberRole.isGuildMember(guildProfile.role)) {
          newState = StateGroupMissionSpeculated;
        } else if (guildInfo == null || guildInfo.instanceId != instanceId) {
          // no guild info or not in current instance
          newState = StateGroupMissionInvalid;
        } else {
          // valid
          if (target == null || target.active) {
            if (target == null || target.meters == null) {
              newState = StateLoadingGroupMission;
            } else {
              newState = StateGroupMissionLoaded;
            }
          } else {
            newState = StateGroupMissionCompleted;
          }

        }
      } else {

        // this is a completed instance
        if (target == null || target.active) {
          newState = StateGroupMissionInvalid;
        } else {
          newState = StateGroupMissionCompleted;
        }
      }

      // The same state computed twice does nothing, so a dialog or load is triggered at most once
      // per transition.
      if (currentState != newState) {
        currentState = newState;

        // Both the invalid and the expired dialogs finish the activity when dismissed.
        if (currentState == StateGroupMissionInvalid) {
          ActivityUtils.showAlertDialog(PartyActivity.this,getString(R.string.group_mission_expired),  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              finish();
            }
          });
        }
        else if (currentState == StateGroupMissionExpired) {
          ActivityUtils.showAlertDialog(PartyActivity.this,getString(R.string.group_mission_invalid),  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              finish();
            }
          });
        }
        else if (currentState == StateGroupMissionLoaded) {
          groupMissionTargetBecomeReady();
        }
        else if (currentState == StateGroupMissionCompleted) {
          // After finishing, the dialog reloads the profile and the group-mission instances so
          // other screens see the result.
          ActivityUtils.showAlertDialog(PartyActivity.this,getString(R.string.group_mission_victory), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              finish();
              guildProfile.loadFromServer();
              core.groupMissionManager.reloadGroupMissionInstances();
            }
          });
        }
        else if (currentState == StateGroupMissionNotStarted || currentState == StateGroupMissionSpeculated) {
          groupMissionTargetNotAvailable();
        }
        else if (currentState == StateLoadingGroupMission) {
          performInitialLoad();
        }
        else {
          groupMissionTargetNotReady();
        }
      }
    }

    /**
     * Targets are ignored unless the state is `StateGroupMissionLoaded`. An inactive target moves
     * the state straight to `StateGroupMissionCompleted`.
     */
    public void updateStateWithTargetUpdate(GroupMissionTarget target) {

      if (currentState == StateGroupMissionLoaded) {
        updateTarget(target);

        if (!target.active) {
          // game over!
          currentState = StateGroupMissionCompleted;
        }
      }
    }

  }

  /**
   * Reached only from the instance-present branch, so `guild.instance` is non-null. On failure it
   * logs and calls `onComplete` to end the progress display.
   */
  public void performInitialLoad() {
    String message = getString(R.string.group_mission_loading);
    GroupMissionInstance instance = guildProfile.guild.instance;
    core.groupMissionManager.instanceGetTarget(guildId, instance.id, true, new ProgressCallback<GroupMissionTarget>(message, true) {
      @Override
      public void onFailure(RemoteClient.Failure failure) {
        DebugLog.e(getTag(), getString(R.string.group_mission_polling_error));
        onComplete();
      }

      @Override
      public void onResult(GroupMissionTarget result) {
        stateMachine.updateStateWithTargetUpdate(result);
      }
    });
  }

  /**
   * Called only from the loaded state, where the target and its meters are non-null, which the
   * observer's `allMeters()` loop relies on.
   */
  public void startObservingTarget() {
    this.observe(this.guildProfile.groupMissionTargetInfo, groupMissionTargetChanged);
    groupMissionTargetChanged.onUpdate(this.guildProfile.groupMissionTargetInfo, null);
  }

  protected GroupInstancePoll instancePoll;

  public void groupMissionTargetNotReady() {
    attackButton.setEnabled(false);

    setTitle(R.string.group_mission_title);
  }

  public void groupMissionTargetNotAvailable() {
    attackButton.setEnabled(false);
    setTitle(guildProfile.guild.instance.groupMissionTitle);
  }

  /**
   * Runs on entry to the loaded state. It observes the target, starts or resumes both polls, loads
   * the background, and lays out fragments once the image has a width. It then wires the avatar
   * and info taps, fetches member stats and selects the current meter.
   */
  public void groupMissionTargetBecomeReady() {

    startObservingTarget();

    // The poll is built once and then reused. A `ShutdownException` on resume drops it so the next
    // call builds a new one.
    if (instancePoll == null) {
      instancePoll = core.groupMissionManager.makeGroupInstancePoll(guildId, instanceId, 1, 1, core.partyTargetPingRate());
    }
    try {
      instancePoll.setInstanceId(instanceId);
      instancePoll.resume();
    } catch (PollingConnection.ShutdownException e) {
      instancePoll = null;
    }

    setTitle(guildProfile.guild.instance.groupMissionTitle);

    core.mediaStore.fetchPartyBackgroundImage(guildProfile.guild.instance.groupMissionId, partyBgImg);

    // only add task fragment after we know the view has been laid out so I can calculate view width
    partyBgImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (partyBgImg.getWidth() > 0) {
          Drawable backgroundDrawable = partyBgImg.getDrawable();
          if (backgroundDrawable != null) {
            // update party background image container sizes
            double imageRatio = (double) backgroundDrawable.getIntrinsicWidth() / (double) backgroundDrawable.getIntrinsicHeight();
            int newWidth = (int) Math.round(partyBgImg.getHeight() * imageRatio);
            if (Math.abs(newWidth - partyBgImg.getWidth()) > 5) {
              partyBgImg.getLayoutParams().width = newWidth;
              partyBgImg.requestLayout();
              partyTaskContainer.requestLayout();
            }
          }

          // add task fragment
          addTaskFragments();
          partyBgImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });

    if (logPoll == null) {
      logPoll = core.groupMissionManager.makeLogPoll(core.partyLogPingRate(), new RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>>() {

        @Override
        public void onSuccess(ImmutableList<GroupMissionBattleLog> result) {
          // The log list is rebuilt from all logs, newest first, by negated timestamp. Entries
          // without a `shortMessage` are left out. Example timestamps 10, 30 and 20 are listed as
          // 30, 20, 10.
          logs.addAll(result);
          Stream<GroupMissionBattleLog> sortedLogs =
              Stream.of(logs)
                  .filter(log -> log.shortMessage != null)
                  .sorted(Comparator.comparingLong(m -> m.timestamp * -1));
          List<GroupMissionBattleLog> list =
              sortedLogs.collect(Collectors.<GroupMissionBattleLog>toList());
          // When either the adapter or the list's adapter is missing, a new adapter is set on the
          // list.
          if (logAdapter != null && logList.getAdapter() != null) {
            logAdapter.updateContents(list);
            logAdapter.notifyDataSetChanged();
          } else {
            logAdapter = new LogAdapter(getBaseContext(), list);
            logList.setAdapter(logAdapter);
          }

          // Only this batch is offered as popups, also newest first.
          Stream<GroupMissionBattleLog> newLogs =
              Stream.of(result)
                  .filter(log -> log.shortMessage != null)
                  .sorted(Comparator.comparingLong(m -> m.timestamp * -1));

          Iterator<? extends GroupMissionBattleLog> i = newLogs.iterator();
          while (i.hasNext()) {
            GroupMissionBattleLog l = i.next();
            showLogPopupFor(l);
          }
        }
        private void showLogPopupFor(GroupMissionBattleLog partyLog) {
          PartyActivity.this.showLogPopup(partyLog);
        }
        @Override
        public void onFailure(RemoteClient.Failure failure) {
        }
      });
    }

    try {
      logPoll.setInstanceId(instanceId);
      logPoll.resume();
    } catch (PollingConnection.ShutdownException e) {
      logPoll = null;
    }

    infoButton.setOnClickListener(view -> {
      showInfoPopup();
    });

    ava1.setOnClickListener(view -> {
      showInfoPopup();
    });
    ava2.setOnClickListener(view -> {
      showInfoPopup();
    });

    core.groupMissionManager.instanceGetMemberStats(instanceId, new RemoteClient.Callback<ImmutableList<GroupMissionMemberStats>>() {

      @Override
      public void onSuccess(ImmutableList<GroupMissionMemberStats> result) {
        PartyActivity.this.memberStatsList = new ArrayList<GroupMissionMemberStats>(result);
        // Sorts most itemActionsWon first, so the avatars come from the two highest entries. With
        // fewer than two members, the out-of-bounds exception skips the remaining avatars.
        Collections.sort(memberStatsList,((m1, m2) -> m2.itemActionsWon - m1.itemActionsWon));

        try {
          // `ava2` shows the top entry and `ava1` the second. Visibility is set before the fetches
          // so an empty slot stays hidden.
          ava2.setVisibility(memberStatsList.size() >= 1 ? View.VISIBLE : View.INVISIBLE);
          ava1.setVisibility(memberStatsList.size() >= 2 ? View.VISIBLE : View.INVISIBLE);

          GroupMissionMemberStats monarchStats = memberStatsList.get(0);
          core.mediaStore.fetchAvatarImage(monarchStats.getPlayerAvatar(),true,ava2);
          GroupMissionMemberStats noblemanStats = memberStatsList.get(1);
          core.mediaStore.fetchAvatarImage(noblemanStats.getPlayerAvatar(),true,ava1);
        } catch (IndexOutOfBoundsException e) {}

        // Example: 7 stats entries show "7+".
        memberCount.setText(String.valueOf(memberStatsList.size()) + "+");

      }

      @Override
      public void onFailure(RemoteClient.Failure failure) {
      }
    });


    // Without a target, no meter is preselected.
    if (this.guildProfile.groupMissionTargetInfo == null) {
      return;
    }

    setCurrMeter(this.guildProfile.groupMissionTargetInfo.currentMeter());
  }

  @SuppressLint("ClickableViewAccessibility")
  private void addTaskFragments() {
    if (fragmentsAdded) {
      return;
    }

    GroupMissionTarget target = guildProfile.groupMissionTargetInfo;
    int maxHeight = partyBgImg.getHeight();
    int maxWidth = partyBgImg.getWidth();
    if (maxWidth == 0 || maxWidth < maxHeight) {
      // not done laying out yet
      // post again to retry
      partyBgImg.postDelayed(new Runnable() {
        @Override
        public void run() {
          addTaskFragments();
        }
      }, 100);
      return;
    }
    if (animViews.size() == 0) {
      addAnimations();
    }
    for (GroupMissionTarget.TargetMeter meter : target.currentMeters()) {
      if (taskFragments.containsKey(meter.identity())) {
        continue;
      }
      LocationParams params = meter.properties;
      double x = params.relativeToLeft;
      double y = params.relativeToTop;
      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams((int) (params.relativeWidth * maxWidth), (int) (params.relativeHeight * maxHeight));
      layoutParams.leftMargin = (int) (x * maxWidth);
      layoutParams.topMargin = (int) (y * maxHeight);
      if (null == partyTaskContainer) {
        continue;
      }
      PartyTaskFragment fragment = PartyTaskFragment.instance(meter, target.actionForMeter(meter), layoutParams, PartyActivity.this);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(partyTaskContainer.getId(), fragment, meter.identity());
      // `commitNow()` attaches the fragment before it is recorded in the map, so later lookups
      // find a fragment that has been added.
      fragmentTransaction.commitNow();
      taskFragments.put(meter.identity(), fragment);
      fragmentsAdded = true;
    }
    // Sets only the field, so the button and focus are not updated here. Fragments from other
    // layers are pruned after 700 ms.
    if (fragmentsAdded) {
      currMeter = target.currentMeter();
      new Handler().postDelayed(() -> pruneTaskFragments(target), 700);
    }

    // On each scroll, finds where the current meter's fragment sits. Inside the viewport, both
    // bubbles are hidden and their stars reset. To the right, the right bubble shows; otherwise
    // the left one does. Bubble stars animate toward the share of the meter depleted: max 200 and
    // current 50 give 0.75.
    partyScrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
      int leftMostX = partyScrollView.getScrollX();

      GroupMissionTarget.TargetMeter meter = target.currentMeter();
      if (meter == null) {
        return;
      }
      int maxHealth = meter.max,
          currentHealth = meter.current;
      float percentage = (maxHealth - currentHealth) * 1.0f / maxHealth;
      PartyTaskFragment fragment = taskFragments.get(meter.identity());
      if (fragment != null && fragment.getView() != null) {
        final View view = fragment.getView();
        view.post(() -> {
          int fragmentCenterX = (view.getLeft() + view.getRight()) / 2;
          if (fragmentCenterX > leftMostX && fragmentCenterX < leftMostX + partyScrollView.getMeasuredWidth()) {
            leftBubble.setVisibility(View.GONE);
            rightBubble.setVisibility(View.GONE);
            leftBubbleStar.pauseAnimation();
            rightBubbleStar.pauseAnimation();
            leftBubbleStar.setProgress(0);
            rightBubbleStar.setProgress(0);
          } else if (leftMostX < fragmentCenterX) {
            // When the share has dropped below the star's progress, the star restarts from 0 so it
            // does not animate backwards.
            if (percentage < rightBubbleStar.getProgress()) {
              rightBubbleStar.setMinProgress(0);
              rightBubbleStar.setProgress(0);
            }
            rightBubble.setVisibility(View.VISIBLE);
            rightBubbleStar.setMinProgress(rightBubbleStar.getProgress());
            rightBubbleStar.setMaxProgress(percentage);
            rightBubbleStar.setRenderMode(RenderMode.HARDWARE);
            rightBubbleStar.playAnimation();
          } else {
            if (percentage < leftBubbleStar.getProgress()) {
              leftBubbleStar.setMinProgress(0);
              leftBubbleStar.setProgress(0);
            }
            leftBubble.setVisibility(View.VISIBLE);
            leftBubbleStar.setMinProgress(leftBubble.getVisibility() == View.VISIBLE ? leftBubbleStar.getProgress() : 0);
            leftBubbleStar.setMaxProgress(percentage);
            leftBubbleStar.setRenderMode(RenderMode.HARDWARE);
            leftBubbleStar.playAnimation();
          }
        });
      }


      // Each animation is marked visible only while `isVisible` reports it within the scroll view.
      for (LottieAnimatedView view : animViews) {
        view.setVisible(isVisible(view, partyScrollView));
      }
    });

    // Tapping the background clears the selection and unfocuses every fragment.
    partyBgImg.setOnClickListener(v -> {
      setCurrMeter(null);
    });
  }

  /**
   * Copies the elements in iteration order into a new list.
   */
  private static <T> ArrayList<T> fromIterableToArrayList(Iterable<T> data) {
    ArrayList<T> list = new ArrayList<T>();
    for (T item : data) {
      list.add(item);
    }
    return list;
  }
  /**
   * Animation positions come from the health meter's properties, so `meters` must be non-null.
   */
  private void addAnimations() {
    for (LocationParams params : guildProfile.groupMissionTargetInfo.meters.health.properties.animations) {
      LottieAnimatedView view = new LottieAnimatedView(getBaseContext(), params);
      view.addToView(partyTaskContainer);
      animViews.add(view);
    }
  }

  /**
   * Returns the result of `getLocalVisibleRect`, which is true when any part of the view is
   * visible. Null arguments give false.
   */
  public boolean isVisible(View view, View container) {
    if (view == null || container == null)
      return false;

    Rect scrollBounds = new Rect();
    container.getHitRect(scrollBounds);
    return view.getLocalVisibleRect(scrollBounds);
  }

  /**
   * Disables the button before sending, so it cannot be pressed again while the request is
   * pending. Item ids are wrapped as a list, or null when there are none.
   */
  private void performAction(final int instanceId, final GroupMissionTarget.CustomAction action, final boolean withSlam, int[] itemIds) {
    attackButton.setEnabled(false);

    String impact = action.urlElement;
    core.groupMissionManager.instanceAction(impact, instanceId, withSlam, itemIds != null ? Ints.asList(itemIds) : null, new PartyActionResultCallback(this));
  }

  /**
   * Example: a scroll bottom of 1000, a button container 150 tall and a focus of true give a
   * target of 850. A container at y 1000 moves by -150 while the logs panel slides down to the
   * bottom. Moves are relative, so one already in place gets a shift of 0.
   */
  private void setTaskFocused(boolean focus){
    int bottomY = focus ? partyScrollView.getBottom() - attackBtnContainer.getHeight() : partyScrollView.getBottom();
    final float translationY = bottomY - attackBtnContainer.getY();
    attackBtnContainer.animate().translationYBy(translationY).setInterpolator(new AnticipateOvershootInterpolator()).setDuration(440).start();

    float logsY = focus ? partyScrollView.getBottom() : partyScrollView.getBottom() - logsAvasContainer.getHeight();
    final float logsYDiff = logsY - logsAvasContainer.getY();
    logsAvasContainer.animate().translationYBy(logsYDiff).setInterpolator(new AnticipateOvershootInterpolator()).setDuration(440).start();
  }

  /**
   * A null meter hides the item image, clears the text and unfocuses. Otherwise the label comes
   * from the meter's action. An action of null leaves the previous label in place.
   */
  private void setupButton(GroupMissionTarget.TargetMeter meter) {
    if (meter == null) {
      setTaskFocused(false);
      buttonImage.setVisibility(View.GONE);
      buttonText.setText("");
    } else {
      setTaskFocused(true);
      GroupMissionTarget target = this.guildProfile.groupMissionTargetInfo;
      GroupMissionTarget.CustomAction action = target.actionForMeter(meter);

      if (action != null) {
        // Item actions use the selected meter's first restricted item; the button offers USE
        // when the item is owned and BUY otherwise.
        if (action.urlElement.equals("item_action") && meter.itemRestrictions != null && meter.itemRestrictions.size() > 0) {
          final int itemId = meter.itemRestrictions.get(0);
          PlayerItem playerItem = core.accountStore.getInventory().getItem(itemId);
          if (playerItem != null && playerItem.getInventoryCount() > 0) {
            buttonText.setText("USE 1");
            attackButton.setBackground(getResources().getDrawable(R.drawable.bt_green));
          } else {
            buttonText.setText("BUY 1");
            attackButton.setBackground(getResources().getDrawable(R.drawable.bt_orange));
          }
          buttonImage.setVisibility(View.VISIBLE);
          core.mediaStore.fetchItemImage(itemId, true, buttonImage);
        } else {
          buttonText.setText(action.name);
          buttonImage.setVisibility(View.GONE);
          attackButton.setBackground(getResources().getDrawable(R.drawable.bt_green));
        }
      }

      boolean enabled = true;
      // Enabled only while the meter has `current` above 0 and its layer is not below the current
      // layer. Example: layer 2 with current layer 3 is disabled. With no current layer,
      // `MAX_VALUE` makes every layer lower, so the button is disabled.
      if (meter.current <= 0 || meter.layer < target.getCurrentLayer().orElse(Integer.MAX_VALUE)) {
        enabled = false;
      }
      attackButton.setEnabled(enabled);
    }
  }

  /**
   * The popup is created once and reused. Its logs and leaderboard are refreshed on every call,
   * and it is shown only when it is not already added.
   */
  private void showInfoPopup() {
    if (popUpFragment == null) {
      popUpFragment = PartyInfoPopUpFragment.newInstance(guildProfile, core.accountStore.getPlayer().userId, true);
    }
    if (logs != null)
      popUpFragment.updateLogList(logs);
    if (memberStatsList != null)
      popUpFragment.updateLeaderboard(memberStatsList);
    if (!popUpFragment.isAdded()) {
      popUpFragment.show(getSupportFragmentManager(), "info-pop-up");
    }
  }

  /**
   * Works only in the loaded state. The log goes to the first current-meter fragment whose
   * `addLogToShow` accepts it.
   */
  final void showLogPopup(GroupMissionBattleLog partyLog) {
    if (stateMachine.currentState != PartyStateMachine.StateGroupMissionLoaded) {
      return;
    }
    GroupMissionTarget targetInfo = this.guildProfile.groupMissionTargetInfo;

    for (GroupMissionTarget.TargetMeter meter : targetInfo.currentMeters()) {
      PartyTaskFragment fragment = this.taskFragments.get(meter.identity());
      if (fragment != null && fragment.addLogToShow(partyLog)) return;
    }
  }

  final void showToast(CharSequence text) {
    // Inserted at index 0 of the button container, beneath its existing children.
    LinearLayout toast = (LinearLayout) getLayoutInflater().inflate(R.layout.party_cash_toast, null);
    attackBtnContainer.addView(toast, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    MagicTextView tickerTextView = toast.findViewById(R.id.cash_amount_text);
    tickerTextView.setText(text);
    // Posting waits for measurement so `getMeasuredHeight` is set. Example: a height of 50 moves
    // the toast up 70 while fading in. After 400 ms it fades out while moving another 50, then it
    // is removed.
    toast.post(() -> {
      toast.animate()
          .setDuration(250)
          .translationYBy(tickerTextView.getMeasuredHeight() * -1.4f)
          .withEndAction(() -> {
            toast.animate()
                .alpha(0f)
                .setStartDelay(400)
                .setDuration(250)
                .translationYBy(tickerTextView.getMeasuredHeight() * -1.0f)
                .withEndAction(() -> removeToast(toast))
                .start();
          })
          .setInterpolator(new DecelerateInterpolator())
          .alpha(1f)
          .start();
    });
  }

  private void removeToast(LinearLayout toast) {
    attackBtnContainer.removeView(toast);
  }

  /**
   * Opens the progression dialog with all meters and the current meter's layer. With no current
   * meter it shows the expired dialog, which finishes the activity.
   */
  public void onOpenProgression(View anchor) {
    GuildProfile profile = guildProfile;
    if (profile == null || profile.groupMissionTargetInfo == null) {
      return;
    }
    GroupMissionTarget target = profile.groupMissionTargetInfo;

    ArrayList<GroupMissionTarget.TargetMeter> meters = fromIterableToArrayList(target.allMeters());

    GroupMissionTarget.TargetMeter meter = guildProfile.groupMissionTargetInfo.currentMeter();

    if (null == meter) {
      ActivityUtils.showAlertDialog(this, getString(R.string.group_mission_expired), new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          finish();
        }
      });
      return;
    }

    PartyProgressionDialogFragment progressionDialog = PartyProgressionDialogFragment.newInstance(meters, meter.layer, this);
    progressionDialog.show(getFragmentManager(), "partyProgressionDialogFragment");
  }

  @Override
  public void onPause() {
    // Stops the countdown and pauses both polls before the superclass pause.
    timerDriver.removeCallbacksAndMessages(null);
    if (instancePoll != null) {
      instancePoll.pause();
    }
    if (logPoll != null) {
      logPoll.pause();
    }
    super.onPause();
    if (playerStats != null) {
      playerStats.startObservation();
    }
    // Clears the selection and unfocuses all fragments without calling `setupButton`.
    currMeter = null;
    for (Map.Entry<String, PartyTaskFragment> entry : taskFragments.entrySet()) {
      PartyTaskFragment fragment = entry.getValue();
      fragment.setIsFocused(false);
    }
  }

  @Override
  public void onDestroy() {
    this.timerDriver.removeCallbacksAndMessages(null);

    // Only the references are dropped here; `onPause`, which runs before `onDestroy`, has already
    // paused both polls.
    this.instancePoll = null;
    this.logPoll = null;
    super.onDestroy();
  }

  public void onAttack(View view) {

    // Attacks only with a selected meter, an instance and target info, and an action for that
    // meter.
    if (currMeter == null || guildProfile.guild == null ||  guildProfile.guild.instance == null || guildProfile.groupMissionTargetInfo == null)
      return;

    final GroupMissionTarget target = guildProfile.groupMissionTargetInfo;
    final GroupMissionTarget.CustomAction action = target.actionForMeter(currMeter);
    if (action == null) return;
    GroupMissionInstance selectedInstance = guildProfile.guild.instance;

    if (action.urlElement.equals("item_action") && currMeter.itemRestrictions != null && currMeter.itemRestrictions.size() > 0) {
      // Uses the selected meter's first item restriction.
      final int itemId = currMeter.itemRestrictions.get(0);
      PlayerItem item = core.accountStore.getInventory().getItem(itemId);
      // An owned item is used directly. Otherwise the player is asked to buy one, and if the item
      // is then in inventory the button is refreshed to "USE 1".
      if (item != null && item.getInventoryCount() > 0) {
        performAction(selectedInstance.id, action, true, new int[]{itemId});
      } else {
        Item it = core.techTree.getItem(itemId);

        // Returns without prompting when this check reports the item as invalid.
        if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
          return;
        }

        StringBuilder confirmMessage = new StringBuilder();
        confirmMessage.append("Do you want to buy 1 ").append(it.name);
        confirmMessage.append(" for ").append(it.pointsCost + " EC");

        ActivityUtils.showConfirmationDialog(this, confirmMessage.toString(), new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            core.purchaseManager.buyItem(itemId, 1, new ProgressCallbackPointsStoreFailure<JSONObject>("purchasing") {
              @Override
              public void onResult(JSONObject json) {
                PlayerItem item = core.accountStore.getInventory().getItem(itemId);
                if (item != null && item.getInventoryCount() > 0) {
                  setupButton(currMeter);
                }
              }
            });
          }
        });
      }
    }
    else {
      performAction(selectedInstance.id, action, true, null);
    }
  }

  public void onRoomButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showRoom(this);
  }

  public void onPetsButtonClicked(View view) {
    hamburgerMenuButtonClickEffect(view);
    showOwnPets(this);
  }

  // Open search activity
  @Override
  public boolean onSearchRequested() {
    // Starts the search screen and returns false.
    startActivityLogged(this, ActivityUtils.appIntent(SearchCommonActivity.class));
    return false;
  }

  /**
   * A null meter unfocuses every fragment. A meter off the current layer updates only the button.
   * Otherwise the matching fragment is focused and centred, clamped to the content. Example: a
   * fragment spanning 900 to 1100 in an 800-wide viewport scrolls to 600. A content width of 1600
   * allows at most 800, and a negative start becomes 0.
   */
  public void setCurrMeter(GroupMissionTarget.TargetMeter meter) {
    currMeter = meter;
    setupButton(meter);
    if (currMeter == null) {
      for (Map.Entry<String, PartyTaskFragment> entry : taskFragments.entrySet()) {
        PartyTaskFragment fragment = entry.getValue();
        fragment.setIsFocused(false);
      }
      return;
    }

    GroupMissionTarget targetInfo = this.guildProfile.groupMissionTargetInfo;

    if (currMeter.layer != targetInfo.getCurrentLayer().orElse(-1)) {
      return;
    }

    for (Map.Entry<String, PartyTaskFragment> entry : taskFragments.entrySet()) {
      PartyTaskFragment fragment = entry.getValue();
      fragment.setIsFocused(entry.getKey().equals(currMeter.identity()));
    }
    PartyTaskFragment fragment = taskFragments.get(currMeter.identity());
    if (fragment != null && fragment.getView() != null && partyScrollView.getChildAt(0) != null) {
      int rightX = fragment.getView().getRight();
      int leftX = fragment.getView().getLeft();
      int midX = (rightX + leftX) / 2;
      int startX = midX - (partyScrollView.getMeasuredWidth() / 2);
      if (startX < 0) {
        startX = 0;
      }
      int maxStartX = partyScrollView.getChildAt(0).getMeasuredWidth() - partyScrollView.getMeasuredWidth();
      if (startX > maxStartX) {
        startX = maxStartX;
      }

      partyScrollView.smoothScrollTo(startX, 0);
    }
  }

  /**
   * Writes a fixed `Logger.d` line, then starts the intent unless it is null.
   */
  public static void startActivityLogged(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }

  public class LogAdapter extends Injector.InjectorAdapter<LogViewHolder, GroupMissionBattleLog> {
    public LogAdapter(Context context, List<GroupMissionBattleLog> items) {
      super(context, R.layout.party_log_item, LogViewHolder.class, items);
    }

    /**
     * Progress is shown negated: a progress of -5 reads "+5". Messages containing "joined" get a
     * purple background with white text, and a progress of 0 hides the star and count. The avatar
     * is fetched for each member-stats entry whose `userId` matches the log.
     */
    @Override
    public void bindView(int index, GroupMissionBattleLog log, View view, ViewGroup viewGroup, LogViewHolder holder) {

      holder.logMessage.setText(log.shortMessage);
      holder.progressCount.setText("+" + Integer.toString(-1 * log.progress));
      if (log.message.contains("joined")) {
        holder.backgroundImg.setImageResource(R.drawable.purple_round_rect);
        holder.logMessage.setTextColor(getResources().getColor(R.color.white));
        holder.progressCount.setTextColor(getResources().getColor(R.color.white));
      } else {
        holder.backgroundImg.setImageResource(R.drawable.white_round_rect);
        holder.logMessage.setTextColor(getResources().getColor(R.color.black));
        holder.progressCount.setTextColor(getResources().getColor(R.color.black));
      }
      holder.starImg.setVisibility(log.progress == 0 ? View.GONE : View.VISIBLE);
      holder.progressCount.setVisibility(log.progress == 0 ? View.GONE : View.VISIBLE);

      for (Iterator<GroupMissionMemberStats> i = memberStatsList.iterator(); i.hasNext();) {
        Player aMemberStats = (GroupMissionMemberStats) i.next();

        if (aMemberStats.userId == log.userId) {
          core.mediaStore.fetchAvatarImage(aMemberStats.getPlayerAvatar(), true, holder.avaImg);
        }
      }

    }
  }

  /**
   * Holds the row views that `Injector` binds by id from `party_log_item`.
   */
  public static class LogViewHolder {
    @Injector.InjectView(R.id.start_img) ImageView starImg;
    @Injector.InjectView(R.id.log_message) MagicTextView logMessage;
    @Injector.InjectView(R.id.progress_count) MagicTextView progressCount;
    @Injector.InjectView(R.id.background_img) ImageView backgroundImg;
    @Injector.InjectView(R.id.avatar_img) CircleImageView avaImg;
  }
}
