/*
 * CollectRewardsClickListener collects competition rewards when its view is clicked. onClick hides
 * the collect view, stops at the shop prompt if a premium pass is not owned, and otherwise checks
 * the first uncollected level's item rewards against inventory limits. Overflow leads to a
 * confirmation dialog before the server request; without overflow the request goes out directly.
 * Both success callbacks show a toast, start the first returned quest dialogue and refresh the
 * fragment's views. The static run methods let the shared click listeners reach the private
 * handlers.
 */
package ata.squid.pimd.competition;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseFragment;
import ata.squid.core.managers.CompetitionManager;
import ata.squid.core.models.competition.Competition;
import ata.squid.core.models.competition.Reward;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.quest.QuestlineDialogue;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestStartFragment;
import ata.squid.pimd.store.MarketplaceGridActivity;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Click handler for collecting competition rewards. It first gates premium passes, then warns
 * about item overflow before asking the server to collect.
 */
class CollectRewardsClickListener implements View.OnClickListener {
    /**
     * Supplies the competition instance, core stores and managers, the collect view and the
     * progress callback type.
     */
    final CompetitionTabFragment fragment;

    /**
     * Static entry used by the shared two-capture listener with id 0 to reach the private handler.
     */
    public static void runOpenPremiumShop(CollectRewardsClickListener listener, Competition competition, View view) {
        listener.openPremiumShop(competition, view);
    }

    /**
     * Static entry used by the shared one-capture listener with id 0.
     */
    public static void runShowCollectRewardsView(CollectRewardsClickListener listener, View view) {
        listener.showCollectRewardsView(view);
    }

