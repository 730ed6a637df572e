/*
 * Shows the player's competitions as a scrolling list inside one of four tabs (active, finished,
 * battle pass, upcoming); each tab is a nested subclass that picks its list from the competition
 * store. Loading runs as a chain: the tab asks for the competition game state, then for the dorm
 * battle entries, and only after that builds the adapter and attaches it to the list view. Each
 * bound row is recorded by instance id in a sorted map, and a shared timer walks that map on every
 * tick to refresh the countdown text; the timer is started on resume and cleared on pause, on view
 * destruction and on destroy. Depending on its phase, a row shows a design button, a waiting
 * message, ladder placement, a progress bar with reward breakpoints, or a collect-rewards button
 * that checks item caps before asking the server to collect one tier.
 */
package ata.squid.pimd.competition;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionCommonActivity;
import ata.squid.common.competition.CompetitionsListTabCommonFragment;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestStartFragment;
import ata.squid.pimd.room.CompetitionRoomDetailActivity;
import ata.squid.pimd.store.MarketplaceGridActivity;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base tab that the nested subclasses specialise only by which store list they pass on. It
 * observes its own timer so that it can redraw the countdowns.
 */
public class CompetitionsListTabFragment extends CompetitionsListTabCommonFragment implements ObservableTickableTimer.TickableTimerObserver {
    /**
     * Maps each competition instance id to the holder last bound for it; onBindViewHolder fills it
     * and onTick reads it. Because it is a TreeMap, ticks visit rows in ascending instance id
     * order, and a holder maps to at most one id because it is removed before it is put again.
     */
    private TreeMap<Integer, CompetitionViewHolder> viewHoldersByInstanceId= new TreeMap<>();
    /**
     * One timer serves all rows of the tab; onTick is its only observer callback here.
     */
    private ObservableTickableTimer timersDriver = new ObservableTickableTimer();

    /**
     * Returns empty extras, so view models created through this fragment's default factory get no
     * default creation extras from it; each tab subclass overrides this in the same way.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    /**
     * Tab for active competitions. Like its three siblings, it runs the parent setup and then
     * fetches the game state before reading its list from the store, so the list is read only
     * after that fetch has completed.
     */
    public static class ActiveCompetitionsTab extends CompetitionsListTabFragment {
        @Override
        public void createTabDataAdapter() {
            super.createTabDataAdapter();
            // The JSON result is not used; the callback only orders the steps. Once the game state
            // has loaded, the instances are read from the store and handed on to load the dorm
            // battle entries, and that step builds the adapter.
            core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                @Override
                public void onResult(JSONObject dialogue) throws RemoteClient.FriendlyException {
                    List<CompetitionInstance> activeCompetitions = core.competitionStore.getActiveCompetitions();
                    ActiveCompetitionsTab.this.getDormBattleEntries(activeCompetitions);
                }
            });
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new ActiveCompetitionsTabUIBehaviour();
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Tab for finished competitions; it uses the same load chain as the active tab, with the
     * store's finished list.
     */
    public static class FinishedCompetitionsTab extends CompetitionsListTabFragment {
        @Override
        public void createTabDataAdapter() {
            super.createTabDataAdapter();
            core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                @Override
                public void onResult(JSONObject dialogue) throws RemoteClient.FriendlyException {
                    List<CompetitionInstance> finishedCompetitions = core.competitionStore.getFinishedCompetitions();
                    FinishedCompetitionsTab.this.getDormBattleEntries(finishedCompetitions);
                }
            });
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new FinishedCompetitionsTabUIBehaviour();
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Tab for battle pass competitions; it uses the same load chain, with the store's battle pass
     * list.
     */
    public static class BattlePassCompetitionsTab extends CompetitionsListTabFragment {
        @Override
        public void createTabDataAdapter() {
            super.createTabDataAdapter();
            core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                @Override
                public void onResult(JSONObject dialogue) throws RemoteClient.FriendlyException {
                    List<CompetitionInstance> battlePassCompetitions = core.competitionStore.getBattlePassCompetitions();
                    BattlePassCompetitionsTab.this.getDormBattleEntries(battlePassCompetitions);
                }
            });
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new BattlePassCompetitionsTabUIBehaviour();
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Tab for upcoming competitions; it uses the same load chain, with the store's upcoming list.
     */
    public static class UpcomingCompetitionsTab extends CompetitionsListTabFragment {
        @Override
        public void createTabDataAdapter() {
            super.createTabDataAdapter();
            core.competitionManager.getCompetitionGameState(new ProgressCallback<JSONObject>(getBaseActivity()) {
                @Override
                public void onResult(JSONObject dialogue) throws RemoteClient.FriendlyException {
                    List<CompetitionInstance> upcomingCompetitions = core.competitionStore.getUpcomingCompetitions();
                    UpcomingCompetitionsTab.this.getDormBattleEntries(upcomingCompetitions);
                }
            });
        }

