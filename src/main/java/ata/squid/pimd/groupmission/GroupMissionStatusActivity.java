/*
 * Drives the live group-mission status screen on top of a shared base activity, supplying its own
 * health, phase and timer panel controllers and a notice list. When the target becomes ready it
 * fills the header, starts or resumes a battle-log poll and requests member stats once. Each log
 * batch the poll delivers goes both into a local list and into the notice adapter. Each target
 * update works out a phase from the health boundaries, and a phase change posts the last phase's
 * end story and the new target's start story. Pause, stop and target expiry pause the log poll,
 * and the help button shows a popup fed with the gathered logs and stats.
 */
package ata.squid.pimd.groupmission;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.PollingConnection;
import ata.core.clients.RemoteClient;
import ata.core.util.DebugLog;
import ata.squid.common.groupmission.GroupMissionStatusCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.GroupMissionManager;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.party.PartyInfoPopUpFragment;

import com.google.common.collect.ImmutableList;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupMissionStatusActivity extends GroupMissionStatusCommonActivity implements ActivityNavigator {

    @Injector.InjectView(R.id.gm_notice_list) private ListView noticeList;
    @Injector.InjectView(R.id.gm_details_button) private View detailsButton;
    @Injector.InjectView(R.id.gm_mission_image) private ImageView missionImage;
    @Injector.InjectView(R.id.timer_label) private TextView timerLabel;
    @Injector.InjectView(R.id.gm_instance_title) private TextView instanceTitle;
    @Injector.InjectView(R.id.gm_brief_description) private TextView briefDescription;

    private GroupMissionNotificationAdapter noticeAdapter;
    /**
     * Starts at -1 so the first updateTarget always counts as a phase change, because
     * getPhaseForTarget never returns a negative value.
     */
    private int currentPhase = -1;
    /**
     * Holds the completion story of the phase in progress until the phase changes. It is null
     * before the first target, so no end story is posted then.
     */
    private String completionStory;
    private GroupMissionManager.LogPoll logPoll;
    private PartyInfoPopUpFragment popUpFragment;
    /**
     * Grows with every batch the log poll delivers and is handed whole to the info popup.
     */
    private ArrayList<GroupMissionBattleLog> logs = new ArrayList<>();
    /**
     * Replaced, not merged, each time a member-stats request succeeds.
     */
    protected List<GroupMissionMemberStats> memberStatsList = new ArrayList<>();

    // FOR "LOGS"
    private final RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>> callback = new RemoteClient.Callback<ImmutableList<GroupMissionBattleLog>>() {

        // Keeps the popup's log list and the on-screen notice list in step by appending the same
        // batch to both.
        @Override
        public void onSuccess(ImmutableList<GroupMissionBattleLog> result) throws RemoteClient.FriendlyException {
            logs.addAll(result);
            noticeAdapter.addBattleLog(result);
        }

        // A failed fetch leaves both logs and the notice list unchanged.
        @Override
        public void onFailure(RemoteClient.Failure failure) {
        }
    };

    /**
     * Passes the instance id under "instance_id", which GroupMissionStatusDetailsActivity.onLogin
     * reads back to look up the same instance.
     */
    public void showDetails(View v){
        Intent intent = new Intent(this, GroupMissionStatusDetailsActivity.class);
        intent.putExtra("instance_id", instance.id);
        startActivityLogged(this, intent);
    }

    @Override
    public boolean useGracefulNoEffect() {
        return false;
    }

    /**
     * Counts how many leading boundaries the health is at or below. Multiplying current by 100 and
     * each boundary by max compares percentages without dividing. For example, boundaries [75, 50,
     * 25], max 200 and current 90 give 9000, which is at or below 15000 and 10000 but not 5000, so
     * the phase is 2. A null list or one with fewer than two entries gives phase 0.
     */
    private static int getPhaseForTarget(GroupMissionTarget target, ImmutableList<Integer> healthBoundaries) {
        GroupMissionTarget.TargetMeter meter = target.meters.health;
        int currentPct = meter.current * 100;
        int maxTotal = meter.max;
        int phase;
        if (healthBoundaries == null || healthBoundaries.size() < 2) {
            phase = 0;
        } else {
            // if greater than first boundary (or all), it's phase 0, etc
            phase = 0;
            while(phase < healthBoundaries.size() && currentPct <= healthBoundaries.get(phase)*maxTotal) {
                ++phase;
            }
        }
        return phase;
    }

    /**
     * Builds the popup once and then refreshes its logs and leaderboard on every call. It shows
     * whatever member stats have arrived so far, and show is skipped while the fragment is already
     * added.
     */
    private void showInfoPopup() {

        if (null == this.popUpFragment) {
            popUpFragment = PartyInfoPopUpFragment.newInstance(instance,
                    core.accountStore.getPlayer().userId, false);
        }

        if (logs != null) {
            popUpFragment.updateLogList(logs);
        }

        if (memberStatsList != null) {
            popUpFragment.updateLeaderboard(memberStatsList);
        }

        if (!popUpFragment.isAdded()) {
            popUpFragment.show(getSupportFragmentManager(), "info-pop-up");
        }
    }


    @Override
    public HealthPanelViewController createHealthPanelController(View v) { return new HealthPanelViewController(v); }
    @Override
    public PhasePanelViewController createPhasePanelController(View v) { return new PhasePanelViewController(v); }
    @Override
    public TimerViewController createTimerPanelController(View v) {
        // Uses this screen's own timer label and ignores title updates, so the label shows only
        // the time.
        return new TimerViewController(timerLabel, v, TimerViewController.class) {
            @Override
            public void updateTimerTitleLabel(String title) {
                // nothing
            }
        };
    }

    /**
     * The health bar shows damage dealt rather than health left, for example max 1000 and current
     * 400 give progress 600.
     */
    public class HealthPanelViewController extends GroupMissionStatusCommonActivity.HealthPanelViewController {
        public HealthPanelViewController(View v) {
            super(v, HealthPanelViewController.class);
        }

        @Override
        public void updateWithTarget(GroupMissionTarget target) {
            GroupMissionTarget.TargetMeter health = target.meters.health;
            healthBar.setMax(health.max);
            healthBar.setProgress(health.max - health.current);
        }
    }

    public static class PhasePanelViewController extends GroupMissionStatusCommonActivity.PhasePanelViewController {
        @Injector.InjectView(R.id.gm_target_health_meter) private View healthMeter;

        private final MeterViewController healthController = new MeterViewController(healthMeter);


        public PhasePanelViewController(View v) {
            super(v, PhasePanelViewController.class);
        }

        /** Top level meter is health so we update that. */
        @Override
        public void updateMeters(GroupMissionTarget target) {
            super.updateMeters(target);

            // boss's health
            healthController.updateWithMeter(target.meters.health);

            // progress within current phase
            if (target.healthBoundaries == null) {
                // Only the progress is reset here, so the max stays at the health max set by
                // updateWithMeter and the bar reads empty.
                healthController.statsBar.setProgress(0);
            } else {
                ArrayList<Integer> boundaries = new ArrayList<Integer>(target.healthBoundaries);
                // The leading 100 makes the first segment start at 0% damage.
                boundaries.add(0, 100); // 100% phase 0's min
                GroupMissionTarget.TargetMeter h = target.meters.health;
                // This is the damage taken as a percentage, computed in float so fractions
                // survive. For example, health 40/100 gives 60.
                float pct = (100.f - (float)h.current / (float)h.max * 100.f);
                float min = 0;
                float max = 1;

                // Walks the segments and keeps the last one whose start is at or below pct. For
                // example, with [100, 75, 50, 25] and pct 60, segment starts 0, 25 and 50 all
                // qualify, so min ends at 10 and max at 25.
                for(int i = 0; i < boundaries.size()-1; ++i) {
                    float minBoundary = 100-boundaries.get(i);
                    if(pct >= minBoundary) {
                        float maxBoundary = 100-boundaries.get(i+1);
                        min = pct - minBoundary;
                        max = maxBoundary - minBoundary;
                    } else {
                        break;
                    }
                }
                // The int casts truncate, so 10.6% into a phase shows as 10.
                healthController.statsBar.setMax((int)max);
                healthController.statsBar.setProgress((int)min);
            }
        }

        @Override
        public MeterViewController createMeterController(ViewGroup parent, int type) {
            return new MeterViewController(R.layout.group_mission_statsmeter, parent);
        }
    }

    /**
     * Handles one meter row, choosing its bar's drawable by action type and setting its checkbox's
     * level.
     */
    public static class MeterViewController extends GroupMissionStatusCommonActivity.MeterViewController {
        // Just deal w/checkbox and use a single meter.
        // The only layouts we use are large and small
        @Injector.InjectView(R.id.gm_target_stats_checkbox) private ImageView checkbox;
        /**
         * -1 means no drawable has been chosen yet, so the first meter whose type differs triggers
         * a swap.
         */
        int currentType = -1;

        private MeterViewController(View v) {
            super(v, MeterViewController.class);
        }
        public MeterViewController(int layoutId, ViewGroup parent) {
            super(parent, layoutId, MeterViewController.class);
        }

        /**
         * Copies the old progress layer's bounds onto the new one so the new layer starts out at
         * the same size. Both drawables are expected to be LayerDrawables with an
         * android.R.id.progress layer.
         */
        private void setProgressDrawable(LayerDrawable drawable) {
            LayerDrawable old = (LayerDrawable)statsBar.getProgressDrawable();
            Drawable oldProgress = old.findDrawableByLayerId(android.R.id.progress);
            Rect bounds = oldProgress.getBounds();

            Drawable newProgress = drawable.findDrawableByLayerId(android.R.id.progress);
            newProgress.setBounds(bounds);

            statsBar.setProgressDrawable(drawable);
        }

        @Override
        public void updateWithMeter(GroupMissionTarget.TargetMeter meter) {
            super.updateWithMeter(meter);
            // Like the health panel, progress is max minus current, showing damage rather than
            // health left.
            statsBar.setProgress(meter.max - meter.current);

            // The swap runs only when the meter type changes, but the drawable is chosen by
            // actionType wrapped to the array size. For example, actionType 5 with four entries
            // picks index 1.
            if(meter.type != currentType) {
                TypedArray drawables = SquidApplication.sharedApplication.getResources().obtainTypedArray(R.array.gm_progress_bars);
                setProgressDrawable((LayerDrawable) drawables.getDrawable(meter.actionType % drawables.length()));
                currentType = meter.type;
            }

            // Not every meter layout has the checkbox, so both the view and its drawable are
            // checked first.
            if(null != checkbox && null != checkbox.getDrawable()) {
                if(meter.current == 0) {
                    // strike through, means dead
                    checkbox.getDrawable().setLevel(1);
                } else {
                    // empty checkbox
                    checkbox.getDrawable().setLevel(0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it already exists when onLogin attaches it to the list and when poll
        // callbacks add to it.
        noticeAdapter = new GroupMissionNotificationAdapter(this);
    }

    @Override
    public void onPause() {
        // Pausing here and again in onStop means the poll stops however the screen leaves the
        // foreground.
        if (logPoll != null) {
            logPoll.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != this.logPoll) {
            logPoll.pause();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        // The adapter is attached only after login, once the views are available.
        noticeList.setAdapter(noticeAdapter);
    }

    @Override
    public void updateTarget(GroupMissionTarget target) {
        super.updateTarget(target);

        // Health boundaries are read from the target itself on each update, so a new target can
        // bring a different phase layout.
        int newPhase = getPhaseForTarget(target, target.healthBoundaries);
        if(newPhase != currentPhase) {
            if(null != completionStory) {
                // finished phase
                noticeAdapter.addEndStory(completionStory);
            }
            // starting new target
            noticeAdapter.addStartStory(target);
            // set up with new completion story
            currentPhase = newPhase;
            completionStory = target.completionStory;
        }
    }

    @Override
    public void updateWithFightResult(GroupMissionFightResult result) {
        super.updateWithFightResult(result);
        // Pairs the fight result with the last action from the fight delegate so the notice can
        // show both.
        noticeAdapter.setResult(result, fightDelegate.getLastAction());
    }

    @Override
    public void groupMissionTargetExpired() {
        if (targetTimeRemainedPanel.getVisibility() != View.VISIBLE) {
            targetTimeRemainedPanel.setVisibility(View.VISIBLE);
        }

        if (targetProgressPanel.getVisibility() != View.VISIBLE) {
            targetProgressPanel.setVisibility(View.VISIBLE);
        }

        if (null != instance) {
            core.mediaStore.fetchGroupMissionBackgroundImage(instance.groupMissionId, targetBackground);
            setTitle(instance.groupMissionTitle);
        }

        if (userInstancePoll != null) {
            userInstancePoll.pause();
        }

        if (null != logPoll) {
            logPoll.pause();
        }

        targetTimer.clear();

        if (detailsButton != null) {
            detailsButton.setEnabled(false);
        }

        if (null != timeRemainedController && timeRemainedController.timerLabel != null) {
            timeRemainedController.timerLabel.setText("FINISHED");
        }
    }


    @Override
    public void groupMissionTargetBecomeReady() {
        super.groupMissionTargetBecomeReady();

        detailsButton.setEnabled(true);
        // Clips the mission image to a rounded rectangle whose radius comes from a dimension
        // resource.
        missionImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), getResources().getDimension(R.dimen.party_header_image_border_radius));
            }
        });
        missionImage.setClipToOutline(true);
        core.mediaStore.fetchGroupMissionImage(instance.groupMissionId, true, missionImage);
        instanceTitle.setText(instance.groupMissionTitle);
        briefDescription.setText(instance.briefDescription);

        // The poll is created once and reused whenever the target becomes ready again. Only the
        // instance id is reset before resuming.
        if (null == logPoll) {
            logPoll = core.groupMissionManager.makeLogPoll(core.groupMissionLogPingRate, callback);
        }
        try {
            logPoll.setInstanceId(instance.id);
            logPoll.resume();
        } catch (PollingConnection.ShutdownException e) {
            // Dropping a poll that has shut down lets the next ready event build a fresh one.
            logPoll = null;
        }

        // Runs on each ready event. A success replaces memberStatsList, which showInfoPopup reads
        // later, while a failure is only logged.
        core.groupMissionManager.instanceGetMemberStats(instance.id, new RemoteClient.Callback<ImmutableList<GroupMissionMemberStats>>() {

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                DebugLog.e(Injector.getTag(), "Error getting member stats");
            }

            @Override
            public void onSuccess(ImmutableList<GroupMissionMemberStats> result) {
                GroupMissionStatusActivity.this.memberStatsList = new ArrayList<>(result);
            }
        });
    }


    /* HAMBURGER MENU CALLBACKS */

    public void onPetsButtonClicked(View view) {
        // Plays the menu click effect before navigating.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    @Override
    public void onHelp(View view){
        showInfoPopup();
    }


    /**
     * Logs a fixed message before starting the activity. A null intent is logged and then ignored.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if(intent == null) return;
        
        context.startActivity(intent);
    }
}