    public CollectRewardsClickListener(CompetitionTabFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Opens the marketplace focused on the purchase that unlocks this competition's premium pass.
     */
    private void openPremiumShop(Competition competition, View view) {
        Intent intent = new Intent(this.fragment.getContext(), MarketplaceGridActivity.class);
        // The marketplace receives the unlock product id under the "open_specific_iap" extra.
        intent.putExtra("open_specific_iap", competition.properties.unlockProductId);
        startActivityLogged(this.fragment.getContext(), intent);
    }

    /**
     * Restores the collect button hidden at the start of onClick, used when the overflow dialog is
     * cancelled.
     */
    private void showCollectRewardsView(View view) {
        this.fragment.collectRewardsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int instanceId = this.fragment.competitionInstance.instanceId;
        // The collect view is hidden up front; every path that does not reach the server leaves it
        // hidden unless the cancel listener restores it.
        this.fragment.collectRewardsView.setVisibility(View.GONE);
        // Progress is looked up by instance id and may be null when the player has none.
        UserCompetition userCompetition = this.fragment.core.competitionStore.competitionProgresses.get(instanceId);
        Competition competition = this.fragment.competitionInstance.getCompetition();
        // Premium passes need the unlock item in inventory; without it only the shop prompt is
        // shown and nothing is collected.
        if (competition.isPremiumBattlePass() && !this.fragment.core.accountStore.inventory.hasItem(competition.properties.unlockItemId)) {
            // On this path, and when there is no progress or no uncollected level, no request is
            // sent and the collect view stays hidden.
            ActivityUtils.showAlertDialog(this.fragment.getBaseActivity(), "Go grab your premium battle pass in the shop to collect your EXCLUSIVE rewards!", v -> openPremiumShop(competition, v));
        } else if (userCompetition == null || userCompetition.uncollectedLevels.isEmpty()) {
        } else {
            Inventory inventory = this.fragment.core.accountStore.getInventory();
            // Only the first uncollected level is handled per click; later levels need further
            // clicks.
            int uncollectedLevel = userCompetition.uncollectedLevels.get(0).intValue();
            boolean overflow = false;
            String message = "You don't have room to hold the following rewards" + ": \n";
            // List every item reward that would exceed the item's maximum count
            for (Reward reward : this.fragment.competitionInstance.getCompetitionRewardTier(userCompetition, uncollectedLevel).rewards) {
                // Only item rewards already held are checked, so an item not yet owned never
                // overflows, even with an amount above its maximum.
                if (reward.rewardType == ShowcaseItem.RewardType.ITEM.toInteger().intValue() && inventory.hasItem(reward.rewardId)) {
                    int count = inventory.getItem(reward.rewardId).getCount();
                    int maxCount = this.fragment.core.techTree.getItem(reward.rewardId).getMaxCount();
                    // A max count of zero is treated as no limit and never counts as overflow.
                    if (maxCount != 0) {
                        // Worked example: holding 8, a reward of 5 and a max of 10 gives an excess
                        // of 3, which is added to the message.
                        int excess = (count + reward.amount) - maxCount;
                        if (excess > 0) {
                            // Each overflowing item adds a line of excess count and item name to
                            // the message.
                            message = message + "\n" + excess + " " + this.fragment.core.techTree.getItem(reward.rewardId).name;
                            overflow = true;
                        }
                    }
                }
            }
            // When anything would overflow, the collect request is only sent after the user
            // confirms, with skipOverflow set to true; cancelling shows the collect view again.
            if (overflow) {
                String confirmMessage = message + "\n \n " + "Would you like to continue without collecting them?";
                String title = "Hold up!";
                // OK sends the collect request, and cancel runs showCollectRewardsView to restore
                // the collect button; the title is passed last.
                ActivityUtils.showConfirmationDialog(this.fragment.getBaseActivity(), confirmMessage, R.string.ok, R.string._cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompetitionManager competitionManager = fragment.core.competitionManager;
                        int participantId = userCompetition.participantId;
                        // The level is read again when the user confirms, so it reflects the list
                        // at that moment, not at the first click.
                        int level = userCompetition.uncollectedLevels.get(0).intValue();
                        boolean skipOverflow = true;
                        // The progress callback belongs to the fragment and shows the loading text
                        // while the request runs.
                        competitionManager.collectRewards(instanceId, participantId, level, skipOverflow, fragment.new ProgressCallback<JSONArray>(fragment.getBaseActivity(), ActivityUtils.tr(R.string._loading)) {
                            @Override
                            public void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                                ActivityUtils.makeFragmentToast(fragment.getActivity(), ATAApplication.sharedApplication.getApplicationContext(), ActivityUtils.tr(R.string.competition_reward_collected), Toast.LENGTH_SHORT).show();
                                try {
                                    ArrayList<QuestlineDialogue> dialogues = fragment.core.competitionStore.convertJSONDialogueToArray(result);
                                    // Only the first returned dialogue is started, placed over the
                                    // content container.
                                    if (dialogues.size() > 0) {
                                        QuestStartFragment questStartFragment = QuestStartFragment.newInstance(dialogues.get(0).conversationId);
                                        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                                        transaction.add(R.id.content, questStartFragment);
                                        // Allowing state loss lets the result still be shown if
                                        // the fragment state was already saved while the request
                                        // was running.
                                        transaction.commitAllowingStateLoss();
                                    }
                                } catch (JSONException e) {
                                    // A parse failure is reported as a user-facing error, and the
                                    // visibility refresh below is skipped.
                                    throw new RemoteClient.FriendlyException("Something went wrong", e);
                                }
                                // Reached only after a successful parse, so the fragment's views
                                // are refreshed once the dialogue has started.
                                fragment.updateViewVisibility();
                            }
                        });
                    }
                }, v -> showCollectRewardsView(v), title);
                return;
            }
            // Same success handling as the confirmed path: toast, first dialogue started, views
            // refreshed.
            BaseFragment.ProgressCallback<JSONArray> progressCallback = this.fragment.new ProgressCallback<JSONArray>(this.fragment.getBaseActivity(), ActivityUtils.tr(R.string._loading)) {
                @Override
                public void onResult(JSONArray result) throws RemoteClient.FriendlyException {
                    ActivityUtils.makeFragmentToast(fragment.getActivity(), ATAApplication.sharedApplication.getApplicationContext(), ActivityUtils.tr(R.string.competition_reward_collected), Toast.LENGTH_SHORT).show();
                    try {
                        ArrayList<QuestlineDialogue> dialogues = fragment.core.competitionStore.convertJSONDialogueToArray(result);
                        if (dialogues.size() > 0) {
                            QuestStartFragment questStartFragment = QuestStartFragment.newInstance(dialogues.get(0).conversationId);
                            FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
                            transaction.add(R.id.content, questStartFragment);
                            transaction.commitAllowingStateLoss();
                        }
                    } catch (JSONException e) {
                        throw new RemoteClient.FriendlyException("Something went wrong", e);
                    }
                    fragment.updateViewVisibility();
                }
            };
            // With no overflow, collection is requested directly and skipOverflow is false.
            this.fragment.core.competitionManager.collectRewards(instanceId, userCompetition.participantId, userCompetition.uncollectedLevels.get(0).intValue(), false, progressCallback);
        }
    }

    public static void startActivityLogged(Context context, Intent intent) {
        // A fixed marker line is logged before every start, including when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is dropped quietly instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        // Started with the fragment's context, as passed by openPremiumShop.
        context.startActivity(intent);
    }
}