        @Override
        public TabUIBehaviour createTabUIBehaviour() {
            return new UpcomingCompetitionsTabUIBehaviour();
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Second step of every tab's load. It fetches the dorm battle entries and then builds a new
     * adapter for the given instances. The returned list itself is not used; the adapter gets the
     * store's dormBattleEntryMap instead. Each call replaces competitionsListAdapter.
     */
    public void getDormBattleEntries(List<CompetitionInstance> instances) {
        this.core.dormBattleManager.getDormBattleEntries(new ProgressCallback<ImmutableList<DormBattleEntry>>(getBaseActivity()) {
            @Override
            public void onResult(ImmutableList<DormBattleEntry> result) throws RemoteClient.FriendlyException {
                Map<Integer, DormBattleEntry> entryMap = core.competitionStore.dormBattleEntryMap;
                competitionsListAdapter = new CompetitionsListAdapter(instances, entryMap);
                // When the list view is null, the new adapter is only stored in
                // competitionsListAdapter and is not attached here.
                if (competitionsListView != null) {
                    competitionsListView.setAdapter(competitionsListAdapter);
                }
            }
        });
    }

    /**
     * Binds competition instances to rows. The state of each row is worked out at bind time from
     * three lookups: the instance, the player's progress in competitionProgresses (which may be
     * absent) and the template in the tech tree.
     */
    public class CompetitionsListAdapter extends CompetitionsListTabCommonFragment.CompetitionsListCommonAdapter {
        /**
         * Keeps the given list and map as passed. Row positions index into instances, and entryMap
         * is looked up by instance id.
         */
        public CompetitionsListAdapter(List<CompetitionInstance> instances, Map<Integer, DormBattleEntry> entryMap) {
            this.competitionInstances = instances;
            this.dormBattleEntryMap = entryMap;
        }

        @NonNull
        @Override
        public CompetitionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the fragment's inflater and attachToRoot false, because the recycler
            // adds the row view itself.
            LayoutInflater inflater = CompetitionsListTabFragment.this.getLayoutInflater();
            View view = inflater.inflate(R.layout.competitions_list_item, parent, false);
            return new CompetitionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final CompetitionViewHolder holder, int position) {
            final CompetitionInstance competitionInstance = competitionInstances.get(position);
            // Null when the player has no progress record for this instance; most branches below
            // test for that.
            UserCompetition competition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
            final Competition competitionTemplate = core.techTree.competitions.get(competitionInstance.competitionId);

            // Without a template nothing is bound: the holder keeps whatever it showed before and
            // is not recorded for countdown updates.
            if (competitionTemplate == null) {
                return;
            }
            // Premium battle pass rows get the purple styling and a visible lock icon. Later
            // branches may hide the icon again, so its final state depends on the row's phase.
            if (competitionTemplate.isPremiumBattlePass()) {
                holder.container.setBackground(getResources().getDrawable(R.drawable.bg_competition_list_item_battle_pass));
                holder.collectRewardsBtn.setBackground(getResources().getDrawable(R.drawable.bt_purple));
                holder.battlePassLockIcon.setVisibility(View.VISIBLE);
            } else {
                holder.container.setBackground(getResources().getDrawable(ata.squid.common.R.drawable.bg_competition_list_item));
                holder.collectRewardsBtn.setBackground(getResources().getDrawable(R.drawable.bt_green));
            }

            // Computed once from the instance and the progress; it decides whether the ladder row
            // and the progress bar get click handlers.
            boolean active = competitionInstance.isActive(competition);
            // Avatar and theme images are fetched into the holder's views on every bind, whatever
            // the phase.
            core.mediaStore.fetchCompetitionAvatarImage(competitionTemplate.properties.questGiverAsset, false, holder.splashThumbnail);
            core.mediaStore.fetchCompetitionBackground(competitionTemplate.properties.themeAsset, holder.splashBg);
            // The splash opens the competition screen only when the player has progress in it;
            // otherwise any listener left from an earlier binding is cleared.
            if (competition != null) {
                holder.splashBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent goToCompetition = ActivityUtils.appIntent(CompetitionCommonActivity.class);
                        goToCompetition.putExtra("competition_instance_id", competitionInstance.instanceId);
                        CompetitionsListTabFragment.this.startActivity(goToCompetition);
                    }
                });
            } else {
                holder.splashBg.setOnClickListener(null);
            }

