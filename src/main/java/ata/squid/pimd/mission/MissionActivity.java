/*
 * Shows the player's missions in a list, with a toggle between all missions and only unfinished
 * ones. onLogin sets up the layout and the toggle, then refresh fetches the list through
 * core.missionManager and either creates or updates a MissionAdapter. The adapter keeps an all
 * list and a filtered notCompleted list, and shows one of them according to the activity's showAll
 * flag. A row's go button calls attemptMisson, which updates that row and opens a
 * MissionResultFragment with this activity as its listener; onMissionResult then writes the new
 * mastery into the adapter after a 200 ms delay.
 */
package ata.squid.pimd.mission;

import android.content.res.TypedArray;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.AmazingListView;
import ata.common.HeterogeneousAdapter;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.mission.MissionCommonActivity;
import ata.squid.common.mission.MissionResultCommonFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.mission.Mission;
import ata.squid.core.models.mission.MissionResult;
import ata.squid.core.models.tech_tree.Achievement;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class MissionActivity extends MissionCommonActivity implements ActivityNavigator {
    /**
     * Row holder for the mission_grid_item layout; it inherits title and description from
     * ViewHolder, and Injector fills its fields from the view ids.
     */
    public static class MissionViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.mission_grid_item_mastery)
        public TextView mastery;
        @Injector.InjectView(R.id.mission_grid_item_payout)
        public TextView payout;
        @Injector.InjectView(R.id.mission_grid_item_difficulty)
        public TextView difficulty;
        @Injector.InjectView(R.id.mission_grid_item_progress)
        public ProgressBar progress;
        @Injector.InjectView(R.id.mission_grid_item_image)
        public ImageView image;
        @Injector.InjectView(R.id.mission_grid_item_go)
        public Button goButton;
    }

    /**
     * Row holder for the achievement layout; the checkmark image level is 1 when the achievement
     * is reached and 0 otherwise.
     */
    public static class AchievementViewHolder extends ViewHolder {
        @Injector.InjectView(R.id.achievement_mission_checkmark)
        public ImageView checkmark;
    }

    /**
     * Base holder that has the fields both row layouts share; bindView casts it to the subtype
     * that matches the item.
     */
    public static class ViewHolder {
        @Injector.InjectView(R.id.mission_grid_item_title)
        public TextView title;
        @Injector.InjectView(R.id.mission_grid_item_description)
        public TextView description;
    }

    @Injector.InjectView(value=R.id.mission_grid, saveState=true)
    private AmazingListView missionList;
    @Injector.InjectView(R.id.mission_loading)
    private View missionLoading;
    @Injector.InjectView(R.id.mission_grid_toggle_jobs)
    private Button missionToggle;
    @Injector.InjectView(R.id.mission_unlock_hint)
    private TextView missionUnlockHint;

    private MissionAdapter adapter;

    /**
     * Starts false, so only unfinished missions show until the toggle is first pressed; the
     * adapter reads it on construction and on every update.
     */
    private boolean showAll = false;

    /**
     * Last unlock hint received; getUnlockHint shows it at once on the next refresh, and it is
     * null before the first reply.
     */
    String oldMissionHint;

    /**
     * Keeps a Mission whose mastery is not 100, and keeps an AchievementMission whose current
     * achievement level is below its required level. Anything else, including null, fails both
     * instanceof checks and is dropped. Example: mastery 99 is kept and mastery 100 is dropped;
     * achievement level 2 with level 3 required is kept.
     */
    private static final Predicate<Object> notCompletedFilter =
        new Predicate<Object>() {
        @Override
        public boolean apply(Object object) {
            if(object instanceof Mission) {
                Mission mission = (Mission)object;
                return (mission != null && mission.mastery != 100);
            }
            else if(object instanceof AchievementMission) {
                final AchievementMission mission = (AchievementMission)object;
                return SquidApplication.sharedApplication.accountStore.getAccolades().
                    getAchievementLevel(mission.achievement.id) < mission.level;
            }
            return false;
        }
    };

    /**
     * Items are typed Object so that both Mission and AchievementMission rows fit; getViewType
     * picks the holder class per item.
     */
    public class MissionAdapter extends HeterogeneousAdapter<ViewHolder, Object> {
        private List<Mission> missions;
        private List<Object> all;
        private List<Object> notCompleted;

        public MissionAdapter(List<Mission> missions) {
            // The layout ids and holder classes are paired by array index: mission_grid_item goes
            // with MissionViewHolder and mission_achievement_item with AchievementViewHolder. A
            // copy of the missions is the starting content until update and showAll replace it.
            super(MissionActivity.this,
                    new int[]{R.layout.mission_grid_item, R.layout.mission_achievement_item},
                    new Class[]{MissionViewHolder.class, AchievementViewHolder.class},
                    new ArrayList<>(missions));
            update(missions);
            showAll(showAll);
        }

        public void update(List<Mission> missions) {
            // The list reference is kept, not copied, because updateFromResult changes the mastery
            // on these same Mission objects.
            this.missions = missions;
            all = new ArrayList<>(missions);
            notCompleted = new ArrayList<>();

            // notCompleted is computed once here. A mission that reaches mastery 100 later keeps
            // its place in the hide-completed view until the next update call.
            notCompleted.addAll(
                Lists.newArrayList(
                    Iterables.filter(all, notCompletedFilter)));

            // Reapplies the current filter so the newly built lists are the ones shown.
            showAll(showAll);
        }

        public void updateMissions(List<Mission> missions) {
            update(missions);
        }

        public void updateFromResult(MissionResult result) {
            // Linear search by id that stops at the first match; if no id matches, nothing changes
            // except the redraw. Because all and notCompleted hold the same objects, both views
            // show the new mastery, but neither list is refiltered.
            for (Mission mission : missions) {
                if (mission.id == result.missionId) {
                    mission.mastery = result.mastery;
                    break;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * The parameter shadows the activity field, so the caller's value decides which list
         * updateContents receives.
         */
        public void showAll(boolean showAll) {
            if (showAll) {
                updateContents(all);
            } else {
                updateContents(notCompleted);
            }
        }

        @Override
        public Class<? extends ViewHolder> getViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Mission) {
                return MissionViewHolder.class;
            }
            // Any item that is not a Mission, including AchievementMission, gets the achievement
            // holder.
            return AchievementViewHolder.class;
        }

        @Override
        public void bindView(int position, Object item, View convertView, ViewGroup parent, ViewHolder baseHolder) {
            if (item instanceof Mission) {
                final Mission mission = (Mission) item;
                final MissionViewHolder holder = (MissionViewHolder) baseHolder;

                holder.title.setText(mission.title);
                holder.mastery.setText(ActivityUtils.tr(R.string.mission_grid_mastery, mission.mastery));
                holder.payout.setText(TunaUtility.formatDecimal(mission.minReward) + " - " + TunaUtility.formatDecimal(mission.maxReward));
                // Difficulty is 1-based: difficulty 1 reads index 0 of the strings array. A value
                // outside the array's range throws ArrayIndexOutOfBoundsException.
                holder.difficulty.setText(getResources().getStringArray(R.array.mission_difficulty_strings)[mission.difficulty - 1]);
                // Uses the same 1-based index into the colors array; 0 is the fallback if that
                // entry holds no color.
                holder.difficulty.setTextColor(getResources().obtainTypedArray(R.array.mission_difficulty_colors).getColor(mission.difficulty - 1, 0));
                holder.description.setText(mission.description);
                holder.progress.setProgress(mission.mastery);

                // Mission type is also 1-based: type 1 selects the first image in
                // mission_type_images.
                TypedArray photos = getResources().obtainTypedArray(R.array.mission_type_images);
                holder.image.setImageDrawable(photos.getDrawable(mission.type - 1));
                // Rows are recycled, so the listener is replaced on every bind and always attempts
                // the mission currently bound to this row.
                holder.goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        attemptMisson(mission, holder);
                    }
                });
            } else if (item instanceof AchievementMission) {
                AchievementMission mission = (AchievementMission) item;
                AchievementViewHolder holder = (AchievementViewHolder) baseHolder;

                holder.title.setText(mission.mission.name);
                holder.description.setText(mission.mission.description);
                // The inverse of the notCompletedFilter test: the checkmark shows once the
                // account's level reaches the required level.
                if (core.accountStore.getAccolades().getAchievementLevel(mission.achievement.id) >= mission.level) {
                    holder.checkmark.setImageLevel(1);
                } else {
                    holder.checkmark.setImageLevel(0);
                }
            }
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The layout is set first, because the lines below all work on views from it.
        setContentViewWithMiniShell(R.layout.mission_grid, R.drawable.bg_tile_light_repeat);
        setTitle(R.string.mission_title);
        View emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        missionList.setEmptyView(emptyView, getResources().getString(R.string.mission_grid_none_available));
        missionToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label names the action the next tap will take: while everything is shown it
                // offers to hide completed missions.
                String showAllText = getResources().getString(R.string.mission_grid_show_all);
                String hideCompletedText = getResources().getString(R.string.mission_grid_hide_completed);
                showAll = !showAll;
                if (showAll) {
                    missionToggle.setText(hideCompletedText);
                } else {
                    missionToggle.setText(showAllText);
                }
                // The adapter is not null here, because refresh keeps the toggle disabled until
                // the first list result has created it.
                adapter.showAll(showAll);
            }
        });
        refresh();
    }

    private void attemptMisson(final Mission mission, final MissionViewHolder holder) {
        // Sends the attempt by mission id, and the progress text comes from the
        // mission_grid_doing_job string. On success the mission object and the tapped row's holder
        // are updated directly, without waiting for a list refresh.
        core.missionManager.attempt(mission.id, new BaseActivity.ProgressCallbackPointsStoreFailure<MissionResult>(getResources().getString(R.string.mission_grid_doing_job)) {
            @Override
            public void onResult(MissionResult result) {
                mission.mastery = result.mastery;
                holder.mastery.setText(ActivityUtils.tr(R.string.mission_grid_mastery, mission.mastery));
                // View.post queues the progress update to run on the UI thread after the current
                // work.
                holder.progress.post(new Runnable() {
                    @Override
                    public void run() {
                        MissionActivity.this.setProgress(mission.mastery);
                    }
                });

                // The activity registers itself as the listener, so the dialog's result and
                // dismiss events come back through onMissionResult and onMissionDismiss.
                final MissionResultCommonFragment resultDialog = MissionResultFragment.newInstance(result);
                resultDialog.addListener(MissionActivity.this);
                try {
                    // FragmentManager throws IllegalStateException if the dialog is shown after
                    // the activity has saved its state; the exception is ignored, so the result
                    // dialog is simply not shown then.
                    resultDialog.show(getSupportFragmentManager(), MissionResultFragment.class.getName());
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    private void refresh() {
        // Reattaches an existing adapter. Without one, the list stays hidden and the toggle stays
        // disabled until the first result arrives.
        if (adapter != null) {
            missionList.setAdapter(adapter);
        } else {
            missionList.setVisibility(View.GONE);
            missionToggle.setEnabled(false);
        }
        missionLoading.setVisibility(View.VISIBLE);
        // The unlock hint is fetched together with every list refresh.
        getUnlockHint();

        core.missionManager.getList(new BaseActivity.UICallback<ImmutableList<Mission>>() {
            @Override
            public void onComplete() {
                missionList.setVisibility(View.VISIBLE);
                missionLoading.setVisibility(View.GONE);
            }

            @Override
            public void onResult(ImmutableList<Mission> result) {
                // The list is read from core.missionManager.getMissionList() and not from the
                // callback's result argument.
                ImmutableList<Mission> missions = core.missionManager.getMissionList();
                // The first result creates the adapter and attaches it; later results only replace
                // its contents, which keeps the current toggle state.
                if (adapter == null) {
                    adapter = new MissionAdapter(missions);
                    missionList.setAdapter(adapter);
                    adapter.notifyNoMorePages();
                } else {
                    adapter.updateMissions(missions);
                }
                // Enabling the toggle only after the adapter exists keeps its click handler from
                // meeting a null adapter.
                missionToggle.setEnabled(true);
            }
        });
    }

    @Override
    public void onMissionResult(MissionResult result) {
        final MissionResult finalResult = result;
        // Delay the list update by 200 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.updateFromResult(finalResult);
            }
        }, 200);
    }

    @Override
    public void onMissionDismiss() {
    }

    /**
     * Pairs an achievement, one of its mission entries, and the level that counts as completion.
     * The fields are private but are read by the enclosing activity's filter and adapter.
     */
    public static class AchievementMission {
        private Achievement achievement;
        private Achievement.MissionInfo mission;
        private int level;

        public AchievementMission(Achievement achievement, Achievement.MissionInfo mission, int level) {
            this.achievement = achievement;
            this.mission = mission;
            this.level = level;
        }
    }

    public void onPetsButtonClicked(View view) {
        // The button effect runs on the tapped view, then navigation starts.
        hamburgerMenuButtonClickEffect(view);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View view) {
        hamburgerMenuButtonClickEffect(view);
        showRoom(this);
    }

    /**
     * Shows the cached hint at once so the text is not blank while waiting, then replaces it with
     * the server's reply and caches that reply for the next refresh.
     */
    private void getUnlockHint() {
        missionUnlockHint.setText(oldMissionHint);
        core.missionManager.getUnlockHint(new BaseActivity.UICallback<String>() {
            @Override
            public void onResult(String result) {

                missionUnlockHint.setText(result);
                oldMissionHint = result;

            }
        });
    }
}
