/*
 * Rewards tab fragment whose kind is fixed by the factory flag; it supplies either the history
 * adapter or the inbox adapter, and only the inbox adapter registers the fragment as its listener.
 */
package ata.squid.pimd.rewards;

import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.rewards.RewardInboxCommonAdapter;
import ata.squid.common.rewards.RewardsTabCommonFragment;

public class RewardsTabFragment extends RewardsTabCommonFragment {
    public static RewardsTabFragment newInstance(boolean isHistoryTab) {
        RewardsTabFragment fragment = new RewardsTabFragment();
        fragment.isHistoryTab = isHistoryTab;
        return fragment;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras(){
        // Returns empty creation extras, so view models created for this fragment receive no
        // default arguments from it.
        return CreationExtras.Empty.INSTANCE;
    }
    @Override
    public void setupHistoryAdapter(){
        rewardInboxAdapter = new RewardHistoryInboxAdapter();
    }
    @Override
    public void setupInboxAdapter(){
        RewardInboxCommonAdapter adapter = new RewardInboxAdapter();
        adapter.addListener(this);
        rewardInboxAdapter = adapter;
    }
}
