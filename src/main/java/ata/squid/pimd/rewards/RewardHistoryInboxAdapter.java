/*
 * Overrides the common history adapter's item hook so each history cell's grid shows its inbox
 * items, converted to showcase items, through a quest rewards adapter.
 */
package ata.squid.pimd.rewards;

import ata.squid.common.rewards.RewardHistoryInboxCommonAdapter;
import ata.squid.common.rewards.RewardHistoryViewHolder;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.rewards.UserRewardInboxItem;
import ata.squid.pimd.quest.QuestRewardsAdapter;

import java.util.List;

public class RewardHistoryInboxAdapter extends RewardHistoryInboxCommonAdapter {

    @Override
    public void setItemsAdapter(RewardHistoryViewHolder viewHolder, List<UserRewardInboxItem> items){
        // A new grid adapter is built on every call, using the context of the cell's own view.
        viewHolder.rewardItemsGridView.setAdapter(new QuestRewardsAdapter(viewHolder.itemView.getContext(), ShowcaseItem.transformRewardItemList(items)));
    }
}
