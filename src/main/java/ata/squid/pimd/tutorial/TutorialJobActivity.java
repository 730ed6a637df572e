/*
 * Runs the scripted job step of the tutorial, with one hard-coded mission and a simulated result
 * instead of a server call. onLogin sets up the screen and calls refresh, which builds the mission
 * list and hands it to MissionAdapter. Pressing the mission's go button runs attemptMisson. That
 * adds 100 to the shared mastery field, shows a MissionResultFragment with a won result, and
 * registers this activity as its listener. Dismissing the fragment calls refresh again, and once
 * mastery reaches 100 back navigation is unlocked. A back press then moves on to
 * TutorialHomeActivity.
 */
package ata.squid.pimd.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.common.AmazingListView;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.mission.MissionResultListener;
import ata.squid.common.tutorial.TutorialActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.mission.MissionResultFragment;

import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TutorialJobActivity extends TutorialActivity implements MissionResultListener, ActivityNavigator {
    /**
     * Turns the mission list into mission_grid_item rows bound through MissionViewHolder; the
     * missions field holds the latest list, and it is copied into an Object list whenever the
     * contents are shown.
     */
    public class MissionAdapter extends AmazingAdapter<MissionViewHolder, Object> {
        private List<Mission> missions;
        public MissionAdapter(List<Mission> missions, Collection<Achievement> existentAchievements) {
            // The superclass gets a copy of the list; update then stores the list and showAll
            // pushes it again, so after construction the shown contents match missions.
            super(TutorialJobActivity.this, R.layout.mission_grid_item, MissionViewHolder.class, new ArrayList<Object>(missions));
            update(missions);
            showAll();
        }

        public void showAll() {
            updateContents(new ArrayList<Object>(missions));
        }

        /**
         * refresh calls this when the adapter already exists, replacing the stored list and the
         * displayed contents together.
         */
        public void update(List<Mission> missions) {
            this.missions = missions;
            showAll();
        }

        @Override
        public void bindView(int position, final Object itemAtPos, View container, ViewGroup parent, final MissionViewHolder holder) {
            // Items that are not a Mission are left unbound.
            if (itemAtPos instanceof Mission) {
                final Mission mission = (Mission)itemAtPos;
                holder.title.setText(mission.title);
                holder.mastery.setText(ActivityUtils.tr(R.string.mission_grid_mastery, mission.mastery));
                // A range is shown only when the rewards differ: 66 and 100 give "66 - 100", and
                // equal rewards show a single number.
                if (mission.minReward != mission.maxReward) {
                    holder.payout.setText(TunaUtility.formatDecimal(mission.minReward) + " - " + TunaUtility.formatDecimal(mission.maxReward));
                } else {
                    holder.payout.setText(TunaUtility.formatDecimal(mission.minReward));
                }
                // Difficulty is 1-based, so difficulty 1 reads entry 0 of both the label array and
                // the colour array; the colour falls back to 0 if that entry is not a colour.
                holder.difficulty.setText(getResources().getStringArray(R.array.mission_difficulty_strings)[mission.difficulty-1]);
                holder.difficulty.setTextColor(getResources().obtainTypedArray(R.array.mission_difficulty_colors).getColor(mission.difficulty-1, 0));
                holder.description.setText(mission.description);

                /* Tutorial stuff is different */
                holder.progress.setProgress(mastery);
                // At 100 or more the job is done, so the tutorial arrow moves to the action bar
                // home button and go is disabled; below 100 the arrow points at the go button.
                if (mastery >= 100) {
                    if (actionBar != null) {
                        TutorialArrowHelper.setTutorialArrow(TutorialJobActivity.this, tutorialArrow, actionBar.findViewById(R.id.actionbar_home_btn), content, "POSITION_BOTTOM");
                    }
                    holder.goButton.setEnabled(false);
                }
                else {
                    TutorialArrowHelper.setTutorialArrow(TutorialJobActivity.this, tutorialArrow, holder.goButton, content, "POSITION_BOTTOM");
                }

                // Type is also 1-based: the type 2 mission built in refresh takes image index 1.
                final TypedArray imagesArray = getResources().obtainTypedArray(R.array.mission_type_images);
                holder.image.setImageDrawable(imagesArray.getDrawable(mission.type-1));

                holder.goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptMisson(mission, holder);
                    }
                });
            }
        }
    }

    /**
     * Base holder whose title and description views are injected by id; MissionViewHolder adds the
     * remaining row views.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.mission_grid_item_title)       public TextView title;
        @Injector.InjectView(R.id.mission_grid_item_description) public TextView description;
    }

    public static class MissionViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.mission_grid_item_image)      public ImageView image;
        @Injector.InjectView(R.id.mission_grid_item_payout)     public TextView payout;
        @Injector.InjectView(R.id.mission_grid_item_mastery)    public TextView mastery;
        @Injector.InjectView(R.id.mission_grid_item_progress)   public ProgressBar progress;
        @Injector.InjectView(R.id.mission_grid_item_go)         public Button goButton;
        @Injector.InjectView(R.id.mission_grid_item_difficulty) public TextView difficulty;
    }

    /**
     * Created on the first refresh and reused by later ones.
     */
    private MissionAdapter adapter;

    @Injector.InjectView(saveState = true, value = R.id.mission_grid)
    private AmazingListView missionList;
    @Injector.InjectView(R.id.content)
    private RelativeLayout content;
    @Injector.InjectView(R.id.tutorial_arrow)
    private ImageView tutorialArrow;

    /**
     * Tutorial job progress, starting at 0; each attempt adds 100, so a single attempt reaches the
     * 100 threshold used throughout.
     */
    private int mastery = 0;

    /**
     * Set in refresh once mastery is at least 100; handleBackPress navigates only when it is true.
     */
    private boolean allowBack = false;

    /**
     * The layout must be set before the findViewById calls below; refresh runs last, so the list
     * is built on a fully prepared screen.
     */
    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();

        setContentViewWithBareActionBarShell(R.layout.tutorial_mission_grid);

        if (actionBar != null) {
            actionBar.setTitle("Jobs");
            // The home button is routed through the back dispatcher, so it behaves as a back
            // press.
            actionBar.setHomeAction(new ActionBar.AbstractAction(ata.squid.common.R.drawable.actionbar_home_enabled) {
                @Override
                public void performAction(View view) {
                    getOnBackPressedDispatcher().onBackPressed();
                }

                @Override
                public void setView(View ourView) { }
            });
        }

        ImageView miniAvatar = findViewById(R.id.player_stats_mini_avatar);
        Intent myIntent = getIntent();
        // The avatar id comes from the launching intent's extras and is passed to
        // fetchAvatarImage.
        int avatar = myIntent.getExtras().getInt("avatar");
        if (miniAvatar != null) {
            core.mediaStore.fetchAvatarImage(3, avatar, 0L, true, miniAvatar);
        }
        ProgressBar soldiersP = findViewById(R.id.soldiers_progress);
        ProgressBar spiesP = findViewById(R.id.spies_progress);
        // The header shows fixed tutorial values: both bars are full and their amount labels are
        // hidden.
        soldiersP.setProgress(100);
        spiesP.setProgress(100);
        View soldierAmount = findViewById(R.id.soldiers_amount);
        View spiesAmount = findViewById(R.id.spies_amount);
        soldierAmount.setVisibility(View.GONE);
        spiesAmount.setVisibility(View.GONE);

        metricsManager.pingTutorial(this.getResources().getString(R.string.tutorial2_job_screen));

        refresh();
    }

    /**
     * Trace from a fresh start: mastery goes from 0 to 100, and the result reports previousMastery
     * 0, mastery 100 and winnings 100. mission.mastery is updated to match.
     */
    private void attemptMisson(final Mission mission, final MissionViewHolder holder) {
        mastery += 100;

        MissionResult missionResult = new MissionResult();
        missionResult.won = true;
        missionResult.story = " You got PAID! (and about a million phone numbers)";
        missionResult.missionId = 0;
        missionResult.unitsLost = 0;
        missionResult.unitAttackLost = 0;
        missionResult.unitSpyAttackLost = 0;
        missionResult.mastery = mastery;
        missionResult.previousMastery = 0;
        missionResult.winnings = 100;

        mission.mastery = mastery;

        holder.mastery.setText(ActivityUtils.tr(R.string.mission_grid_mastery, mastery));
        // Posting defers the bar update until the bar's queued UI work runs, after the label above
        // has changed.
        holder.progress.post(new Runnable(){
            @Override
            public void run() {
                holder.progress.setProgress(mission.mastery);
            }
        });

        metricsManager.pingTutorial(this.getResources().getString(R.string.tutorial2_do_job));
        // This is true after the first attempt, since mastery starts at 0. It hides the arrow and
        // disables go at once, before the dismissal refresh rebinds the row.
        if (mastery >= 100) {
            tutorialArrow.setVisibility(View.GONE);
            holder.goButton.setEnabled(false);
        }

        MagicTextView goldAmount = findViewById(R.id.gold_amount);
        // The gold label is set to a fixed 500, the same value handleBackPress passes on as
        // gold_amount.
        long temp = 500;
        goldAmount.setText(TunaUtility.formatDecimal(temp));

        // Registering this activity makes the fragment's dismissal call onMissionDismiss, which
        // drives the next refresh.
        MissionResultFragment missionResultFragment = (MissionResultFragment) MissionResultFragment.newInstance(missionResult);
        missionResultFragment.addListener(this);
        // show throws IllegalStateException if the fragment manager has already saved its state.
        // It is swallowed here, so no dialog appears, showTutorialArrow is skipped and this
        // fragment sends no dismissal callback.
        try {
            missionResultFragment.show(getSupportFragmentManager(), MissionResultFragment.class.getName());
            missionResultFragment.showTutorialArrow(true);
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Rebuilds the single hard-coded mission with the current mastery. Past the threshold it shows
     * the completion toast and allows back, then creates or updates the adapter.
     */
    private void refresh() {
        List<Mission> missions = new ArrayList<Mission>();
        Mission mission = new Mission();
        mission.id = 0;
        mission.type = 2;
        mission.title = "Freshers Week";
        mission.description = " It's Freshers Week, and they need people to hand out complimentary day-planners.";
        mission.minReward = 66;
        mission.maxReward = 100;
        mission.difficulty = 1;
        mission.mastery = mastery;
        missions.add(mission);

        // The toast shows on every refresh while mastery is at least 100, so every dismissal after
        // the job is done shows it.
        if (mastery >= 100) {
            final Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            View toastView = LayoutInflater.from(this).inflate(R.layout.job_complete_toast, null);
            toast.setView(toastView);
            toast.show();
            allowBack = true;
        }

        if(adapter == null) {
            adapter = new MissionAdapter(missions, core.techTree.getAchievements().values());
        } else {
            adapter.update(missions);
        }

        // The adapter is reattached on every refresh, even when it was reused.
        missionList.setAdapter(adapter);
        adapter.notifyNoMorePages();
    }

    /**
     * The result is ignored; progress was already applied in attemptMisson.
     */
    @Override
    public void onMissionResult(MissionResult result) {}

    @Override
    public void onMissionDismiss() {
        // The refresh runs first, so allowBack is already set when the finish ping is sent.
        refresh();
        if (mastery >= 100) {
            metricsManager.pingTutorial(this.getResources().getString(R.string.tutorial2_finish_job));
        }
    }

    @Override
    public void onPetsButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    @Override
    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    @Override
    public boolean handleBackPress() {
        // Returns true on every path; while allowBack is false, no navigation is started.
        if(allowBack) {
            Intent intent = new Intent(this, TutorialHomeActivity.class);
            if (getIntent().getExtras() != null ) {
                intent.putExtras(getIntent().getExtras());
            }
            // The incoming extras are copied first, so these two puts override any gold_amount or
            // home_type keys they carried.
            intent.putExtra("gold_amount", 500);
            intent.putExtra("home_type", "collect");
            TutorialJobActivity.startActivityLogged(this, intent);
            // finish removes this screen, so the tutorial does not return to the job step.
            finish();
        }
        return true; }

    /**
     * Logs the call, then starts the activity; a null intent is ignored after logging.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }
}
