/*
 * Abstract base for one tab of the competition lists: a fragment whose RecyclerView shows
 * competition instances from the competition store. Subclasses supply a TabUIBehaviour through
 * createTabUIBehaviour and an adapter through createTabDataAdapter, which runs in onViewCreated
 * after the list and its layout manager exist. When the tab becomes visible, or the observed store
 * reports an update, onTabAppear runs the behaviour. The behaviour then replaces the adapter's
 * list with the matching store query and refreshes the whole list. The behaviour runs only while
 * the fragment is resumed, and store observation is registered in onResume.
 */
package ata.squid.common.competition;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.activity.ObserverFragment;
import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.stores.CompetitionStore;

import com.qwerjk.better_text.MagicTextView;

import java.util.List;
import java.util.Map;

public abstract class CompetitionsListTabCommonFragment extends BaseFragment
{

    ////////////////
    // Statics
    ////////////////

    public static class CompetitionViewHolder extends RecyclerView.ViewHolder {
        public ImageView splashBg;
        public ImageView splashThumbnail;
        public MagicTextView remainingTimeText;
        public MagicTextView taskTypeTitle;
        public ConstraintLayout competitionsListItemProgress;
        public ImageView progressBarBg;
        public MagicTextView progressPoints;
        public ProgressBar progressBar;
        public LinearLayout collectRewardsBtn;
        public ImageView collectRewardsIcon;
        public MagicTextView collectRewardsPlacement;
        public ImageView battlePassLockIcon;
        public RelativeLayout ladderInfo;
        public MagicTextView ladderInfoPoints;
        public ImageView ladderInfoIcon;
        public MagicTextView ladderInfoPlacement;
        public MagicTextView inactiveMessage;
        public MagicTextView joinGroupLabel;
        public LinearLayout designBtn;
        public RelativeLayout competitionBreakpoints;
        public RelativeLayout container;

        public CompetitionViewHolder(View itemView) {
            super(itemView);

            splashBg = itemView.findViewById(R.id.competitions_list_item_splash_bg);
            splashThumbnail = itemView.findViewById(R.id.competitions_list_item_splash_thumbnail);
            remainingTimeText = itemView.findViewById(R.id.competitions_list_item_remaining_time_text);
            taskTypeTitle = itemView.findViewById(R.id.competitions_list_item_task_type_title);
            competitionsListItemProgress = itemView.findViewById(R.id.competitions_list_item_progress);
            progressBarBg = itemView.findViewById(R.id.competitions_list_item_progress_bar_bg);
            progressPoints = itemView.findViewById(R.id.competitions_list_item_progress_points);
            progressBar = itemView.findViewById(R.id.competitions_list_item_progress_bar);
            collectRewardsBtn = itemView.findViewById(R.id.competitions_list_item_collect_rewards_btn);
            collectRewardsIcon = itemView.findViewById(R.id.competitions_list_item_collect_rewards_icon);
            collectRewardsPlacement = itemView.findViewById(R.id.competitions_list_item_collect_rewards_placement);
            battlePassLockIcon = itemView.findViewById(R.id.competitions_list_item_lock_icon);
            ladderInfo = itemView.findViewById(R.id.competitions_list_item_ladder_info);
            ladderInfoPoints = itemView.findViewById(R.id.competitions_list_item_ladder_info_points);
            ladderInfoIcon = itemView.findViewById(R.id.competitions_list_item_ladder_info_icon);
            ladderInfoPlacement = itemView.findViewById(R.id.competitions_list_item_ladder_info_placement);
            inactiveMessage = itemView.findViewById(R.id.competitions_list_item_inactive_message);
            joinGroupLabel = itemView.findViewById(R.id.join_group_label);
            designBtn = itemView.findViewById(R.id.competitions_list_item_design_btn);
            competitionBreakpoints = itemView.findViewById(R.id.competitions_list_item_breakpoints);
            container = itemView.findViewById(R.id.competitions_list_item_container);
        }
    }


    /**
     * Inner, non-static classes, so each behaviour reads the enclosing fragment's adapter and core
     * directly.
     */
    public abstract class TabUIBehaviour {

        /**
         * Does nothing by default; the subclasses below each load one store list into the adapter.
         */
        public void onTabAppear() {
        }

    }

    public class BattlePassCompetitionsTabUIBehaviour extends TabUIBehaviour {