            // The title view is left unchanged when the template has no title.
            final String taskTypeTitle = competitionTemplate.properties.taskTypeTitle;
            if (taskTypeTitle != null) {
                holder.taskTypeTitle.setText(taskTypeTitle);
            }

            // The holder is recorded under its instance id so that onTick can update its
            // countdown. A recycled holder is first removed from the instance it was bound to.
            viewHoldersByInstanceId.values().remove(holder);
            viewHoldersByInstanceId.put(competitionInstance.instanceId, holder);

            // Both views are hidden first, and only the branches that need them show them again,
            // so a recycled holder does not keep them from its last binding.
            holder.designBtn.setVisibility(View.GONE);
            holder.joinGroupLabel.setVisibility(View.GONE);
            // Null when the player has no dorm battle entry for this instance; below, a null entry
            // is handled the same way as an unsubmitted one.
            final DormBattleEntry dormBattleEntry = this.dormBattleEntryMap.get(competitionInstance.instanceId);

            // Upcoming dorm battle: the player can design before the start. A submitted entry
            // shows a message that opens the competition screen; otherwise the design button opens
            // the room editor.
            if(competitionInstance.isUpcoming() && competitionTemplate.isDormBattle()){
                holder.competitionsListItemProgress.setVisibility(View.GONE);
                holder.collectRewardsBtn.setVisibility(View.GONE);
                holder.ladderInfo.setVisibility(View.GONE);
                holder.battlePassLockIcon.setVisibility(View.GONE);
                if(dormBattleEntry != null && dormBattleEntry.submitted){
                    holder.inactiveMessage.setVisibility(View.VISIBLE);
                    holder.inactiveMessage.setText(ActivityUtils.tr(R.string.competition_design_submitted));
                    holder.inactiveMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToCompetition = ActivityUtils.appIntent(CompetitionCommonActivity.class);
                            goToCompetition.putExtra("competition_instance_id", competitionInstance.instanceId);
                            CompetitionsListTabFragment.this.startActivity(goToCompetition);
                        }
                    });
                }
                else{
                    holder.inactiveMessage.setVisibility(View.GONE);
                    holder.designBtn.setVisibility(View.VISIBLE);
                    holder.designBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Design launches go to the room detail screen with new_session true,
                            // is_remote false and the instance id.
                            Intent goToCompetition = new Intent(CompetitionsListTabFragment.this.getActivity(), CompetitionRoomDetailActivity.class);
                            goToCompetition.putExtra("new_session", true);
                            goToCompetition.putExtra("is_remote", false);
                            goToCompetition.putExtra("competition_instance_id", competitionInstance.instanceId);
                            CompetitionsListTabFragment.this.startActivity(goToCompetition);
                        }
                    });
                }
            }
            else if (competitionInstance.isUpcoming()) {
                // Other upcoming competitions show only a not-started message, with the progress,
                // ladder, collect and lock views hidden.
                holder.inactiveMessage.setText(ActivityUtils.tr(R.string.competition_not_started));
                holder.inactiveMessage.setVisibility(View.VISIBLE);
                holder.collectRewardsBtn.setVisibility(View.GONE);
                holder.battlePassLockIcon.setVisibility(View.GONE);
                holder.competitionsListItemProgress.setVisibility(View.GONE);
                holder.ladderInfo.setVisibility(View.GONE);
            } else {
                // Competitions that are no longer upcoming: the message is hidden and one of four
                // layouts is chosen, checked in this order: design prompt, ladder info, progress
                // bar, collect button.
                holder.inactiveMessage.setVisibility(View.GONE);

                // A dorm battle without a submitted entry keeps asking for a design after it has
                // started. This check comes before the reward checks, so it takes precedence even
                // when levels are uncollected.
                if(competitionTemplate.isDormBattle() &&  (dormBattleEntry == null || !dormBattleEntry.submitted)){
                    holder.competitionsListItemProgress.setVisibility(View.GONE);
                    holder.collectRewardsBtn.setVisibility(View.GONE);
                    holder.ladderInfo.setVisibility(View.GONE);
                    holder.designBtn.setVisibility(View.VISIBLE);
                    holder.designBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent goToCompetition = new Intent(CompetitionsListTabFragment.this.getActivity(), CompetitionRoomDetailActivity.class);
                            goToCompetition.putExtra("new_session", true);
                            goToCompetition.putExtra("is_remote", false);
                            goToCompetition.putExtra("competition_instance_id", competitionInstance.instanceId);
                            CompetitionsListTabFragment.this.startActivity(goToCompetition);
                        }
                    });
                }
                else if (competition == null || competition.uncollectedLevels.isEmpty()) {
                    // With nothing to collect, ladder placement replaces the progress bar when the
                    // competition is a dorm battle, when there is no progress record, or when the
                    // score has reached the class's max threshold. For example, with a max
                    // threshold of 600, a score of 600 shows the ladder and 599 shows the bar.
                    if (competitionTemplate.isDormBattle() ||
                            competition == null ||
                            competition.progress.score >= competitionTemplate.maxPointsThreshold(competition.classId)) {
                        holder.ladderInfo.setVisibility(View.VISIBLE);
                        holder.competitionsListItemProgress.setVisibility(View.GONE);
                        holder.collectRewardsBtn.setVisibility(View.GONE);
                        holder.battlePassLockIcon.setVisibility(View.GONE);

                        // The ladder row links to the competition screen only while the
                        // competition is active and the player has progress.
                        if (active && competition != null) {
                            holder.ladderInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent goToCompetitionProgress = ActivityUtils.appIntent(CompetitionCommonActivity.class);
                                    goToCompetitionProgress.putExtra("competition_instance_id", competitionInstance.instanceId);
                                    CompetitionsListTabFragment.this.startActivity(goToCompetitionProgress);
                                }
                            });
                        }

                        if (competition != null) {
                            // The score is formatted with TunaUtility.formatDecimal and followed
                            // by Points. The placement text and icon both read the rank from the
                            // stored progress.
                            holder.ladderInfoPoints.setText(TunaUtility.formatDecimal(competition.progress.score) + " Points");
                            updateLeaderboardPlacementText(holder.ladderInfoPlacement, competitionInstance);
                            updateLeaderboardPlacementIcon(competition.classId, holder.ladderInfoIcon, competitionInstance);
                        } else if (competitionInstance.isGroupCompetition() && core.accountStore.getPlayer().guildId == 0) {
                            // Check if the player is in a guild
                            // Special message for guild events when player is not in a guild
                            holder.ladderInfo.setVisibility(View.GONE);
                            holder.joinGroupLabel.setVisibility(View.VISIBLE);
                            holder.joinGroupLabel.setText("Join a club to complete the next challenge");
                            holder.ladderInfoPlacement.setVisibility(View.GONE);
                            holder.ladderInfoIcon.setVisibility(View.GONE);
                        } else {
                            // Without progress and outside the guild case there is nothing to
                            // show, so the ladder row stays hidden.
                            holder.ladderInfo.setVisibility(View.GONE);
                        }
                    } else {
                        // Below the max threshold with nothing to collect, the progress bar is
                        // shown.
                        holder.competitionsListItemProgress.setVisibility(View.VISIBLE);
                        holder.collectRewardsBtn.setVisibility(View.GONE);
                        holder.battlePassLockIcon.setVisibility(View.GONE);
                        holder.ladderInfo.setVisibility(View.GONE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        // The bar background is sized to 351/411 of the screen width. On a screen
                        // 1080 px wide that is 1080 × 351 / 411 = 922.3, truncated to 922 px.
                        holder.progressBarBg.getLayoutParams().width = (int) (metrics.widthPixels * 351F / 411F);

                        // Tapping the progress bar opens the competition screen only while the
                        // competition is active.
                        if (active) {
                            holder.competitionsListItemProgress.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent goToCompetitionProgress = ActivityUtils.appIntent(CompetitionCommonActivity.class);
                                    goToCompetitionProgress.putExtra("competition_instance_id", competitionInstance.instanceId);
                                    CompetitionsListTabFragment.this.startActivity(goToCompetitionProgress);
                                }
                            });
                        }

                        // The breakpoints and the fill are drawn after the bar's next layout,
                        // inside updateProgressData.
                        updateProgressData(competitionInstance, competition, competitionTemplate, holder);
                    }
                } else {
                    // Reached only when progress exists and has at least one uncollected level,
                    // since the preceding condition failed; so competition is non-null throughout
                    // this branch.
                    holder.collectRewardsBtn.setVisibility(View.VISIBLE);

                    // The lock icon shows while the premium battle pass's unlock item is not in
                    // the inventory.
                    if (competitionTemplate.isPremiumBattlePass() && !core.accountStore.inventory.hasItem(competitionTemplate.properties.unlockItemId)) {
                        holder.battlePassLockIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.battlePassLockIcon.setVisibility(View.GONE);
                    }

                    holder.competitionsListItemProgress.setVisibility(View.GONE);
                    holder.ladderInfo.setVisibility(View.GONE);
                    holder.collectRewardsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ownership is checked again when the button is tapped, so the check
                            // uses the inventory as it is then rather than as it was when the row
                            // was bound.
                            if (competitionTemplate.isPremiumBattlePass() && !core.accountStore.inventory.hasItem(competitionTemplate.properties.unlockItemId)) {
                                BaseActivity activity = CompetitionsListTabFragment.this.getBaseActivity();
                                // Without the pass, a tap only shows an alert whose button opens
                                // the marketplace at the pass's product; nothing is collected.
                                ActivityUtils.showAlertDialog(activity,"Go grab your premium battle pass in the shop to collect your EXCLUSIVE rewards!", (view) -> {
                                    openMarketplaceIap(competitionTemplate, view);
                                });
                            } else {
                                // The button is hidden before any server call, so repeated taps
                                // cannot start a second request for the tier. The Cancel path of
                                // the overflow dialog shows it again.
                                holder.collectRewardsBtn.setVisibility(View.GONE);

                                // Progress is read again from the store at tap time rather than
                                // taken from the bound value.
                                UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
                                if(!competitionProgress.uncollectedLevels.isEmpty()){
                                    // Only the first uncollected level is collected per tap. After
                                    // success the list rebinds, so any remaining levels keep the
                                    // button visible.
                                    int tierToCollect = competitionProgress.uncollectedLevels.get(0);
                                    Inventory inventory = CompetitionsListTabFragment.this.core.accountStore.getInventory();
                                    CompetitionReward tierRewards = competitionInstance.getCompetitionRewardTier(competitionProgress, competitionProgress.uncollectedLevels.get(0));

                                    // The alert text grows by one line for each reward that would
                                    // overflow.
                                    String alert = "You don't have room to hold the following rewards: \n";
                                    boolean shouldAlert = false;

                                    // Checks each item reward the player already holds against
                                    // that item's max count. An item not yet held is not checked,
                                    // and a max of 0 is treated as no cap. For example, holding 8
                                    // of an item with max 10 and a reward of 5 gives 8 + 5 − 10 =
                                    // 3, so a line with 3 and the item name is added and
                                    // shouldAlert is set.
                                    for(Reward reward : tierRewards.rewards){
                                        if(reward.rewardType == ShowcaseItem.RewardType.ITEM.toInteger() && inventory.hasItem(reward.rewardId)){
                                            int currentAmount = inventory.getItem(reward.rewardId).getCount();
                                            int maxAmount = core.techTree.getItem(reward.rewardId).getMaxCount();

                                            if(maxAmount != 0){
                                                if(currentAmount + reward.amount - maxAmount > 0) {
                                                    shouldAlert = true;
                                                    alert += "\n" + (currentAmount + reward.amount - maxAmount) + " " + core.techTree.getItem(reward.rewardId).name;
                                                }
                                            }
                                        }
                                    }

                                    // With overflow the player must confirm: OK collects with the
                                    // flag true, and Cancel brings the button back without a
                                    // request. The cast requires the button's context to be a
                                    // CompetitionsListsActivity.
                                    if(shouldAlert){
                                        alert += "\n \n Would you like to continue without collecting them?";
                                        ActivityUtils.showConfirmationDialog((CompetitionsListsActivity)holder.collectRewardsBtn.getContext(), alert, R.string.ok, R.string._cancel,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Passes true as the fourth argument only on this
                                                        // confirmed-overflow path; the path without overflow
                                                        // passes false.
                                                        CompetitionsListTabFragment.this.core.competitionManager.collectRewards(competitionInstance.instanceId, competitionProgress.participantId, tierToCollect,
                                                                true, new ProgressCallback<JSONArray>(getBaseActivity(), "Loading...") {
                                                                    @Override
                                                                    public void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                                                                        // The toast is built with the application context.
                                                                        ActivityUtils.makeFragmentToast(CompetitionsListTabFragment.this.getActivity(),
                                                                                        ATAApplication.sharedApplication.getApplicationContext(),
                                                                                        "Rewards Collected Successfully!", Toast.LENGTH_SHORT)
                                                                                .show();

                                                                        try {
                                                                            ArrayList<QuestlineDialogue> dialogues = CompetitionsListTabFragment.this.core.competitionStore.convertJSONDialogueToArray(result);
                                                                            // Only the first dialogue is shown, and only while
                                                                            // the fragment is still added.
                                                                            // commitAllowingStateLoss lets the transaction go
                                                                            // through even after the activity's state has been
                                                                            // saved.
                                                                            if (dialogues.size() > 0 && isAdded()) {
                                                                                Fragment dialogueFragment = QuestStartFragment.newInstance(dialogues.get(0).conversationId);
                                                                                FragmentManager fragmentManager = CompetitionsListTabFragment.this.getFragmentManager();
                                                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                                                transaction.add(R.id.content, dialogueFragment);
                                                                                transaction.commitAllowingStateLoss();
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            // A malformed dialogue payload is rethrown as a
                                                                            // FriendlyException, and the rebind below is
                                                                            // skipped.
                                                                            throw new RemoteClient.FriendlyException("Something went wrong", e);
                                                                        }

                                                                        // Rebinds every row so that the collected tier and
                                                                        // the remaining levels are shown.
                                                                        CompetitionsListTabFragment.this.competitionsListAdapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                        );
                                                    }
                                                },
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Cancel collects nothing and only restores the
                                                        // button that was hidden on tap.
                                                        holder.collectRewardsBtn.setVisibility(View.VISIBLE);

                                                    }
                                                },"Hold up!");
                                    }
                                    else {
                                        // No overflow: rewards are collected at once with false;
                                        // the result is handled the same way as on the confirmed
                                        // path.
                                        CompetitionsListTabFragment.this.core.competitionManager.collectRewards(competitionInstance.instanceId, competitionProgress.participantId, tierToCollect,
                                                false, new ProgressCallback<JSONArray>(getBaseActivity(), "Loading...") {
                                                    @Override
                                                    public void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                                                        ActivityUtils.makeFragmentToast(CompetitionsListTabFragment.this.getActivity(),
                                                                        ATAApplication.sharedApplication.getApplicationContext(),
                                                                        "Rewards Collected Successfully!", Toast.LENGTH_SHORT)
                                                                .show();

                                                        try {
                                                            ArrayList<QuestlineDialogue> dialogues = CompetitionsListTabFragment.this.core.competitionStore.convertJSONDialogueToArray(result);
                                                            if (dialogues.size() > 0 && isAdded()) {
                                                                Fragment dialogueFragment = QuestStartFragment.newInstance(dialogues.get(0).conversationId);
                                                                FragmentManager fragmentManager = CompetitionsListTabFragment.this.getFragmentManager();
                                                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                                                transaction.add(R.id.content, dialogueFragment);
                                                                transaction.commitAllowingStateLoss();
                                                            }
                                                        } catch (JSONException e) {
                                                            throw new RemoteClient.FriendlyException("Something went wrong", e);
                                                        }

                                                        CompetitionsListTabFragment.this.competitionsListAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                        );
                                    }
                                }

                            }

                        }

                        // Opens the marketplace grid and asks it to open the competition's unlock
                        // product directly.
                        private void openMarketplaceIap(Competition competition, View view) {
                            Intent intent = new Intent(getContext(), MarketplaceGridActivity.class);
                            intent.putExtra("open_specific_iap", competition.properties.unlockProductId);
                            getContext().startActivity(intent);
                        }
                    });

                    // The placement icon and text appear on the collect row only once the score
                    // has reached the class's max threshold.
                    if (competition.progress.score < competitionTemplate.maxPointsThreshold(competition.classId)) {
                        holder.collectRewardsIcon.setVisibility(View.GONE);
                        holder.collectRewardsPlacement.setVisibility(View.GONE);
                    } else {
                        holder.collectRewardsIcon.setVisibility(View.VISIBLE);
                        holder.collectRewardsPlacement.setVisibility(View.VISIBLE);
                        updateLeaderboardPlacementText(holder.collectRewardsPlacement, competitionInstance);
                        updateLeaderboardPlacementIcon(competition.classId, holder.collectRewardsIcon, competitionInstance);
                    }
                }
            }
        }
    }

    /**
     * Fills the progress row. The points text is set at once; the breakpoint markers and the bar
     * fill are set after the bar's next global layout, which is when its width is read. Needs
     * non-null progress, and the only caller reaches it only when progress exists.
     */
    private void updateProgressData(CompetitionInstance competitionInstance, UserCompetition competitionProgress, Competition competitionTemplate, final CompetitionViewHolder holder) {
        holder.progressPoints.setText(TunaUtility.formatDecimal(competitionProgress.progress.score) + " Points");

        // get list of rewards & score thresholds
        final List<CompetitionReward> rewards = new ArrayList<CompetitionReward>();
        // Fills rewards with the reward tiers for this progress; the interpolation below treats
        // them as ascending by thresholdMin. The second list is thrown away.
        competitionInstance.getCompetitionRewards(competitionProgress, rewards, new ArrayList<>());

        // The template is looked up again here for its compressProgressBar flag, which chooses
        // between evenly spaced and threshold-proportional breakpoints.
        Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);

        float maxThreshold = competitionTemplate.maxPointsThreshold(competitionProgress.classId);
        // Share of the bar for one reward segment when the bar is compressed; with 3 rewards it is
        // 1/3. An empty list gives infinity, but the empty case is handled below and the loop does
        // not run.
        final double percentBetweenEachTuna = (double) 1 / rewards.size();

        final LayoutInflater inflater = (LayoutInflater) ATAApplication.sharedApplication.getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // The listener is added only while the observer is alive. Each bind adds a new one, and it
        // removes itself on its first call, so it runs once per bind.
        ViewTreeObserver viewTreeObserver = holder.progressBar.getViewTreeObserver();
        if(viewTreeObserver.isAlive()){
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    holder.progressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Old breakpoints are removed first, so a rebound or recycled row does not
                    // stack markers.
                    holder.competitionBreakpoints.removeAllViews();

                    final DisplayMetrics metrics = new DisplayMetrics();
                    final Activity activity = getBaseActivity();
                    // If the fragment has no activity by the time layout happens, drawing is
                    // skipped.
                    if (activity == null) {
                        return;
                    }
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    final float progressBarWidth = holder.progressBar.getWidth();
                    double progress =  (double) competitionProgress.progress.score;
                    // Starting value, kept when the score is below the first threshold: the share
                    // of the first threshold reached, scaled to one segment. With thresholds 100,
                    // 300, 600 and a score of 50 this is 50 / 100 × 1/3 ≈ 0.167.
                    double progressPercentage = !rewards.isEmpty() ?
                            progress / (double) rewards.get(0).thresholdMin * percentBetweenEachTuna : 0;

                    // Add a breakpoint per reward and work out how far the bar is filled
                    for (int i = 0; i < rewards.size(); i++) {

                        final CompetitionReward reward = rewards.get(i);
                        View tuna = inflater.inflate(R.layout.competitions_list_item_progress_bar_breakpoint, holder.competitionBreakpoints, false);
                        RelativeLayout breakpointContainer = tuna.findViewById(R.id.competitions_list_item_progress_bar_breakpoint);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) breakpointContainer.getLayoutParams();

                        // Between two thresholds, the fill is the number of segments up to and
                        // including this one, plus the fraction toward the next threshold. With
                        // thresholds 100, 300, 600 and a score of 200, at i = 0 the difference is
                        // 100 over 200, so the result is 1 × 1/3 + 1/3 × 0.5 = 0.5.
                        if (i < rewards.size() - 1) {
                            if (progress >= reward.thresholdMin && progress <= rewards.get(i+1).thresholdMin) {
                                double difference = progress - (double) reward.thresholdMin;
                                double denominator = rewards.get(i+1).thresholdMin - reward.thresholdMin;
                                double percentToNextThreshold = difference / denominator;
                                progressPercentage = ((i+1) * percentBetweenEachTuna) +
                                        (percentBetweenEachTuna * percentToNextThreshold);
                            }
                        } else if (progress >= reward.thresholdMin && i == rewards.size() - 1) {
                            // At or past the last threshold the bar is full; for example, a score
                            // of 700 with a last threshold of 600 gives 1.
                            progressPercentage = 1;
                        }

                        // position the breakpoint, evenly spaced when the bar is compressed
                        if (competition.properties.compressProgressBar) {
                            // Compressed: breakpoint i sits i segments along the bar, so with 3
                            // rewards on a 900 px bar the margins are 0, 300 and 600.
                            double posX = i * percentBetweenEachTuna;
                            params.leftMargin = (int) ((float) posX * progressBarWidth);
                        } else {
                            // Otherwise the position is proportional to the threshold within the
                            // max, then moved left by 0.11396012 of the bar width. With threshold
                            // 300, max 600 and a 900 px bar this is 450 − 102.56 = 347.4,
                            // truncated to 347.
                            params.leftMargin = (int) ((reward.thresholdMin / maxThreshold * progressBarWidth) - 0.11396012f * progressBarWidth);
                        }

                        ImageView progressMarker = breakpointContainer.findViewById(R.id.competitions_list_item_progress_bar_marker);
                        // A marker is filled once the score reaches its reward's threshold and
                        // empty below it.
                        if (progress < reward.thresholdMin) {
                            progressMarker.setImageResource(ata.squid.common.R.drawable.star_competition_empty);
                        } else {
                            progressMarker.setImageResource(ata.squid.common.R.drawable.star_competition_full);
                        }

                        // Index -1 appends, so markers are added in reward order.
                        holder.competitionBreakpoints.addView(breakpointContainer, -1);
                    }

                    // Set progress bar to the correct position
                    if (competition.properties.compressProgressBar) {
                        // The fraction becomes a whole percentage capped at 100; the score-200
                        // example above gives 50, and a score past the last threshold gives 100.
                        holder.progressBar.setProgress(Math.min((int) (progressPercentage * 100), 100));
                    } else {
                        // An uncompressed bar fills by score over max threshold: 200 of 600 gives
                        // 33, and scores above the max are capped at 100.
                        holder.progressBar.setProgress(Math.min((int) (((float) progress / maxThreshold) * 100), 100));
                    }

                }
            });
        }
    }

    /**
     * Runs on each tick of timersDriver. For every recorded row it picks a label from the
     * instance's phase: time to start when upcoming, time left while progression runs, time to
     * expiry in red once progression has ended but the instance is still active, and the finished
     * text in red. Entries whose instance is no longer in the store are skipped.
     */
    @Override
    public void onTick() {
        for (Map.Entry<Integer, CompetitionViewHolder> instance: viewHoldersByInstanceId.entrySet()) {
            final CompetitionInstance competitionInstance = core.competitionStore.competitionInstances.get(instance.getKey());
            UserCompetition competition = core.competitionStore.competitionProgresses.get(instance.getKey());
            String remainingTimeString;

            boolean remainingTimeShouldBeRed = false;
            if (competitionInstance != null) {
                if (competitionInstance.isUpcoming()) {
                    remainingTimeString = "Starts in " + competitionInstance.formattedTimeToStart();
                } else if (competitionInstance.isActive(competition)) {
                    // Server time is compared with progressionEndDate to split an active
                    // competition into its running part and its expiring part.
                    if (core.getCurrentServerTime() < competitionInstance.progressionEndDate) {
                        remainingTimeString = competitionInstance.formattedTimeToEnd() + " left";
                    } else {
                        remainingTimeString = "Expires in " + competitionInstance.formattedTimeToExpire();
                        remainingTimeShouldBeRed = true;
                    }
                } else if (competitionInstance.isFinished(competition)) {
                    remainingTimeString = competitionInstance.formattedTimeToActiveEnd();
                    remainingTimeShouldBeRed = true;
                } else {
                    // Fallback for an instance that is in none of the three phases.
                    remainingTimeString = "00:00:00";
                }

                final CompetitionsListTabCommonFragment.CompetitionViewHolder holder = instance.getValue();
                if (holder != null) {
                    holder.remainingTimeText.setText(remainingTimeString);
                    // The colour is set on both paths, because a recycled holder may still be red
                    // from another instance.
                    if (remainingTimeShouldBeRed) {
                        holder.remainingTimeText.setTextColor(Color.RED);
                    } else {
                        holder.remainingTimeText.setTextColor(Color.BLACK);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same clear runs here, in onDestroyView and in onPause.
        if(this.timersDriver != null){
            this.timersDriver.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(this.timersDriver != null){
            this.timersDriver.clear();
        }
    }

    @Override
    public void onPause() {
        // The timer is cleared whenever the fragment pauses; onResume adds this fragment as an
        // observer again and restarts the timer, so countdowns change only while the fragment is
        // resumed.
        super.onPause();
        if(this.timersDriver != null){
            this.timersDriver.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.timersDriver != null) {
            this.timersDriver.addObserver(this);
            this.timersDriver.start();
        }
    }

    /**
     * Shows the reward image for the player's current rank in the given class. A rank of 0, or no
     * reward for that placement, hides the icon. Needs a progress entry for the instance in the
     * store; both callers pass only instances whose progress is non-null.
     */
    private void updateLeaderboardPlacementIcon(int classId, ImageView leaderboardIcon, CompetitionInstance instance) {
        int competitionInstanceId = instance.instanceId;
        Competition competition = instance.getCompetition();
        UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(competitionInstanceId);
        int curRank = competitionProgress.progress.rank;
        if (curRank != 0) {
            // Finds the reward tier that the rank falls into for this class; the tier's asset name
            // chooses the image to fetch.
            CompetitionReward curReward = competition.rewardForPlacement(classId, curRank);
            if (curReward != null) {
                leaderboardIcon.setVisibility(View.VISIBLE);
                core.mediaStore.fetchCompetitionImage(curReward.properties.assetName, leaderboardIcon);
            } else {
                leaderboardIcon.setVisibility(View.GONE);
            }
        } else {
            leaderboardIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rank as, for example, #3. It is hidden when the rank is 0, and also for a dorm
     * battle whose score is still 0 even if a rank is set. Needs the same progress entry as the
     * icon method.
     */
    private void updateLeaderboardPlacementText(TextView leaderboardPlacement, CompetitionInstance instance) {
        int competitionInstanceId = instance.instanceId;
        Competition competition = instance.getCompetition();
        UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(competitionInstanceId);
        int curRank = competitionProgress.progress.rank;

        if (curRank != 0 && !(competition.isDormBattle() && competitionProgress.progress.score == 0)) {
            leaderboardPlacement.setVisibility(View.VISIBLE);
            leaderboardPlacement.setText("#" + curRank);
        } else {
            leaderboardPlacement.setVisibility(View.GONE);
        }
    }
}
