/*
 * Builds the screens for a single competition: a details tab, a leaderboard tab and a contribution
 * tab. Each is a nested subclass that reads its competition instance id from its arguments, looks
 * the instance up in the competition store and then relies on the shared base fragment for layout
 * and refresh. Results from the competition and dorm battle managers arrive through
 * ProgressCallback and are turned into adapters. LeaderboardAdapter flattens winners, top ranks,
 * tiered sections and the player's neighbours into one list of rows and headers. Rows report taps
 * through LeaderboardAdapterCallback, which opens profiles, loads dorm rooms or spends
 * support-vote tokens, while the task, reward and reward-image adapters show the competition's
 * rules and prizes from the core stores.
 */
package ata.squid.pimd.competition;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionTabCommonFragment;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.common.guild.GuildProfileCommonActivity;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.CompetitionAction;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionLeaderboard;
import ata.squid.core.models.competition.CompetitionLeaderboardItem;
import ata.squid.core.models.competition.CompetitionProgressCollectResult;
import ata.squid.core.models.competition.CompetitionReward;
import ata.squid.core.models.competition.CompetitionRewardThresholdType;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.CompetitionStore;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestStartFragment;
import ata.squid.pimd.room.CompetitionRoomDetailActivity;
import ata.squid.pimd.widget.CollectedRewardsFragment;
import ata.squid.pimd.widget.VoteTokenDialog;

import com.google.common.collect.ImmutableMap;
import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;
import com.safedk.android.utils.Logger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Common parent of the three tab subclasses below. It holds the view fields bound in onViewCreated
 * and the shared leaderboard row callback, and it listens for dialog dismissal so the support-vote
 * token count can be shown again.
 */
public class CompetitionTabFragment extends CompetitionTabCommonFragment implements DialogInterface.OnDismissListener {

    // The tabs of the competitions list (CompetitionsListsActivity)
    public static Fragment newUpcoming() {
        // Each list-tab factory returns a tab type defined in CompetitionsListTabFragment, not a
        // subclass of this fragment.
        return new CompetitionsListTabFragment.UpcomingCompetitionsTab();
    }

    public static Fragment newActive() {
        return new CompetitionsListTabFragment.ActiveCompetitionsTab();
    }

    public static Fragment newBattlePass() {
        return new CompetitionsListTabFragment.BattlePassCompetitionsTab();
    }

    public static Fragment newFinished() {
        return new CompetitionsListTabFragment.FinishedCompetitionsTab();
    }

    /**
     * Details tab: description, task list, rewards and progress bar. For a dorm battle it adds a
     * room preview, a score line and either the design footer or the vote footer in place of the
     * progress bar.
     */
    public static class CompetitionDetailsFragment extends CompetitionTabFragment {
        private MagicTextView description;

        /**
         * The instance id is stored in the arguments bundle under competitionInstanceId, so it
         * survives fragment recreation; onCreateView reads it back under the same key.
         */
        public static CompetitionTabFragment.CompetitionDetailsFragment newInstance(int compInstanceId) {
            CompetitionTabFragment.CompetitionDetailsFragment fragment = new CompetitionTabFragment.CompetitionDetailsFragment();
            Bundle args = new Bundle();
            args.putInt("competitionInstanceId", compInstanceId);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The instance is resolved before super.onCreateView, so competitionInstance is
            // already set when the base view is built and in every later callback; a missing
            // argument reads as id 0.
            Bundle arguments = getArguments();
            int instanceId = arguments.getInt("competitionInstanceId", 0);
            competitionInstance = core.competitionStore.competitionInstances.get(instanceId);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // This runs after super.onViewCreated, so the dorm buttons that get listeners here
            // were already bound by the enclosing class's onViewCreated.
            description = view.findViewById(R.id.competition_description);
            initializeListeners();
        }

        @Override
        public void updateView() {
            // The shared refresh runs first. The dorm-battle branch then changes its result,
            // showing the room preview and score text and hiding the progress bar.
            super.updateView();
            updateLeaderboardPlacementText();

            Competition competition = competitionInstance.getCompetition();
            if (competition.isDormBattle()) {
                adjustLayoutForDormBattle();
                competitionScoreText.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);

                // Only a submitted entry's equipment locations are shown in the preview; with no
                // entry, or one not yet submitted, an empty location map is converted instead.
                DormBattleEntry dormBattleEntry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);
                Map equipmentLocations = new HashMap<>();
                if (dormBattleEntry != null && dormBattleEntry.submitted) {
                    equipmentLocations = dormBattleEntry.equipmentLocation;
                }

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // The preview fragment is replaced on every refresh. commitAllowingStateLoss lets
                // the commit go through even after the activity has saved its state, where a plain
                // commit would throw.
                ft.replace(R.id.competition_details_dorm, DormBattleFragment.newInstance(core.roomManager.convertFromLocationToConfigMapping(equipmentLocations, 1), false, false), null);
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public void updateViewVisibility() {
            // This override does not call super, so the footer hiding in the enclosing class's
            // version is skipped. Dorm battles get their footers from setScoreAndFooterVisibility,
            // and for other competitions the footers keep whatever state the layout gave them.
            UserCompetition progress = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
            Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);

            competitionLeaderboardView.setVisibility(View.GONE);
            competitionDetailsView.setVisibility(View.VISIBLE);

            // The collect button appears only while some earned levels are still uncollected. The
            // lock icon is added when the competition is a premium battle pass and the inventory
            // lacks its unlock item. For example, two uncollected levels and no unlock item show
            // both the button and the lock, while no uncollected levels hide both.
            if (progress != null && !progress.uncollectedLevels.isEmpty()) {
                collectRewardsView.setVisibility(View.VISIBLE);
                if (competitionInstance.getCompetition().isPremiumBattlePass() && !core.accountStore.inventory.hasItem(competitionInstance.getCompetition().properties.unlockItemId)) {
                    battlePassLockIcon.setVisibility(View.VISIBLE);
                } else {
                    battlePassLockIcon.setVisibility(View.GONE);
                }
            } else {
                collectRewardsView.setVisibility(View.GONE);
                battlePassLockIcon.setVisibility(View.GONE);
            }

            // The competition comes from the tech tree and may be null, so the dorm check guards
            // against that before choosing the score and footer state.
            if (competition != null && competition.isDormBattle()) {
                setScoreAndFooterVisibility(progress);
            }

            // A null competition or null description becomes an empty string, and an empty
            // description hides the view instead of leaving a blank line.
            String descriptionText = (competition != null && competition.description != null) ?
                    competition.description : "";
            if (description != null) {
                description.setVisibility(descriptionText.isEmpty() ? View.GONE : View.VISIBLE);
                description.setText(descriptionText);
            }
        }

        @Override
        public void updateProgressData(UserCompetition userCompetition) {
            // The score label depends on the kind of competition: a global competition labels the
            // score as the campus score, and any other labels it as the player's own score.
            Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);
            super.updateProgressData(userCompetition);
            if (competition != null && competition.isGlobalCompetition()) {
                pointsDescriptionText.setText(ActivityUtils.tr(R.string.competition_campus_score_points,
                        TunaUtility.formatDecimal(userCompetition.progress.score)));
            } else {
                pointsDescriptionText.setText(ActivityUtils.tr(R.string.competition_your_score_points,
                        TunaUtility.formatDecimal(userCompetition.progress.score)));
            }
            // getCompetitionRewards fills both lists from the player's progress. Only the
            // uncollected rewards are handed to the layout listener that places breakpoints along
            // the progress bar.
            ArrayList<CompetitionReward> uncollectedCompetitionRewards = new ArrayList<>();
            ArrayList<CompetitionReward> collectedCompetitionRewards = new ArrayList<>();
            competitionInstance.getCompetitionRewards(userCompetition, uncollectedCompetitionRewards, collectedCompetitionRewards);