        @Override
        public void onTabAppear() {
            super.onTabAppear();
            // The adapter stays null until createTabDataAdapter assigns it; until then, appearing
            // does nothing.
            if (competitionsListAdapter != null) {
                List<CompetitionInstance> newCompetitionInstanceList = core.competitionStore.getBattlePassCompetitions();
                // The list reference is swapped rather than copied, and notifyDataSetChanged
                // redraws every row because no per-item changes are known.
                competitionsListAdapter.competitionInstances = newCompetitionInstanceList;
                competitionsListAdapter.notifyDataSetChanged();
            }
        }

    }

    public class FinishedCompetitionsTabUIBehaviour extends TabUIBehaviour {

        @Override
        public void onTabAppear() {
            super.onTabAppear();
            if (competitionsListAdapter != null) {
                List<CompetitionInstance> newCompetitionInstanceList = core.competitionStore.getFinishedCompetitions();
                competitionsListAdapter.competitionInstances = newCompetitionInstanceList;
                competitionsListAdapter.notifyDataSetChanged();
            }
        }
    }

    public class ActiveCompetitionsTabUIBehaviour extends TabUIBehaviour {

        @Override
        public void onTabAppear() {
            super.onTabAppear();
            if (competitionsListAdapter != null) {
                List<CompetitionInstance> newCompetitionInstanceList = core.competitionStore.getActiveCompetitions();
                competitionsListAdapter.competitionInstances = newCompetitionInstanceList;
                competitionsListAdapter.notifyDataSetChanged();
            }
        }
    }

    public class UpcomingCompetitionsTabUIBehaviour extends TabUIBehaviour {

        @Override
        public void onTabAppear() {
            super.onTabAppear();
            if (competitionsListAdapter != null) {
                List<CompetitionInstance> newCompetitionInstanceList = core.competitionStore.getUpcomingCompetitions();
                competitionsListAdapter.competitionInstances = newCompetitionInstanceList;
                competitionsListAdapter.notifyDataSetChanged();
            }
        }
    }


    ///////////////////
    // Inner Classes
    ///////////////////

    public class CompetitionsListCommonAdapter extends RecyclerView.Adapter<CompetitionViewHolder> {

        /**
         * Set by the tab behaviours; a null list counts as zero rows in getItemCount.
         */
        protected List<CompetitionInstance> competitionInstances;
        protected Map<Integer, DormBattleEntry> dormBattleEntryMap;

        // Create new views (invoked by the layout manager)
        @NonNull
        @Override
        public CompetitionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return null;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(@NonNull CompetitionViewHolder holder, int position) {
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return (competitionInstances != null) ? competitionInstances.size() : 0;
        }
    }


    ///////////////////
    // Fields
    ///////////////////

    private final ObserverFragment.Observes<CompetitionStore> competitionStoreObserves = new BaseFragment.BaseObserves<CompetitionStore>() {
        // Any store update re-runs the tab's refresh through onTabAppear, which skips it unless
        // the fragment is resumed.
        @Override public void onUpdate(CompetitionStore competitionStore, @Nullable Object data) {
            onTabAppear();
        }
    };

    /**
     * Initialised during construction, so an override of createTabUIBehaviour runs before the
     * subclass's own fields are set and must not depend on them. A null result means onTabAppear
     * never does anything.
     */
    private TabUIBehaviour behaviour = createTabUIBehaviour();
    public RecyclerView competitionsListView;
    public CompetitionsListCommonAdapter competitionsListAdapter;


    ///////////////////
    // Methods
    ///////////////////

    public TabUIBehaviour createTabUIBehaviour() {
        return null;
    }

    /**
     * Called from onViewCreated once competitionsListView has its layout manager; subclasses
     * create the adapter and attach it here.
     */
    public void createTabDataAdapter() {

    }


    ////////////////////////
    // Fragment Overrides
    ////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.competitions_list_tab, container, false);
    }


    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Returns the empty extras instead of the fragment's default ones.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observation is registered on each resume, so store changes reach this tab through
        // competitionStoreObserves.
        observe(core.competitionStore, competitionStoreObserves);
    }

    public void onTabAppear() {
        // Both the pager's page-change listener and the store observer call this; it refreshes
        // only while the fragment is resumed.
        if (behaviour != null && isResumed()) {
            behaviour.onTabAppear();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Do the setup for CompetitionsListTabFragment
        competitionsListView = view.findViewById(R.id.competitions_list_view);

        // Set the LayoutManager that this RecyclerView will use.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        competitionsListView.setLayoutManager(layoutManager);

        createTabDataAdapter();
    }

}
