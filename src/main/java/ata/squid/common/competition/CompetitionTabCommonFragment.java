/*
 * Base fragment for one competition tab, handling view lookup, data fetching, the countdown timer
 * and list sizing shared by its subclasses. It observes the CompetitionStore from onCreateView;
 * store updates refresh the rank text and view visibility. Data is fetched when the tab resumes
 * while it is the pager's selected page, or when the activity calls onTabAppear after a page
 * change. The needsDataFetch flag, set again on pause, stops these two paths from both fetching.
 * updateView builds the subclass adapters, sizes the lists, loads the splash images and starts the
 * timer whose ticks rewrite timerText.
 */
package ata.squid.common.competition;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.SquareImageView;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.ObserverFragment;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.common.widget.SquidListView;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.stores.CompetitionStore;

import com.qwerjk.better_text.MagicTextView;

import java.util.List;

import org.json.JSONObject;

/**
 * A helper class to set up common functionality of the different types of competition fragments
 *
 */
public abstract class CompetitionTabCommonFragment extends BaseFragment implements ObservableTickableTimer.TickableTimerObserver {
    public static final float COMPETITION_FRAGMENT_WIDTH = 411f;
    public static final float COMPETITION_PROGRESS_BAR_WIDTH = 351f;

    // Distance in pixels of how far to extend breakpoints line outside the progress bar
    public static final float COMPETITION_PROGRESS_BAR_BREAKPOINT_OFFSET = 40f;

    // Values for size to expand GridView due bottom of List view container being covered by mini chat overlay
    public static final float MINI_CHAT_HEIGHT = 105f;

    public CompetitionInstance competitionInstance;

    //region Views
    public ScrollView competitionDetailsView;
    public RelativeLayout competitionLeaderboardView;
    public RecyclerView competitionLeaderboardList;
    public ImageView splashBg;
    public ImageView splashThumbnail;
    public MagicTextView timerText;
    public MagicTextView leaderboardPlacementText;
    public MagicTextView pointsDescriptionText;
    public MagicTextView taskTypeTitleText;
    public ConstraintLayout progressView;
    public ProgressBar progressBar;
    public HorizontalScrollView progressBarScrollView;
    public FrameLayout progressBarBreakpointContainer;
    public ImageView progressBarLeftArrow;
    public ImageView progressBarRightArrow;
    public SquidListView competitionTasksView;
    public SquidListView competitionRewardsView;
    public RelativeLayout collectRewardsView;
    public MagicTextView collectRewardsBtn;
    public ImageView battlePassLockIcon;
    //endregion

    private ObservableTickableTimer competitionTimeRemaining = new ObservableTickableTimer();

    /**
     * Set in onAttach only for a CompetitionCommonActivity host and nulled on detach and destroy,
     * so every use checks it for null.
     */
    protected CompetitionCommonActivity activity;

    protected CompetitionTasksCommonAdapter competitionTasksAdapter;
    protected CompetitionRewardsCommonAdapter competitionRewardsAdapter;

    /**
     * Cached by updateView for onTick; stays null until an instance with progress has been shown.
     */
    private UserCompetition competitionProgress;

    /**
     * True until a fetch runs; onPause sets it back so the next resume or appearance fetches
     * again.
     */
    private boolean needsDataFetch = true;

    /**
     * No-op hooks; subclasses build their adapters and load tab-specific data here.
     */
    public void createTabDataAdapter() {}

    public void fetchData() {}

    /**
     * getCount and getItem read the protected list rather than ArrayAdapter's own storage; a null
     * list counts as zero items, so no getItem calls are made before a subclass assigns it.
     */
    public class CompetitionTasksCommonAdapter extends ArrayAdapter<CompetitionAction> {
        protected List<CompetitionAction> competitionTasks;

        public CompetitionTasksCommonAdapter(Context context){
            super(context, R.layout.competition_task_list_item);
        }

        @Override
        public int getCount() { return competitionTasks != null ? this.competitionTasks.size() : 0; }

        @Override
        public CompetitionAction getItem(int position) { return this.competitionTasks.get(position); }
    }

    public class CompetitionRewardsCommonAdapter extends ArrayAdapter<CompetitionReward> {
        protected List<CompetitionReward> competitionRewards;

        public CompetitionRewardsCommonAdapter(Context context) {
            super(context, R.layout.competition_rewards_list_item);
        }

        @Override
        public int getCount() { return competitionRewards != null ? this.competitionRewards.size() : 0; }

        @Override
        public CompetitionReward getItem(int position) { return this.competitionRewards.get(position); }
    }

    /**
     * Item count follows the protected rewards list, zero while it is null; binding is left to
     * subclasses.
     */
    public class RewardImagesCommonAdapter extends RecyclerView.Adapter<RewardImageViewHolder> {
        protected List<Reward> rewards;

        @Override
        public int getItemCount() { return rewards != null ? rewards.size() : 0; }

        @Override
        public void onBindViewHolder(@NonNull RewardImageViewHolder holder, int position) {}