            // The inflater comes from the application context and is handed to the layout
            // listener, which builds the breakpoint views once the scroll view has been measured.
            Context context = ATAApplication.sharedApplication.getApplicationContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewTreeObserver vto = progressBarScrollView.getViewTreeObserver();
            // Adding a listener to an observer that is no longer alive throws, so nothing is
            // attached in that case. The layout listener places the reward breakpoints once sizes
            // are known, and the scroll listener is given the two arrow views next to the bar.
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new CompetitionBreakpointLayoutListener(getResources().getDisplayMetrics(),
                                uncollectedCompetitionRewards, userCompetition, inflater, progressBarScrollView,
                                progressBarBreakpointContainer, progressBar)
                );
                vto.addOnScrollChangedListener(new CompetitionProgressViewScrollListener(progressBarScrollView,
                                progressBarBreakpointContainer, progressBarLeftArrow, progressBarRightArrow)
                );
            }
        }

        @Override
        public void createTabDataAdapter() {
            // If progress or the competition is missing, whatever the base method set up is kept
            // and the tab-specific adapters are not created.
            super.createTabDataAdapter();

            int compInstanceId = competitionInstance.instanceId;
            UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(compInstanceId);
            Competition competition = core.techTree.competitions.get(competitionInstance.competitionId);

            if (competitionProgress == null || competition == null) {
                return;
            }
            // Task descriptions come from the competition manager for this instance and feed
            // CompetitionTasksAdapter, which later reads the stored action points when it binds.
            List<CompetitionAction> actionDescriptions = core.competitionManager.getActionDescriptions(competitionInstance);
            competitionTasksAdapter = new CompetitionTabFragment.CompetitionTasksAdapter(getContext(), actionDescriptions);
            // Rewards are keyed by the player's class id as a string; for example class 3 reads
            // rewards.get("3"). A class with no entry gives the adapter a null list.
            competitionRewardsAdapter = new CompetitionTabFragment.CompetitionRewardsAdapter(getContext(), competition.
                    rewards.get(String.valueOf(competitionProgress.classId)));
            updateLeaderboardPlacementText();
        }

        /**
         * Shows the room container, hides the splash art, and pins the placement text, task title
         * and timer to the room container's right edge, with the task title on its bottom and the
         * timer on its top. addRule changes the existing params in place, so the rules take effect
         * on the next layout pass.
         */
        private void adjustLayoutForDormBattle() {
            competitionDetailsDorm.setVisibility(View.VISIBLE);
            splashBg.setVisibility(View.GONE);
            splashThumbnail.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leaderboardPlacementText.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.competition_details_dorm);

            params = (RelativeLayout.LayoutParams) taskTypeTitleText.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.competition_details_dorm);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.competition_details_dorm);

            params = (RelativeLayout.LayoutParams) timerLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.competition_details_dorm);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.competition_details_dorm);
        }

        private void initializeListeners() {
            // Design opens the room editor directly. Edit first asks for confirmation when an
            // entry is already submitted, and opens the editor directly otherwise.
            competitionDesignButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startRoomEditActivity();
                }
            });

            competitionEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);
                    if (entry != null && entry.submitted) {
                        showChangeRoomDialog();
                    } else {
                        startRoomEditActivity();
                    }
                }
            });

            competitionSupportVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two vote buttons open separate activities and pass the instance id under
                    // competition_instance_id.
                    Intent supportLikeIntent = new Intent(getActivity(), DormBattleSupportVoteActivity.class);
                    supportLikeIntent.putExtra("competition_instance_id", competitionInstance.instanceId);
                    startActivity(supportLikeIntent);
                }
            });

            competitionVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent supportLikeIntent = new Intent(getActivity(), DormBattleVoteActivity.class);
                    supportLikeIntent.putExtra("competition_instance_id", competitionInstance.instanceId);
                    startActivity(supportLikeIntent);
                }
            });
        }

        private void showChangeRoomDialog() {
            // The dialog can be closed with back but not by touching outside it. Continue
            // dismisses it and opens the editor; Cancel only dismisses it.
            final InfoAlertDialog dialog = new InfoAlertDialog(getActivity());
            dialog.setTitleText(ActivityUtils.tr(R.string.default_alert_title));
            dialog.setMessage(ActivityUtils.tr(R.string.competition_change_room_warning));

            dialog.setOkButton(ActivityUtils.tr(R.string._continue), (v) -> onChangeRoomConfirmed(dialog, v));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelButton(ActivityUtils.tr(R.string._cancel), (v) -> onChangeRoomDismissed(dialog, v));
            dialog.show();
        }

        private void updateDormBattleBadges() {
            // The support-vote badge shows only for a positive token count, while the vote badge
            // shows whenever the item exists, even at zero. For example, 0 support tokens and 0
            // vote tokens hide the first badge but show 0 on the second.
            int likeToken = core.dormBattleManager.supportVoteTokenId;
            int dormVoteToken = core.dormBattleManager.voteTokenId;

            PlayerItem likesPlayerItem = core.accountStore.getInventory().getItem(likeToken);
            PlayerItem dormVotePlayerItem = core.accountStore.getInventory().getItem(dormVoteToken);

            if (likesPlayerItem != null && likesPlayerItem.getCount() > 0) {
                supportVoteBadgeNumber.setText(TunaUtility.formatDecimal(likesPlayerItem.getCount()));
            } else {
                supportVoteBadge.setVisibility(View.GONE);
            }

            if (dormVotePlayerItem != null) {
                voteBadgeNumber.setText(TunaUtility.formatDecimal(dormVotePlayerItem.getCount()));
            } else {
                voteBadge.setVisibility(View.GONE);
            }
        }

        private static void onChangeRoomDismissed(InfoAlertDialog dialog, View v) {
            dialog.dismiss();
        }

        private void onChangeRoomConfirmed(InfoAlertDialog dialog, View v) {
            dialog.dismiss();
            startRoomEditActivity();
        }

        /**
         * Opens the room editor for this instance as a new, local session (new_session true,
         * is_remote false).
         */
        private void startRoomEditActivity() {
            Intent intent = new Intent(getActivity(), CompetitionRoomDetailActivity.class);
            intent.putExtra("new_session", true);
            intent.putExtra("is_remote", false);
            intent.putExtra("competition_instance_id", competitionInstance.instanceId);
            startActivity(intent);
        }

        /**
         * Picks the dorm-battle score text and which of the two footers is shown; both footers
         * start hidden. Finished shows design points only. Active and submitted shows points plus
         * the vote footer with badge counts. Active but not submitted shows the not-submitted text
         * and the design footer. When neither active nor finished, the design footer shows with
         * the submitted or not-submitted text.
         */
        private void setScoreAndFooterVisibility(UserCompetition competitionProgress) {
            competitionScoreText.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);

            competitionFooterView.setVisibility(View.GONE);
            competitionDesignFooterView.setVisibility(View.GONE);

            DormBattleEntry dormBattleEntry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);
            boolean dormBattleEntrySubmitted = dormBattleEntry != null && dormBattleEntry.submitted;

            // Both flags are derived from the same progress object; finished is checked first, so
            // it wins if both were true.
            boolean isActive = competitionInstance.isActive(competitionProgress);
            boolean isFinished = competitionInstance.isFinished(competitionProgress);

            if (isFinished) {
                competitionScoreText.setText(
                        ActivityUtils.tr(R.string.competition_design_points, competitionProgress.progress.score));
            } else if (isActive && dormBattleEntrySubmitted) {
                competitionScoreText.setText(
                        ActivityUtils.tr(R.string.competition_design_points, competitionProgress.progress.score));
                competitionFooterView.setVisibility(View.VISIBLE);
                updateDormBattleBadges();
            } else if (isActive) {
                competitionScoreText.setText(ActivityUtils.tr(R.string.competition_design_not_submitted));
                competitionDesignFooterView.setVisibility(View.VISIBLE);
            } else {
                if (dormBattleEntrySubmitted) {
                    competitionScoreText.setText(ActivityUtils.tr(R.string.competition_design_submitted_points));
                    competitionDesignFooterView.setVisibility(View.VISIBLE);
                } else {
                    competitionScoreText.setText(ActivityUtils.tr(R.string.competition_design_not_submitted));
                    competitionDesignFooterView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            // Returns empty creation extras, so view models built through this fragment's default
            // factory receive none of the fragment's arguments or saved-state entries. The other
            // fragments in this file return the same.
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Contribution tab: one flat list of the contribution rows returned for the player's own
     * participant, drawn with participant styling.
     */
    public static class CompetitionParticipantFragment extends CompetitionTabFragment {
        public static CompetitionTabFragment.CompetitionParticipantFragment newInstance(int compInstanceId) {
            CompetitionTabFragment.CompetitionParticipantFragment fragment = new CompetitionTabFragment.CompetitionParticipantFragment();
            Bundle args = new Bundle();
            args.putInt("competitionInstanceId", compInstanceId);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            int instanceId = arguments.getInt("competitionInstanceId", 0);
            competitionInstance = core.competitionStore.competitionInstances.get(instanceId);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The empty-state view is hidden here and nothing in this tab shows it again, even
            // when the list comes back empty.
            View emptyView = view.findViewById(R.id.competition_leaderboard_empty);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        public void fetchData() {
            // Nothing is requested without stored progress, because the participant id comes from
            // it.
            super.fetchData();

            int instanceId = competitionInstance.instanceId;
            UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(instanceId);

            if (competitionProgress == null) {
                return;
            }

            core.competitionManager.getParticipantContributions(
                instanceId,
                    competitionProgress.participantId,
                    new ProgressCallback<CompetitionLeaderboard>(activity) {
                        @Override
                        public void onResult(CompetitionLeaderboard leaderboard) throws RemoteClient.FriendlyException {
                            // A new adapter is built for each response. It uses no group view,
                            // takes the finished flag from progress, and sets isParticipant to
                            // true, which hides the medal slot on every row.
                            CompetitionTabFragment.LeaderboardAdapter adapter = new CompetitionTabFragment.LeaderboardAdapter(
                                    leaderboard,
                                    instanceId,
                                    false,
                                    competitionInstance.isFinished(competitionProgress),
                                    true,
                                    leaderboardAdapterCallback
                            );
                            competitionLeaderboardList.setAdapter(adapter);
                        }
                    });
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }
    }

    /**
     * Leaderboard tab: merges three requests into one list and keeps a floating copy of the
     * player's own row on screen while that row is scrolled out of view.
     */
    public static class CompetitionLeaderboardFragment extends CompetitionTabFragment {
        /**
         * Number of top rows requested. It is also the rank limit for tiered sections: tiered rows
         * ranked 500 or better are skipped because the top list already covers them.
         */
        public static final int TOP_LEADERBOARD_COUNT = 500;
        /**
         * Counts passed to the tiered and direct-competitor requests.
         */
        public static final int TIERED_LEADERBOARD_COUNT = 2;
        public static final int DIRECT_COMPETITORS_LEADERBOARD_COUNT = 2;
        /**
         * These hold the results of the three requests. Each stays null until its callback runs,
         * and reloadAdapter waits on them.
         */
        private CompetitionLeaderboard topLeaderboard;
        private ImmutableMap<Integer, CompetitionLeaderboard> tieredLeaderboard;
        private CompetitionLeaderboard neighbourLeaderboard;
        private LeaderboardAdapter leaderboardAdapter;
        private RecyclerView floatingLeaderboardView;
        private View emptyView;

        public static CompetitionTabFragment.CompetitionLeaderboardFragment newInstance(int compInstanceId) {
            CompetitionTabFragment.CompetitionLeaderboardFragment fragment = new CompetitionTabFragment.CompetitionLeaderboardFragment();
            Bundle args = new Bundle();
            args.putInt("competitionInstanceId", compInstanceId);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            int instanceId = arguments.getInt("competitionInstanceId", 0);
            competitionInstance = core.competitionStore.competitionInstances.get(instanceId);

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Shows the support-vote token count, or 0 when the inventory has no such item.
         */
        private void updateSupportLikeAmount() {
            int supportLikeToken = core.dormBattleManager.supportVoteTokenId;

            PlayerItem supportLikesItem = core.accountStore.getInventory().getItem(supportLikeToken);

            if (supportLikesItem != null) {
                competitionLikeAmount.setText(TunaUtility.formatDecimal(supportLikesItem.getCount()));
            } else {
                competitionLikeAmount.setText("0");
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            emptyView = view.findViewById(R.id.competition_leaderboard_empty);
            floatingLeaderboardView = view.findViewById(R.id.competition_leaderboard_floater);
            Competition competition = competitionInstance.getCompetition();

            if (competition.isDormBattle()) {
                leaderboardDormLayout.setVisibility(View.VISIBLE);

                updateSupportLikeAmount();

                UserCompetition userCompetition = core.competitionStore.competitionProgresses.get(competitionInstance.instanceId);
                // The token button is hidden outside the active phase; it is the control that
                // opens the token dialog.
                if(!competitionInstance.isActive(userCompetition)){
                    competitionLikeAmountButton.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The child-attach listener is added in reloadAdapter and removed here so it does not
            // keep acting on a destroyed view.
            competitionLeaderboardList.removeOnChildAttachStateChangeListener(leaderboardChildAttachListener);
        }

        @Override
        public void fetchData() {
            super.fetchData();

            int instanceId = competitionInstance.instanceId;
            UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(instanceId);

            if (competitionProgress == null) {
                return;
            }

            // The three requests run together and may return in any order. Each one stores its
            // result and calls reloadAdapter, which builds the list only once the results it needs
            // have arrived.
            core.competitionManager.getLeaderboard(
                    instanceId,
                    competitionProgress.classId,
                    competitionProgress.divisionId,
                    0,
                    TOP_LEADERBOARD_COUNT,
                    new ProgressCallback<CompetitionLeaderboard>(activity) {
                        @Override
                        public void onResult(CompetitionLeaderboard leaderboard) {
                            topLeaderboard = leaderboard;
                            reloadAdapter();

                            // For a dorm battle with at least one row, the top row's room is
                            // loaded at once, so the preview shows the leader's room before any
                            // row is tapped.
                            if (competitionInstance.getCompetition().isDormBattle() && !leaderboard.leaderboard.isEmpty()) {
                                leaderboardAdapterCallback.fetchDormBattleEntry(topLeaderboard.leaderboard.get(0).participantId);
                            }
                        }
                    });

            core.competitionManager.getLeaderboardTiered(
                    instanceId,
                    competitionProgress.classId,
                    competitionProgress.divisionId,
                    TIERED_LEADERBOARD_COUNT,
                    new ProgressCallback<ImmutableMap<Integer, CompetitionLeaderboard>>(activity) {
                        @Override
                        public void onResult(ImmutableMap<Integer, CompetitionLeaderboard> leaderboard) {
                            tieredLeaderboard = leaderboard;
                            reloadAdapter();
                        }
                    });

            core.competitionManager.getLeaderboardDirectCompetitors(
                    instanceId,
                    competitionProgress.classId,
                    competitionProgress.divisionId,
                    DIRECT_COMPETITORS_LEADERBOARD_COUNT,
                    new ProgressCallback<CompetitionLeaderboard>(activity) {
                        @Override
                        public void onResult(CompetitionLeaderboard leaderboard) {
                            neighbourLeaderboard = leaderboard;
                            reloadAdapter();
                        }
                    });
        }

        @Override
        public CreationExtras getDefaultViewModelCreationExtras() {
            return CreationExtras.Empty.INSTANCE;
        }

        /**
         * The guards run in order. The top list is required. Tiered results are required unless
         * the top list is empty, because the adapter only reads them for a non-empty top list.
         * Neighbour results are required only when the player is not in the top list. For example,
         * if the top list arrives with the player at rank 12 and tiered results arrive next, the
         * list builds without waiting for neighbours, and a later response rebuilds it.
         */
        private void reloadAdapter() {
            if (topLeaderboard == null) {
                return;
            }

            if (!topLeaderboard.leaderboard.isEmpty() && tieredLeaderboard == null) {
                return;
            }

            if (!topLeaderboard.hasOwnParticipant() && neighbourLeaderboard == null) {
                return;
            }

            int instanceId = competitionInstance.instanceId;
            UserCompetition userCompetition = core.competitionStore.competitionProgresses.get(instanceId);
            // Group view and the finished flag are passed to both the main adapter and the
            // floating adapter, so both styles match.
            boolean isGroupView = competitionInstance.isGroupCompetition();
            boolean isFinished = competitionInstance.isFinished(userCompetition);
            // isParticipant is false here, so rank medals stay visible on the rows.
            leaderboardAdapter = new LeaderboardAdapter(topLeaderboard, tieredLeaderboard, neighbourLeaderboard, instanceId, isGroupView, isFinished, false, leaderboardAdapterCallback);
            competitionLeaderboardList.setAdapter(leaderboardAdapter);

            // The empty view shows only when the adapter produced no entries at all, counting
            // winner rows and headers.
            if (leaderboardAdapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            // When the player has a row, the floating view gets a one-row adapter holding it.
            // Tapping that row scrolls the main list back through floaterAdapterCallback. The two
            // listeners then decide when the floater is visible.
            CompetitionLeaderboardItem participant = leaderboardAdapter.getOwnParticipant();
            if (participant != null) {
                LeaderboardAdapter floaterAdapter = new LeaderboardAdapter(participant, instanceId, isGroupView, isFinished, false, floaterAdapterCallback);
                floatingLeaderboardView.setAdapter(floaterAdapter);
                competitionLeaderboardList.getViewTreeObserver().addOnGlobalLayoutListener(leaderboardLayoutListener);
                competitionLeaderboardList.addOnChildAttachStateChangeListener(leaderboardChildAttachListener);
            } else {
                floatingLeaderboardView.setVisibility(View.GONE);
            }
        }

        /**
         * Runs after layout to set the floater's first state: hidden when the own row is on screen
         * and shown otherwise, after which it removes itself. A zero size, a missing layout
         * manager or no visible positions means the list is not laid out yet, so it returns early
         * and stays registered to try again on the next layout.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener leaderboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = competitionLeaderboardList.getWidth();
                int height = competitionLeaderboardList.getHeight();

                if (height + width == 0) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) competitionLeaderboardList.getLayoutManager();

                if (layoutManager == null) {
                    return;
                }

                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                int lastPosition = layoutManager.findLastVisibleItemPosition();

                if (firstPosition == RecyclerView.NO_POSITION || lastPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                int ownPosition = leaderboardAdapter.getOwnParticipantPosition();

                // For example, with rows 3 to 11 visible, an own position of 25 shows the floater
                // and an own position of 7 hides it.
                if (firstPosition <= ownPosition && ownPosition <= lastPosition) {
                    floatingLeaderboardView.setVisibility(View.GONE);
                } else {
                    floatingLeaderboardView.setVisibility(View.VISIBLE);
                }

                competitionLeaderboardList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };

        /**
         * Keeps the floater in step with scrolling. When the own row's view attaches, the floater
         * hides; when it detaches, the floater shows. Views without an adapter position, such as
         * ones being removed, are ignored.
         */
        private final RecyclerView.OnChildAttachStateChangeListener leaderboardChildAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                int position = competitionLeaderboardList.getChildAdapterPosition(view);

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (position == leaderboardAdapter.getOwnParticipantPosition()) {
                    floatingLeaderboardView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                int position = competitionLeaderboardList.getChildAdapterPosition(view);

                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                if (position == leaderboardAdapter.getOwnParticipantPosition()) {
                    floatingLeaderboardView.setVisibility(View.VISIBLE);
                }
            }
        };

        /**
         * Every tap on the floating row, whether it reaches selectUser, selectGroup or
         * fetchDormBattleEntry, scrolls the main list to the own row; giveSupportVote does nothing
         * here.
         */
        protected LeaderboardAdapterCallback floaterAdapterCallback = new LeaderboardAdapterCallback() {
            @Override
            public void selectUser(int participantId) {
                competitionLeaderboardList.scrollToPosition(leaderboardAdapter.getOwnParticipantPosition());
            }

            @Override
            public void selectGroup(int groupId) {
                competitionLeaderboardList.scrollToPosition(leaderboardAdapter.getOwnParticipantPosition());
            }

            @Override
            public void fetchDormBattleEntry(int participantId) {
                competitionLeaderboardList.scrollToPosition(leaderboardAdapter.getOwnParticipantPosition());
            }

            @Override
            public void giveSupportVote(int participantId) {

            }
        };

    }

    /**
     * Runs only when the score-type cap is enabled and progress exists. It requests the points
     * earned per action so the task list can show them against each action's cap.
     */
    public void updateParticipantScoreTypePoints() {
        CompetitionStore competitionStore = core.competitionStore;
        if (!competitionStore.competitionScoreTypeCapEnabled) {
            return;
        }

        UserCompetition competitionProgress = competitionStore.competitionProgresses.get(competitionInstance.instanceId);
        if (competitionProgress == null) {
            return;
        }

        core.competitionManager.getCompetitionParticipantScoreTypePoints(
                competitionProgress.participantId,
                competitionInstance.instanceId,
                new ProgressCallback<ImmutableMap<String, Integer>>(getBaseActivity(), "Loading points...") {
                    @Override
                    public void onResult(ImmutableMap<String, Integer> actionPoints) {
                        // Progress is looked up again inside the callback rather than captured, so
                        // the points are written onto whichever object the store holds when the
                        // response arrives. A null result leaves the existing points unchanged.
                        int instanceId = competitionInstance.instanceId;
                        UserCompetition competitionProgress = core.competitionStore.competitionProgresses.get(instanceId);
                        if (actionPoints != null && competitionProgress != null) {
                            competitionProgress.progress.actionPoints = actionPoints;
                        }

                        // Redraws the task rows so getView reads the new action points.
                        if (competitionTasksAdapter != null) {
                            competitionTasksAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * The collect-rewards click handler (CollectRewardsClickListener) is replaced on each refresh,
     * and each refresh also requests score-type points again.
     */
    @Override
    public void updateView() {
        super.updateView();
        collectRewardsBtn.setOnClickListener(new CollectRewardsClickListener(this));

        // Refreshes the support-vote token count in the like area each time the view updates,
        // provided a token id is available.
        Integer likeToken = core.dormBattleManager.supportVoteTokenId;
        if (likeToken != null) {
            CompetitionUtils.updateTokenAmount(likeToken, competitionLikeAmount);
        }

        updateParticipantScoreTypePoints();
    }

    @Override
    public void updateViewVisibility() {
        super.updateViewVisibility();
        // Both dorm-battle footers are hidden after the base visibility pass. The leaderboard and
        // contribution tabs inherit this version and do not show them again.
        competitionFooterView.setVisibility(View.GONE);
        competitionDesignFooterView.setVisibility(View.GONE);
    }

    /**
     * Shows the stored progress again after it changed (a collect).
     */
    private void updateData() {
        updateViewVisibility();
        if (competitionTasksAdapter != null) {
            competitionTasksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Layout resource ids double as view type values, so onCreateViewHolder can choose the layout
     * directly from the type.
     */
    private static final int LEADERBOARD_TYPE_HEADER = R.layout.competition_leaderboard_header;
    private static final int LEADERBOARD_TYPE_ITEM = R.layout.competition_leaderboard_item;
    /**
     * Public view references bound in onViewCreated and used by the subclasses and the dorm-battle
     * helpers.
     */
    public Button competitionDesignButton;
    public LinearLayout competitionDesignFooterView;
    public RelativeLayout competitionDetailsDorm;
    public Button competitionEditButton;
    public LinearLayout competitionFooterView;
    public TextView competitionLikeAmount;
    public RelativeLayout competitionLikeAmountButton;
    public MagicTextView competitionScoreText;
    public Button competitionSupportVoteButton;
    public Button competitionVoteButton;
    public RelativeLayout leaderboardDormLayout;
    public FrameLayout supportVoteBadge;
    public TextView supportVoteBadgeNumber;
    public RelativeLayout timerLayout;
    public FrameLayout voteBadge;
    public TextView voteBadgeNumber;
    /**
     * Shared row callback for the leaderboard and contribution lists. Each method returns early
     * when there is no activity or context, because rows can still be tapped while the fragment is
     * leaving.
     */
    protected LeaderboardAdapterCallback leaderboardAdapterCallback = new LeaderboardAdapterCallback() {
        @SuppressLint("CheckResult")
        @Override
        public void fetchDormBattleEntry(int participantId) {
            if (getBaseActivity() == null) {
                return;
            }

            core.dormBattleManager.getEntry(participantId,
                    competitionInstance.instanceId,
                    new ProgressCallback<DormBattleEntry>(getBaseActivity(), ActivityUtils.tr(R.string._loading)) {
                        @Override
                        public void onResult(DormBattleEntry entry) {
                            // isAdded is checked because the response can arrive after the
                            // fragment is detached, when asking for the child fragment manager
                            // would throw. A null entry leaves the current preview in place.
                            if (isAdded()) {
                                if (entry != null) {
                                    Map equipmentLocations = entry.equipmentLocation;
                                    // Uses the same conversion as the details tab, but places the
                                    // result in the leaderboard's room container and passes true
                                    // as the last flag.
                                    DormBattleFragment dormBattleFragment = DormBattleFragment.newInstance(core.roomManager.convertFromLocationToConfigMapping(equipmentLocations, 1), false, true);
                                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                                    fragmentTransaction.replace(R.id.competition_leaderboard_dorm, dormBattleFragment, null);
                                    fragmentTransaction.commitAllowingStateLoss();
                                }
                            }
                        }
                    });
        }

        @Override
        public void selectUser(int participantId) {
            Context context = getContext();

            if (context == null) {
                return;
            }

            ViewProfileCommonActivity.startProfileActivity(context, participantId);
        }

        @Override
        public void selectGroup(int groupId) {
            Context context = getContext();

            if (context == null) {
                return;
            }

            // REORDER_TO_FRONT brings an existing guild profile activity forward instead of
            // stacking a second one.
            Intent intent = ActivityUtils.appIntent(GuildProfileCommonActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            intent.putExtra("guild_id", groupId);
            startActivityLogged(context, intent);
        }

        @Override
        public void giveSupportVote(int participantId) {
            if (getBaseActivity() == null) {
                return;
            }

            int supportLikeToken = core.dormBattleManager.supportVoteTokenId;

            // With at least one token, the vote is sent; on success a toast confirms it and the
            // token count is shown again. With no tokens, the token dialog opens instead.
            if (CompetitionUtils.getTokenAmount(supportLikeToken) > 0) {
                core.dormBattleManager.giveSupportVote(participantId, competitionInstance.instanceId,
                        new ProgressCallback<JSONObject>(getBaseActivity(), ActivityUtils.tr(R.string._loading)) {
                            @Override
                            public void onResult(JSONObject object) throws RemoteClient.FriendlyException {
                                ActivityUtils.makeFragmentToast(getBaseActivity(), ATAApplication.sharedApplication.getApplicationContext(), ActivityUtils.tr(R.string.competition_like_sent_toast),
                                        Toast.LENGTH_SHORT).show();

                                CompetitionUtils.updateTokenAmount(supportLikeToken, competitionLikeAmount);
                            }
                        });
            }else{
                showMoreTokenDialog();
            }
        }
    };

    /**
     * The token dialog is shown as a child of this fragment. onDismiss below refreshes the like
     * count whenever a dialog calls it on this fragment.
     */
    private void showMoreTokenDialog() {
        VoteTokenDialog moreTokenDialog = VoteTokenDialog.newInstance(core.dormBattleManager.supportVoteTokenId,
                ata.squid.common.R.drawable.popup_title_more_like);
        moreTokenDialog.show(getChildFragmentManager(), VoteTokenDialog.class.getName());
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
       // Reads the support-vote token count again after a dialog closes, so a change made while
       // the dialog was open shows up.
       CompetitionUtils.updateTokenAmount(core.dormBattleManager.supportVoteTokenId, competitionLikeAmount);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fields are bound before super.onViewCreated runs, so anything the base class
        // triggers from there, and every subclass step after it, finds them set.
        competitionScoreText = view.findViewById(R.id.competition_score);
        competitionDesignFooterView = view.findViewById(R.id.competition_tab_design_footer);
        competitionFooterView = view.findViewById(R.id.competition_tab_footer);
        competitionDetailsDorm = view.findViewById(R.id.competition_details_dorm);
        competitionDesignButton = view.findViewById(R.id.competition_tab_design);
        competitionEditButton = view.findViewById(R.id.competition_tab_edit);
        competitionVoteButton = view.findViewById(R.id.competition_tab_vote);
        competitionSupportVoteButton = view.findViewById(R.id.competition_tab_like);
        timerLayout = view.findViewById(R.id.competition_details_timer_layout);
        leaderboardDormLayout = view.findViewById(R.id.competition_leaderboard_dorm_layout);
        voteBadgeNumber = view.findViewById(R.id.vote_badge_number);
        supportVoteBadgeNumber = view.findViewById(R.id.like_badge_number);
        supportVoteBadge = view.findViewById(R.id.like_badge);
        voteBadge = view.findViewById(R.id.vote_badge);
        competitionLikeAmount = view.findViewById(R.id.competition_leaderboard_like_amount);
        competitionLikeAmountButton = view.findViewById(R.id.competition_leaderboard_like_tokens_button);
        // The token button opens the same dialog that a like tap opens when no tokens are left.
        competitionLikeAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreTokenDialog();
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Row actions that the adapter hands to its owner. The leaderboard tab passes the fragment's
     * callback to the main list and floaterAdapterCallback to the floating row.
     */
    public interface LeaderboardAdapterCallback {
        void selectUser(int participantId);

        void selectGroup(int groupId);

        void fetchDormBattleEntry(int participantId);

        void giveSupportVote(int participantId);
    }

    /**
     * RecyclerView adapter over a mixed list of leaderboard rows and header strings.
     * getItemViewType and onBindViewHolder tell the two apart by type.
     */
    public static class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Holds CompetitionLeaderboardItem rows and header text in display order; the constructor
         * that is used decides the order.
         */
        private final List<Object> leaderboardData;
        private final int competitionInstanceId;
        private final boolean isGroupView;
        private final boolean isFinished;
        private final boolean isParticipant;
        private final LeaderboardAdapterCallback callback;
        /**
         * Row last tapped in a dorm battle. It is NO_POSITION until the first tap and is used to
         * disable that row's container when it binds.
         */
        private int selectedPosition = RecyclerView.NO_POSITION;

        public static class HeaderViewHolder extends RecyclerView.ViewHolder {
            MagicTextView titleView;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.competition_leaderboard_header_text);
            }

            public void updateWithTitle(int position, String title) {
                titleView.setText(title);
            }
        }

        /**
         * An inner, non-static class, so row taps can reach the adapter's callback and
         * selectedPosition. It holds every view of one row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int competitionInstanceId;
            SupportMagicTextView competitionWinnerScored;
            SupportMagicTextView competitionWinnerType;
            MagicTextView competitionPlayerRank;
            MagicTextView competitionPlayerUsername;
            MagicTextView competitionPlayerScore;
            MagicTextView competitionPlayerStreak;
            ImageView competitionLeaderboardMedal;
            ImageView competitionWinnerRibbon;
            CircleImageView competitionLeaderboardPlayerAvatar;
            ImageView competitionLeaderboardGroupAvatar;
            ImageView competitionWinnerRing;
            ImageView competitionClubWinnerRing;
            LinearLayout competitionLeaderboardItemContainer;
            ImageView leaderboardLikeButton;
            View leaderboardLikeButtonSpacer;
            FrameLayout rankContainer;
            FrameLayout medalContainer;
            View view;
            FrameLayout avatarContainer;

            public ItemViewHolder(View itemView, int instanceId) {
                super(itemView);

                competitionInstanceId = instanceId;
                view = itemView;
                competitionLeaderboardMedal = itemView.findViewById(R.id.competition_leaderboard_medal);
                competitionWinnerRibbon = itemView.findViewById(R.id.competition_winner_ribbon);
                competitionWinnerScored = itemView.findViewById(R.id.competition_winner_scored);
                competitionWinnerType = itemView.findViewById(R.id.competition_winner_type);
                competitionPlayerRank = itemView.findViewById(R.id.competition_player_rank);
                competitionLeaderboardPlayerAvatar = itemView.findViewById(R.id.competition_leaderboard_player_avatar);
                competitionLeaderboardGroupAvatar = itemView.findViewById(R.id.competition_leaderboard_group_avatar);
                competitionPlayerUsername = itemView.findViewById(R.id.competition_player_username);
                competitionPlayerScore = itemView.findViewById(R.id.competition_player_score);
                competitionWinnerRing = itemView.findViewById(R.id.competition_winner_ring);
                competitionClubWinnerRing = itemView.findViewById(R.id.competition_club_winner_ring);
                competitionPlayerStreak = itemView.findViewById(R.id.competition_winner_streak);
                competitionLeaderboardItemContainer = itemView.findViewById(R.id.competition_leaderboard_item_container);
                medalContainer = itemView.findViewById(R.id.competition_medal_container);
                rankContainer = itemView.findViewById(R.id.competition_rank_container);
                avatarContainer = itemView.findViewById(R.id.competition_avatar_container);
                leaderboardLikeButton = itemView.findViewById(R.id.leaderboard_list_like_button);
                leaderboardLikeButtonSpacer = itemView.findViewById(R.id.leaderboard_list_like_button_spacer);
            }

            @SuppressLint("CheckResult")
            public void updateWithItem(int position, CompetitionLeaderboardItem leaderboardItem, boolean isGroupView, boolean isFinished, boolean isParticipant) {
                SquidApplication sharedApplication = SquidApplication.sharedApplication;
                CompetitionInstance competitionInstance = sharedApplication.competitionStore.competitionInstances.get(competitionInstanceId);
                UserCompetition progress = sharedApplication.competitionStore.competitionProgresses.get(competitionInstanceId);
                Competition competition = sharedApplication.techTree.competitions.get(competitionInstance.competitionId);
                ViewGroup.MarginLayoutParams marginLayoutParams = ((ViewGroup.MarginLayoutParams) avatarContainer.getLayoutParams());

                // A row is a winner row when winnerType is set, and winner styling applies only if
                // the account does not hide winners. The avatar's left margin is set in raw
                // pixels: 15 for winners and 0 otherwise.
                boolean isWinner = leaderboardItem.winnerType != null;
                if (isWinner && !sharedApplication.accountStore.hideCompetitionWinners) {
                    medalContainer.setVisibility(View.GONE);
                    rankContainer.setVisibility(View.GONE);
                    competitionWinnerType.setVisibility(View.VISIBLE);
                    competitionWinnerScored.setVisibility(View.VISIBLE);
                    competitionWinnerRibbon.setVisibility(View.VISIBLE);
                    marginLayoutParams.leftMargin = 15;
                } else {
                    medalContainer.setVisibility(View.VISIBLE);
                    rankContainer.setVisibility(View.VISIBLE);
                    competitionWinnerType.setVisibility(View.GONE);
                    competitionWinnerScored.setVisibility(View.GONE);
                    competitionWinnerRibbon.setVisibility(View.GONE);
                    marginLayoutParams.leftMargin = 0;
                }

                if (!isWinner) {
                    if (competition != null && progress != null) {
                        // The medal is the reward for this rank in the player's class; for
                        // example, rank 1 with a rank-1 reward shows that reward's image. A rank
                        // with no matching reward hides the medal. In the contribution list the
                        // whole medal slot is hidden instead.
                        CompetitionReward rankReward = competition.rewardForPlacement(progress.classId, leaderboardItem.rank);
                        competitionPlayerRank.setText(ActivityUtils.tr(R.string.competition_rank, TunaUtility.formatDecimal(leaderboardItem.rank)));
                        if (isParticipant) {
                            medalContainer.setVisibility(View.GONE);
                        } else if (rankReward != null) {
                            competitionLeaderboardMedal.setVisibility(View.VISIBLE);
                            sharedApplication.mediaStore.fetchCompetitionImage(rankReward.properties.assetName, competitionLeaderboardMedal);
                        } else {
                            competitionLeaderboardMedal.setVisibility(View.GONE);
                        }

                        // Rings and streak appear only after the progression end date, only when
                        // winners are not hidden, and then only on rank 1. The streak shows only
                        // for more than one consecutive win; for example, 3 wins show it and 1 win
                        // does not.
                        if (!sharedApplication.accountStore.hideCompetitionWinners
                                && sharedApplication.competitionManager.checkCompetitionEnded(competitionInstance.progressionEndDate)) {
                            competitionPlayerStreak.setText(ActivityUtils.tr(R.string.competition_consecutive_wins, leaderboardItem.consecutiveWins));
                            if (leaderboardItem.rank == 1) {
                                competitionWinnerRing.setVisibility(View.VISIBLE);
                                competitionClubWinnerRing.setVisibility(View.VISIBLE);
                                if (leaderboardItem.consecutiveWins > 1) {
                                    competitionPlayerStreak.setVisibility(View.VISIBLE);
                                } else {
                                    competitionPlayerStreak.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                competitionWinnerRing.setVisibility(View.INVISIBLE);
                                competitionClubWinnerRing.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            competitionPlayerStreak.setVisibility(View.INVISIBLE);
                            competitionWinnerRing.setVisibility(View.INVISIBLE);
                            competitionClubWinnerRing.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (!sharedApplication.accountStore.hideCompetitionWinners) {
                    // All-time rows never show the streak, and previous-winner rows show it above
                    // one win. Group view uses the club ring and hides the avatar ring; player
                    // view does the opposite.
                    if (leaderboardItem.consecutiveWins > 1 && (leaderboardItem.winnerType != CompetitionLeaderboardItem.Winner.ALLTIME.value)) {
                        competitionPlayerStreak.setVisibility(View.VISIBLE);
                    } else {
                        competitionPlayerStreak.setVisibility(View.INVISIBLE);
                    }

                    if (isGroupView) {
                        competitionWinnerRing.setVisibility(View.GONE);
                        competitionClubWinnerRing.setVisibility(View.VISIBLE);
                    } else {
                        competitionWinnerRing.setVisibility(View.VISIBLE);
                        competitionClubWinnerRing.setVisibility(View.GONE);
                    }

                    // The scored date is shown as relative time text in the space that rank rows
                    // use for the rank.
                    String dateTimeString = TunaUtility.getRelativeTimeString(leaderboardItem.scoredDate);

                    competitionWinnerScored.setText(dateTimeString);
                    competitionPlayerStreak.setText(ActivityUtils.tr(R.string.competition_consecutive_wins, leaderboardItem.consecutiveWins));

                    // Previous and all-time winners differ only in ribbon, ring images and label.
                    // Any other winnerType keeps the images the recycled row already had.
                    if (leaderboardItem.winnerType == CompetitionLeaderboardItem.Winner.PREVIOUS.value) {
                        competitionWinnerRibbon.setImageResource(ata.squid.common.R.drawable.ribbon_purple_long);
                        competitionClubWinnerRing.setImageResource(ata.squid.common.R.drawable.ring_club_xc_winner);
                        competitionWinnerRing.setImageResource(ata.squid.common.R.drawable.ring_ava_xc_winner);
                        competitionWinnerType.setText(R.string.competition_previous_winner);
                    } else if (leaderboardItem.winnerType == CompetitionLeaderboardItem.Winner.ALLTIME.value) {
                        competitionWinnerRibbon.setImageResource(ata.squid.common.R.drawable.ribbon_orange_long);
                        competitionClubWinnerRing.setImageResource(ata.squid.common.R.drawable.ring_club_xc_champion);
                        competitionWinnerRing.setImageResource(ata.squid.common.R.drawable.ring_ava_xc_champion);
                        competitionWinnerType.setText(R.string.competition_all_time_winner);
                    }
                }

                // Participant id and user id both 0 mark an unknown entry. It gets the placeholder
                // avatar, no click handler and 0 points.
                if (leaderboardItem.participantId == 0 && leaderboardItem.userId == 0) {
                    competitionLeaderboardPlayerAvatar.setImageResource(ata.squid.common.R.drawable.avatar_unknown_thumbnail);
                    view.setOnClickListener(null);
                    competitionPlayerUsername.setText(R.string.competition_unknown_participant);
                    CharSequence scoreText = ActivityUtils.tr(R.string.competition_points_collected, 0);
                    competitionPlayerScore.setText(scoreText);
                } else {
                    if (isGroupView) {
                        competitionLeaderboardPlayerAvatar.setVisibility(View.GONE);
                        competitionLeaderboardGroupAvatar.setVisibility(View.VISIBLE);
                        sharedApplication.mediaStore.fetchGroupAvatarImage(leaderboardItem.avatarId, 0, competitionLeaderboardGroupAvatar);
                        // In group view the whole row opens the group profile through the
                        // callback.
                        view.setOnClickListener((v) -> onGroupClicked(leaderboardItem, v));
                    } else {
                        competitionLeaderboardPlayerAvatar.setVisibility(View.VISIBLE);
                        competitionLeaderboardGroupAvatar.setVisibility(View.GONE);
                        sharedApplication.mediaStore.fetchAvatarImage(leaderboardItem.avatarType, leaderboardItem.avatarId, 0, true, competitionLeaderboardPlayerAvatar);

                        // In a dorm battle the avatar opens the profile, while tapping the row
                        // selects it and loads that participant's room. In other competitions the
                        // whole row opens the profile.
                        if (competition != null && competition.isDormBattle()) {
                            competitionLeaderboardPlayerAvatar.setOnClickListener((v) -> onAvatarClicked(leaderboardItem, v));
                            view.setOnClickListener((v) -> onRowClicked(position, leaderboardItem, v));
                        } else {
                            view.setOnClickListener((v) -> onUserClicked(leaderboardItem, v));
                        }
                    }
                    competitionPlayerUsername.setText(leaderboardItem.participantName);

                    CharSequence scoreText = ActivityUtils.tr(R.string.competition_points_collected, leaderboardItem.score);
                    competitionPlayerScore.setText(scoreText);

                    // The like button and its spacer start hidden and are shown only on other
                    // players' rows in an unfinished dorm battle. Own rows get the highlighted
                    // background and white text instead, except winner rows.
                    leaderboardLikeButton.setVisibility(View.GONE);
                    leaderboardLikeButtonSpacer.setVisibility(View.GONE);

                    if ((leaderboardItem.isOwnParticipant || leaderboardItem.isOwnContribution) && !isWinner) {
                        competitionLeaderboardItemContainer.setBackgroundResource(R.drawable.hunt_leaderboard_background_own);
                        competitionPlayerScore.setTextColor(Color.WHITE);
                        competitionPlayerUsername.setTextColor(Color.WHITE);
                        competitionPlayerUsername.setStrokeColor(Color.BLACK);
                    } else {
                        competitionLeaderboardItemContainer.setBackgroundResource(R.drawable.hunt_leaderboard_background);
                        competitionPlayerScore.setTextColor(Color.BLACK);
                        competitionPlayerUsername.setTextColor(Color.BLACK);
                        competitionPlayerUsername.setStrokeColor(Color.WHITE);

                        if (competition != null && competition.isDormBattle() && !isFinished) {
                            leaderboardLikeButtonSpacer.setVisibility(View.VISIBLE);
                            leaderboardLikeButton.setVisibility(View.VISIBLE);
                            leaderboardLikeButton.setOnClickListener((v) -> onLikeClicked(leaderboardItem, v));
                        }
                    }

                    // Only the container of the selected row is disabled; every other row is
                    // enabled.
                    competitionLeaderboardItemContainer.setEnabled(position != selectedPosition);

                }
            }

            private void onGroupClicked(CompetitionLeaderboardItem leaderboardItem, View v) {
                callback.selectGroup(leaderboardItem.groupId);
            }

            private void onAvatarClicked(CompetitionLeaderboardItem leaderboardItem, View v) {
                callback.selectUser(leaderboardItem.participantId);
            }

            /**
             * Both the old and the new selection are rebound so that setEnabled in updateWithItem
             * moves to the new row. The room for that participant is then requested.
             */
            private void onRowClicked(int position, CompetitionLeaderboardItem leaderboardItem, View v) {
                int previousSelected = selectedPosition;
                selectedPosition = position;

                notifyItemChanged(previousSelected);
                notifyItemChanged(selectedPosition);

                callback.fetchDormBattleEntry(leaderboardItem.participantId);
            }

            private void onUserClicked(CompetitionLeaderboardItem leaderboardItem, View v) {
                callback.selectUser(leaderboardItem.participantId);
            }

            private void onLikeClicked(CompetitionLeaderboardItem leaderboardItem, View v) {
                callback.giveSupportVote(leaderboardItem.participantId);
            }
        }

        /**
         * Used by the contribution tab. It copies the rows as they are, with no headers, no winner
         * rows and no own-row position.
         */
        public LeaderboardAdapter(
                CompetitionLeaderboard leaderboard,
                int competitionInstanceId,
                boolean isGroupView,
                boolean isFinished,
                boolean isParticipant,
                LeaderboardAdapterCallback callback) {
            this.competitionInstanceId = competitionInstanceId;
            this.isGroupView = isGroupView;
            this.isFinished = isFinished;
            this.isParticipant = isParticipant;
            this.callback = callback;
            this.leaderboardData = new ArrayList<>(leaderboard.leaderboard);
        }

        /**
         * Used for the floating view: one row holding the player's own entry.
         * ownParticipantPosition stays NO_POSITION here.
         */
        public LeaderboardAdapter(CompetitionLeaderboardItem ownParticipant,
                                  int competitionInstanceId,
                                  boolean isGroupView,
                                  boolean isFinished,
                                  boolean isParticipant,
                                  LeaderboardAdapterCallback callback) {
            this.competitionInstanceId = competitionInstanceId;
            this.isGroupView = isGroupView;
            this.isFinished = isFinished;
            this.isParticipant = isParticipant;
            this.callback = callback;
            this.leaderboardData = new ArrayList<>();
            leaderboardData.add(ownParticipant);
        }

        /**
         * Index in leaderboardData of the player's row, counting winner rows and headers. It stays
         * NO_POSITION when the player is in neither the top list nor the neighbour list.
         */
        private int ownParticipantPosition = RecyclerView.NO_POSITION;

        /**
         * Builds the leaderboard tab's list in this order: winners, top rows, tiered sections,
         * then the player's neighbours. tieredLeaderboards is read only when the top list is not
         * empty, which is why reloadAdapter accepts a null map in that case.
         */
        public LeaderboardAdapter(
                CompetitionLeaderboard topLeaderboard,
                Map<Integer, CompetitionLeaderboard> tieredLeaderboards,
                CompetitionLeaderboard neighbourLeaderboard,
                int competitionInstanceId,
                boolean isGroupView,
                boolean isFinished,
                boolean isParticipant,
                LeaderboardAdapterCallback callback) {
            this.competitionInstanceId = competitionInstanceId;
            this.isGroupView = isGroupView;
            this.isFinished = isFinished;
            this.isParticipant = isParticipant;
            this.callback = callback;
            this.leaderboardData = new ArrayList<>();

            ImmutableMap<Integer, CompetitionLeaderboardItem> leaderboardWinners = topLeaderboard.leaderboardWinners;
            // Winner rows come first when present and not hidden. The all-time winner is added
            // whenever the map has it; the previous winner only while the competition is
            // unfinished.
            if (leaderboardWinners != null && !SquidApplication.sharedApplication.accountStore.hideCompetitionWinners) {
                if (leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.ALLTIME.value)) {
                    leaderboardData.add(topLeaderboard.leaderboardWinners.get(CompetitionLeaderboardItem.Winner.ALLTIME.value));
                }

                if (topLeaderboard.leaderboardWinners.containsKey(CompetitionLeaderboardItem.Winner.PREVIOUS.value) && !isFinished) {
                    leaderboardData.add(topLeaderboard.leaderboardWinners.get(CompetitionLeaderboardItem.Winner.PREVIOUS.value));
                }
            }

            if (!topLeaderboard.leaderboard.isEmpty()) {
                // The top list is cut at 500 rows. For example, with an all-time and a previous
                // winner already added and the player fifth in the top list,
                // ownParticipantPosition is 2 + 4 = 6.
                int leaderboardCount = Math.min(topLeaderboard.leaderboard.size(), CompetitionLeaderboardFragment.TOP_LEADERBOARD_COUNT);

                for (int i = 0; i < leaderboardCount; i++) {
                    CompetitionLeaderboardItem leaderboardItem = topLeaderboard.leaderboard.get(i);

                    if (leaderboardItem.isOwnParticipant) {
                        ownParticipantPosition = leaderboardData.size();
                    }
                    leaderboardData.add(leaderboardItem);
                }

                // Each tier adds only rows ranked below 500, under one header added just before
                // its first kept row, so a tier whose rows are all within the top 500 adds
                // nothing. The header number is the rank of the tier's third row, or of its last
                // row when the tier is shorter; for example, ranks 1000 and 1001 give index min(1,
                // 2) = 1, so the header shows 1001.
                for (Map.Entry<Integer, CompetitionLeaderboard> tieredEntry : tieredLeaderboards.entrySet()) {
                    CompetitionLeaderboard tieredLeaderboard = tieredEntry.getValue();
                    List<CompetitionLeaderboardItem> competitionLeaderboardItems = tieredLeaderboard.leaderboard;

                    if (competitionLeaderboardItems.isEmpty()) {
                        continue;
                    }

                    boolean first = true;
                    for (CompetitionLeaderboardItem leaderboardItem : competitionLeaderboardItems) {
                        if (leaderboardItem.rank <= CompetitionLeaderboardFragment.TOP_LEADERBOARD_COUNT) {
                            continue;
                        }

                        if (first) {
                            leaderboardData.add(ActivityUtils.tr(R.string.competition_top_n,
                                    competitionLeaderboardItems.get(Math.min(competitionLeaderboardItems.size() - 1, 2)).rank));
                            first = false;
                        }

                        leaderboardData.add(leaderboardItem);
                    }
                }

                // Neighbours are added under a my-score header only when the player was not found
                // in the top list. The player's row among them sets ownParticipantPosition.
                if (ownParticipantPosition == RecyclerView.NO_POSITION && neighbourLeaderboard != null && !neighbourLeaderboard.leaderboard.isEmpty()) {
                    leaderboardData.add(ActivityUtils.tr(R.string.competition_my_score));
                    for (CompetitionLeaderboardItem leaderboardItem : neighbourLeaderboard.leaderboard) {
                        if (leaderboardItem.isOwnParticipant) {
                            ownParticipantPosition = leaderboardData.size();
                        }

                        leaderboardData.add(leaderboardItem);
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            return leaderboardData.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object item = leaderboardData.get(position);

            if (item instanceof CompetitionLeaderboardItem) {
                return LEADERBOARD_TYPE_ITEM;
            } else {
                return LEADERBOARD_TYPE_HEADER;
            }
        }

        /**
         * Returns null when the player's row is not in the list; the leaderboard fragment then
         * hides the floating view.
         */
        public CompetitionLeaderboardItem getOwnParticipant() {
            if (ownParticipantPosition == RecyclerView.NO_POSITION) {
                return null;
            }

            return (CompetitionLeaderboardItem) leaderboardData.get(ownParticipantPosition);
        }

        public int getOwnParticipantPosition() {
            return ownParticipantPosition;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = leaderboardData.get(position);

            if (item instanceof CompetitionLeaderboardItem) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.updateWithItem(position, (CompetitionLeaderboardItem) item, isGroupView, isFinished, isParticipant);
            } else {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // Header entries are the strings added by the constructor, shown through toString.
                headerHolder.updateWithTitle(position, item.toString());
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Row holders receive the instance id so they can look up the competition and progress
            // when they bind.
            if (viewType == LEADERBOARD_TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_item, parent, false);
                return new ItemViewHolder(itemView, competitionInstanceId);
            } else {
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.competition_leaderboard_header, parent, false);
                return new HeaderViewHolder(headerView);
            }
        }
    }

    /**
     * Task list: each action's description and point text, plus the points earned against the cap
     * when capping is enabled.
     */
    public class CompetitionTasksAdapter extends CompetitionTasksCommonAdapter {
        public CompetitionTasksAdapter(Context context, List<CompetitionAction> competitionTasks) {
            super(context);
            this.competitionTasks = competitionTasks;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.competition_task_list_item, parent, false);
            }

            MagicTextView taskDescription = view.findViewById(R.id.competition_task_description);
            MagicTextView taskPoints = view.findViewById(R.id.competition_task_points);

            CompetitionAction action = getItem(position);
            taskDescription.setText(action.description);

            // The capped form needs the cap feature enabled and a positive maxPoints. Earned
            // points default to 0 when the map is missing or lacks the action; for example, point
            // text 10, 30 earned and a cap of 50 show "10 (30 / 50)". It relies on a progress
            // entry existing for the instance.
            if (core.competitionStore.competitionScoreTypeCapEnabled && action.maxPoints > 0) {
                int instanceId = competitionInstance.instanceId;
                UserCompetition progress = core.competitionStore.competitionProgresses.get(instanceId);

                int points = 0;
                ImmutableMap<String, Integer> actionPoints = progress.progress.actionPoints;

                if (actionPoints != null && actionPoints.containsKey(action.nameId)) {
                    points = progress.progress.actionPoints.get(action.nameId);
                }

                taskPoints.setText(String.format("%s (%d / %d)",
                        action.points, points, action.maxPoints));
            } else {
                taskPoints.setText(action.points);
            }

            return view;
        }
    }

    /**
     * Reward list: one entry per reward tier, with its title, icon, threshold text, prize strip
     * and a replay button for its dialogue.
     */
    public class CompetitionRewardsAdapter extends CompetitionRewardsCommonAdapter {

        public CompetitionRewardsAdapter(Context context, List<CompetitionReward> competitionRewards) {
            super(context);
            this.competitionRewards = competitionRewards;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.competition_rewards_list_item, parent, false);
            }

            ImageView headerIcon = view.findViewById(R.id.competition_reward_details_header_icon);
            MagicTextView headerTitle = view.findViewById(R.id.competition_reward_details_header_title);
            MagicTextView rewardThreshold = view.findViewById(R.id.competition_reward_threshold);
            RecyclerView rewardImages = view.findViewById(R.id.competition_reward_images);
            ImageView competitionDialogueReplay = view.findViewById(R.id.competition_dialogue_replay);

            CompetitionReward reward = getItem(position);

            int instanceId = competitionInstance.instanceId;
            UserCompetition progress = core.competitionStore.competitionProgresses.get(instanceId);
            ArrayList<QuestlineDialogue> questlineDialogues = core.competitionStore.getCompetitionDialogue(reward.id);

            // The replay button shows only after the reward's level is collected and the reward
            // has dialogue attached. The click listener is set in either case, but it can only be
            // reached while the button is visible.
            if (progress.isLevelCollected(reward.level) && questlineDialogues.size() > 0) {
                competitionDialogueReplay.setVisibility(View.VISIBLE);
            } else {
                competitionDialogueReplay.setVisibility(View.GONE);
            }

            competitionDialogueReplay.setOnClickListener((v) -> openRewardQuest(reward, v));

            headerTitle.setText(reward.properties.rankName);
            core.mediaStore.fetchCompetitionImage(reward.properties.assetName, headerIcon);

            // Threshold text depends on the type. A score threshold shows the points needed. For a
            // rank threshold, a minimum of 1 with a maximum of 1 or less gives the rank-1 text; a
            // positive maximum gives a range, such as 2 to 10; otherwise a single rank from
            // thresholdMin is shown, such as min 11 with max 0. Other types leave the text
            // unchanged.
            if (reward.thresholdType == CompetitionRewardThresholdType.SCORE_ABSOLUTE.value) {
                rewardThreshold.setText(ActivityUtils.tr(R.string.competition_gain_points, Utility.formatDecimal(reward.thresholdMin, true)));
            } else if (reward.thresholdType == CompetitionRewardThresholdType.RANK.value) {
                if (reward.thresholdMin == 1 && reward.thresholdMax <= 1) {
                    rewardThreshold.setText(R.string.competition_rank_1_reward);
                } else if (reward.thresholdMax > 0) {
                    rewardThreshold.setText(ActivityUtils.tr(R.string.competition_rank_range_reward, Utility.formatDecimal(reward.thresholdMin, true), Utility.formatDecimal(reward.thresholdMax, true)));
                } else {
                    rewardThreshold.setText(ActivityUtils.tr(R.string.competition_rank_reward, TunaUtility.formatDecimal(reward.thresholdMin)));
                }
            }

            Context context = getContext();
            // A new layout manager and adapter are set on every getView, because the row view may
            // be recycled from another reward.
            rewardImages.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            RewardImagesAdapter rewardImagesAdapter = new RewardImagesAdapter(reward.rewards);
            rewardImages.setAdapter(rewardImagesAdapter);

            return view;
        }

        /**
         * Adds the quest start fragment for this reward id into R.id.content, on top of the
         * current screen, to replay the reward's dialogue.
         */
        private void openRewardQuest(CompetitionReward reward, View v) {
            Fragment requestFragment = QuestStartFragment.newInstance(reward.id);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.content, requestFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Horizontal strip of one reward's prizes, showing an image, an amount and a tap action for
     * each prize type.
     */
    public class RewardImagesAdapter extends RewardImagesCommonAdapter {
        public RewardImagesAdapter(List<Reward> rewards) {
            super();
            this.rewards = rewards;
        }

        private void onBalanceItemClicked(View v) {
            ItemDetailsCommonDialog.showBalanceItemDetails(getParentFragmentManager());
        }

        @NonNull
        @Override
        public RewardImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RewardImageViewHolder(getLayoutInflater().inflate(R.layout.competition_reward_images_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RewardImageViewHolder holder, int position) {
            Reward reward = rewards.get(position);

            // Group items get the highlighted box and white amount text; every other type gets the
            // plain box and dark text.
            if (reward.rewardType == Reward.Type.GROUP_ITEM.value) {
                holder.rewardQuantityContainer.setBackgroundResource(R.drawable.bt_item_highlighted);
                holder.rewardQuantity.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            } else {
                holder.rewardQuantityContainer.setBackgroundResource(R.drawable.quest_reward_box);
                holder.rewardQuantity.setTextColor(ContextCompat.getColor(getContext(), R.color.dorm_room_black));
            }

            if (reward.rewardType == Reward.Type.ITEM.value || reward.rewardType == Reward.Type.GROUP_ITEM.value) {
                core.mediaStore.fetchItemImage(reward.rewardId, true, holder.rewardImage);
                // The item is looked up once per bind, and the click handler captures it.
                final Item item = SquidApplication.sharedApplication.techTree.getItem(reward.rewardId);
                holder.rewardQuantityContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ordinary items open a details dialog. Boxes and keys open the box and
                        // key details activity instead, passing the amount with use_quantity set.
                        if (!item.isBox() && !item.isKey()) {
                            ItemDetailsCommonDialog.showItemDetails(reward.rewardId, reward.amount, 0, false,
                                    ((BaseActivity) getContext()).getSupportFragmentManager());
                            return;
                        }
                        Intent intent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                        intent.putExtra("item_id", reward.rewardId);
                        intent.putExtra("item_count", reward.amount);
                        intent.putExtra("reward_item", 0);
                        intent.putExtra("use_quantity", true);
                        // setFlags replaces any flags the app intent already carried rather than
                        // adding to them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityLogged(getBaseActivity(), intent);
                    }
                });
            } else if (reward.rewardType == Reward.Type.POINTS.value) {
                holder.rewardImage.setImageResource(ata.squid.common.R.drawable.icon_ec_medium);
                holder.rewardQuantityContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemDetailsCommonDialog.showPointsItemDetails(getParentFragmentManager());
                    }
                });
            } else if (reward.rewardType == Reward.Type.BALANCE.value) {
                holder.rewardImage.setImageResource(ata.squid.common.R.drawable.icon_cash_medium);
                // Balance prizes show the cash icon and open the balance details dialog when
                // tapped.
                holder.rewardQuantityContainer.setOnClickListener((v) -> onBalanceItemClicked(v));
            }

            // The amount text is set for every prize type, including types that match none of the
            // image branches above.
            holder.rewardQuantity.setText(Utility.formatDecimal(reward.amount, true));
        }
    }

    /**
     * Writes a fixed debug line through Logger and then starts the intent with the given context.
     * A null intent is logged but not started.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
