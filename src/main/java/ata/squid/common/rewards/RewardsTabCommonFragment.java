/*
 * Fetches rewards from the reward manager into a list tab, showing a progress view meanwhile. Each
 * updateView call has the subclass build a fresh adapter, attaches it, and starts the fetch. The
 * callback hands the data to the adapter only when the adapter is the expected common type. It
 * then hides the progress and shows the empty text when the count is zero; the listener callback
 * reuses this showing logic.
 */
package ata.squid.common.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.BaseFragment;
import ata.squid.common.R;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardPacket;

import com.google.common.collect.ImmutableList;

/**
 * One tab of the rewards screen: the rewards waiting in the inbox, or (isHistoryTab) the ones
 * already collected. The app picks the adapter for each; the list is fetched each time the tab is
 * shown.
 */
public abstract class RewardsTabCommonFragment extends BaseFragment implements RewardUpdateListener {
    /**
     * Must be set before the view is made, because it chooses both the empty text in onCreateView
     * and the history or inbox branch in updateView.
     */
    public boolean isHistoryTab = false;

    /**
     * Filled by setupHistoryAdapter or setupInboxAdapter. The data-setting steps only act when it
     * is a RewardHistoryInboxCommonAdapter or a RewardInboxCommonAdapter respectively.
     */
    protected RecyclerView.Adapter rewardInboxAdapter;

    protected RecyclerView rewardsList;
    protected TextView emptyText;
    protected View progress;

    public abstract void setupHistoryAdapter();

    public abstract void setupInboxAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rewards_tab, container, false);
        rewardsList = (RecyclerView) view.findViewById(R.id.rewards_list);
        emptyText = (TextView) view.findViewById(R.id.rewards_empty);
        progress = view.findViewById(R.id.rewards_progress);
        rewardsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyText.setText(isHistoryTab ? "No rewards collected yet" : "No rewards to collect");
        return view;
    }

    @Override
    public void updateView() {
        super.updateView();
        // Progress shows and the empty text hides until the fetch answers, so an old empty message
        // never sits over a list that is loading.
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if (isHistoryTab) {
            setupHistoryAdapter();
            rewardsList.setAdapter(rewardInboxAdapter);
            core.rewardManager.getHistoryUserRewards(new UICallback<ImmutableList<UserRewardHistoryInbox>>(getBaseActivity()) {
                @Override
                protected void onResult(ImmutableList<UserRewardHistoryInbox> result) {
                    // Data reaches the adapter only if it has the history type, while the empty
                    // check always uses the size of the fetched list.
                    if (rewardInboxAdapter instanceof RewardHistoryInboxCommonAdapter) {
                        ((RewardHistoryInboxCommonAdapter) rewardInboxAdapter).setHistory(result);
                    }
                    showList(result.size());
                }
            });
        } else {
            setupInboxAdapter();
            rewardsList.setAdapter(rewardInboxAdapter);
            core.rewardManager.getCurrentUserRewards(new UICallback<UserRewardPacket>(getBaseActivity()) {
                @Override
                protected void onResult(UserRewardPacket result) {
                    // When either of the manager's reward maps is unfilled, the tab counts as
                    // empty rather than reading them.
                    if (core.rewardManager.userRewardInboxMap == null || core.rewardManager.userRepeatRewardInboxMap == null) {
                        showList(0);
                        return;
                    }
                    if (rewardInboxAdapter instanceof RewardInboxCommonAdapter) {
                        ((RewardInboxCommonAdapter) rewardInboxAdapter).setRewards(core.rewardManager.userRewardInboxes());
                    }
                    // The count is read from the adapter after the rewards are set, so it matches
                    // the rows the list actually shows.
                    showList(rewardInboxAdapter.getItemCount());
                }
            });
        }
    }

    private void showList(int count) {
        // A callback or listener call can arrive before onCreateView has set the views; with no
        // progress view there is nothing to update.
        if (progress == null) {
            return;
        }
        progress.setVisibility(View.GONE);
        emptyText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUncollectedRewardsCountUpdated(int count) {
        showList(count);
    }
}