        @NonNull
        @Override
        public RewardImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) { return null; }
    }

    /**
     * Looks up the three child views once by id so binding doesn't repeat findViewById.
     */
    public static class RewardImageViewHolder extends RecyclerView.ViewHolder {
        public SquareImageView rewardImage;
        public LinearLayout rewardQuantityContainer;
        public MagicTextView rewardQuantity;

        public RewardImageViewHolder(View rewardImageView) {
            super(rewardImageView);
            rewardImage = rewardImageView.findViewById(R.id.reward_image);
            rewardQuantityContainer = rewardImageView.findViewById(R.id.reward_quantity_container);
            rewardQuantity = rewardImageView.findViewById(R.id.reward_quantity);
        }
    }

    ObserverFragment.Observes<CompetitionStore> competitionStoreObserves = new BaseObserves<CompetitionStore>() {
        @Override
        public void onUpdate(CompetitionStore store, Object data) {
            // Reads competitionInstance without a check, so it must be assigned before the store
            // can report an update.
            int instanceId = competitionInstance.instanceId;

            UserCompetition uc = store.competitionProgresses.get(instanceId);

            // Progress views exist only after onViewCreated, and an instance without a progress
            // entry has none to show, so those updates are skipped; updateViewVisibility still runs.
            if (competitionDetailsView != null && uc != null) {
                updateProgressData(uc);
            }
            updateViewVisibility();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Registered before onViewCreated finds the views, which is why the observer checks
        // competitionDetailsView.
        observe(core.competitionStore, competitionStoreObserves);
        return inflater.inflate(R.layout.competition_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //region Initializing resources
        competitionLeaderboardView = view.findViewById(R.id.competition_leaderboard);
        competitionLeaderboardList = view.findViewById(R.id.competition_leaderboard_list);
        competitionDetailsView = view.findViewById(R.id.competition_details);
        splashBg = view.findViewById(R.id.competition_details_splash_bg);
        splashThumbnail = view.findViewById(R.id.competition_details_splash_thumbnail);
        timerText = view.findViewById(R.id.competition_time_remaining_timer_text);
        leaderboardPlacementText = view.findViewById(R.id.competition_details_leaderboard_placement);
        taskTypeTitleText = view.findViewById(R.id.competition_details_task_type_title);
        progressView = view.findViewById(R.id.competition_progress_view);
        pointsDescriptionText = view.findViewById(R.id.competition_points_description);
        progressBar = view.findViewById(R.id.competition_progress_bar);
        progressBarScrollView = view.findViewById(R.id.competition_progress_bar_scroll_view);
        progressBarBreakpointContainer = view.findViewById(R.id.progress_bar_breakpoint_container);
        progressBarLeftArrow = view.findViewById(R.id.progress_bar_left_arrow);
        progressBarRightArrow = view.findViewById(R.id.progress_bar_right_arrow);
        competitionTasksView = view.findViewById(R.id.competition_tasks);
        competitionRewardsView = view.findViewById(R.id.competition_rewards);
        collectRewardsView = view.findViewById(R.id.competition_collect_rewards_btn_bg);
        collectRewardsBtn = view.findViewById(R.id.competition_collect_rewards_btn);
        battlePassLockIcon = view.findViewById(R.id.competition_battle_pass_lock_icon);
        //endregion

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Other pages the pager has created and resumed skip the fetch here; they fetch later
        // through onTabAppear when selected.
        if (activity != null && activity.isCurrentTab(this)) {
            fetchCompetitionGameState();
            fetchData();
            this.needsDataFetch = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Forces a refetch on the next resume or tab appearance.
        needsDataFetch = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this.competitionTimeRemaining != null) {
            this.competitionTimeRemaining.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.activity = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() { return CreationExtras.Empty.INSTANCE; }

    @Override
    public void onTick() {
        // The timer can tick before updateView has cached progress or after the views are
        // released, so all three are checked.
        if (competitionProgress != null && competitionInstance != null && timerText != null) {
            CompetitionUtils.adjustTimerTextView(competitionInstance, competitionProgress, timerText);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any other host leaves activity null, which skips the fetch in onResume and the splash
        // sizing in updateView.
        if (context instanceof CompetitionCommonActivity) {
            this.activity = (CompetitionCommonActivity) context;
        }
    }

    /**
     * Default layout shows only the leaderboard; subclasses override to show details. Needs the
     * views from onViewCreated, since it dereferences them.
     */
    public void updateViewVisibility() {
        //region Hide details, collect rewards and lock icon
        this.competitionDetailsView.setVisibility(View.GONE);
        this.collectRewardsView.setVisibility(View.GONE);
        this.battlePassLockIcon.setVisibility(View.GONE);
        //endregion

        //region Show leaderboard view
        this.competitionLeaderboardView.setVisibility(View.VISIBLE);
        //endregion
    }

    /**
     * Sizes a list to fit every row, deferred to the next layout pass; the listener removes itself
     * first so it runs once. Height is padding plus each row measured with unspecified
     * constraints, plus one divider between each pair of rows. Example: padding 10 and 10, three
     * 50px rows, 2px divider gives 20 + 150 + 2*2 = 174, or 279 with the mini chat allowance.
     */
    public void setListViewHeightBasedOnChildren(final SquidListView listView, boolean layoutBottomSheetBottom) {
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                Adapter listAdapter = listView.getAdapter();
                if (listAdapter == null) {
                    return;
                }

                int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

                // Extra room so the last list item isn't covered at the bottom
                if (layoutBottomSheetBottom) {
                    // Compound assignment truncates the float sum back to int, adding exactly 105.
                    params.height += MINI_CHAT_HEIGHT;
                }

                listView.setLayoutParams(params);
            }
        });
    }

    public void updateLeaderboardPlacementText() {
        int competitionInstanceId = competitionInstance.instanceId;
        Competition c = competitionInstance.getCompetition();
        UserCompetition uc = core.competitionStore.competitionProgresses.get(competitionInstanceId);
        int placement = uc != null ? uc.progress.rank : 0;
        // Rank 0 means unranked, as is an instance without progress; dorm battles also hide a
        // rank while the score is still 0.
        if (placement == 0 || (c.isDormBattle() && uc.progress.score == 0)) {
            leaderboardPlacementText.setVisibility(View.GONE);
        } else {
            leaderboardPlacementText.setVisibility(View.VISIBLE);
            leaderboardPlacementText.setText(ActivityUtils.tr(R.string.competition_rank, placement));
        }
    }

    /**
     * Base refresh only updates the rank text; subclasses extend it for their own progress views.
     */
    public void updateProgressData(UserCompetition uc) {
        updateLeaderboardPlacementText();
    }

    /**
     * Adapters are created first so setAdapter receives the subclass's instances; list heights
     * settle on the next layout pass.
     */
    public void updateView() {
        createTabDataAdapter();

        updateViewVisibility();

        this.competitionTasksView.setAdapter(competitionTasksAdapter);
        setListViewHeightBasedOnChildren(this.competitionTasksView, false);

        this.competitionRewardsView.setAdapter(competitionRewardsAdapter);
        setListViewHeightBasedOnChildren(this.competitionRewardsView, true);

        int competitionInstanceId = competitionInstance.instanceId;

        DisplayMetrics dm = new DisplayMetrics();
        if (activity != null) {
            Display dsp = activity.getWindowManager().getDefaultDisplay();
            dsp.getMetrics(dm);

            // Integer sizes from the screen: a 1080x2400 display gives a 480px background, and a
            // 540px wide thumbnail whose height is 1080*102/314 = 350 after truncation.
            splashBg.getLayoutParams().height = (dm.heightPixels / 5);
            splashThumbnail.getLayoutParams().height = dm.widthPixels * 102 / 314;
            splashThumbnail.getLayoutParams().width = (dm.widthPixels / 2);
        }

        // The task title is set before the progress check, so it appears even when the instance
        // has no progress entry.
        Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);

        String taskTypeTitle = competition.properties.taskTypeTitle;
        if (taskTypeTitle != null) {
            taskTypeTitleText.setText(taskTypeTitle);
        }

        competitionProgress = core.competitionStore.competitionProgresses.get(competitionInstanceId);

        // Without progress the images, timer and button background stay unset.
        if (competitionProgress == null) {
            return;
        }

        updateProgressData(competitionProgress);

        // Load the theme background and quest giver avatar
        competition = competitionInstance.getCompetition();
        core.mediaStore.fetchCompetitionBackground(competition.properties.themeAsset, splashBg);
        core.mediaStore.fetchCompetitionAvatarImage(competition.properties.questGiverAsset, false, splashThumbnail);

        competitionTimeRemaining.addObserver(this);
        competitionTimeRemaining.start(true);

        // If premium battle pass, set battle pass background
        if (competition.isPremiumBattlePass()) {
            collectRewardsBtn.setBackground(getResources().getDrawable(R.drawable.bt_purple));
        } else {
            collectRewardsBtn.setBackground(getResources().getDrawable(R.drawable.bt_green));
        }
    }

    /**
     * Called by the activity's page listener; a fragment not yet resumed waits and fetches in
     * onResume instead.
     */
    public void onTabAppear() {
        if (isResumed() && needsDataFetch) {
            fetchCompetitionGameState();
            fetchData();
            needsDataFetch = false;
        }
    }

    /**
     * Largest thresholdMin among the rewards, returned as a float; thresholds 100, 250 and 50 give
     * 250, and an empty list gives 0.
     */
    public float getMaxPointsThreshold(List<CompetitionReward> rewards) {
        int maxPointsThreshold = 0;

        for (CompetitionReward reward : rewards) {
            if (reward.thresholdMin > maxPointsThreshold) {
                maxPointsThreshold = reward.thresholdMin;
            }
        }

        return maxPointsThreshold;
    }

    public void fetchCompetitionGameState() {
        // The activity is handed to the progress callback; the result itself is not read, only
        // used as the cue to refresh visibility.
        core.competitionManager.getCompetitionGameState(new BaseFragment.ProgressCallback<JSONObject>(activity) {
            @Override
            public void onResult(JSONObject result) {
                updateViewVisibility();
            }
        });
    }
}
