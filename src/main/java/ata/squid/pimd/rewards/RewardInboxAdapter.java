/*
 * Binds each reward inbox cell: the common adapter fills the cell first, then the cell's grid gets
 * the pack's reward items and, after its first layout, a column count fitted to how many items it
 * holds. The default column count is measured once from the first laid-out grid and kept in a
 * field that every later bind reuses.
 */
package ata.squid.pimd.rewards;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import ata.squid.common.rewards.RewardInboxCommonAdapter;
import ata.squid.common.rewards.RewardViewHolder;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.rewards.UserRewardInbox;
import ata.squid.pimd.R;
import ata.squid.pimd.quest.QuestRewardsAdapter;

public class RewardInboxAdapter extends RewardInboxCommonAdapter {
    /**
     * Zero means not yet measured; it is set from the first grid that finishes layout and then
     * shared by all cells of this adapter.
     */
    private int defaultGridViewNumColumns = 0;
    @Override public void onBindViewHolder(final RewardViewHolder viewHolder, int position) {
        final View view = viewHolder.rewardInboxCell;
        final UserRewardInbox pack = rewards.get(position);

        super.onBindViewHolder(viewHolder, position);

        final GridView rewardItemsGridView = view.findViewById(R.id.reward_items_grid);
        rewardItemsGridView.setAdapter(new QuestRewardsAdapter(view.getContext(), ShowcaseItem.transformRewardItemList(pack.rewardItems)));

        //Adjust number of columns to items quantity; Use default number otherwise
        rewardItemsGridView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Column width is only known once the grid has been measured, so the default
                    // is derived here, e.g. a 600px wide grid with 150px columns gives 4.
                    if (defaultGridViewNumColumns == 0) {
                        //gridView.getColumnWidth() value depends on GridView measurements, that could be done only when layout is available; have to set defaultNumColumns here
                        defaultGridViewNumColumns = rewardItemsGridView.getWidth() / rewardItemsGridView.getColumnWidth();
                    }

                    // Removed straight away so the listener runs only once per bind, even though
                    // changing the column count below causes another layout pass.
                    rewardItemsGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int itemsQuantity = rewardItemsGridView.getAdapter().getCount();
                    // With 4 default columns and 2 items the grid is set to 2 columns; with 4 or
                    // more items it falls back to auto-fit.
                    if (itemsQuantity < defaultGridViewNumColumns){
                        rewardItemsGridView.setNumColumns(itemsQuantity);
                    } else {
                        rewardItemsGridView.setNumColumns(GridView.AUTO_FIT);
                    }
                }
            });
    }
}
