/*
 * Looks up the four views of a reward history cell once, when the holder is made, so each bind
 * only sets their contents.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.R;

/**
 * One cell of the rewards history: when it was collected, what it was and the items it gave.
 */
public class RewardHistoryViewHolder extends RecyclerView.ViewHolder {
    public TextView date;
    public TextView headline;
    public TextView message;
    /**
     * Handed to setItemsAdapter with the reward's items on every bind.
     */
    public GridView rewardItemsGridView;

    public RewardHistoryViewHolder(View itemView) {
        super(itemView);
        date = (TextView) itemView.findViewById(R.id.reward_history_date);
        headline = (TextView) itemView.findViewById(R.id.reward_history_headline);
        message = (TextView) itemView.findViewById(R.id.reward_history_message);
        rewardItemsGridView = (GridView) itemView.findViewById(R.id.reward_items_grid);
    }
}
