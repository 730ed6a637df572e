/*
 * Holds the views of one reward inbox row. They are found once, when the row is created, so an
 * adapter can fill them on every bind without searching the layout again.
 */
package ata.squid.common.rewards;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.R;

/**
 * One cell of the rewards inbox: the whole cell, its texts and its collect button.
 */
public class RewardViewHolder extends RecyclerView.ViewHolder {
    public View rewardInboxCell;
    public TextView headline;
    public TextView message;
    public TextView expireText;
    public TextView collectButton;

    public RewardViewHolder(View itemView) {
        super(itemView);
        // The root view itself serves as the cell; the other fields are children found by id
        // inside it.
        rewardInboxCell = itemView;
        // Each cast assumes the reward inbox layout gives these ids TextView types, and
        // findViewById returns null for an id the layout lacks.
        headline = (TextView) itemView.findViewById(R.id.reward_inbox_headline);
        message = (TextView) itemView.findViewById(R.id.reward_inbox_message);
        expireText = (TextView) itemView.findViewById(R.id.reward_inbox_expire_text);
        collectButton = (TextView) itemView.findViewById(R.id.reward_inbox_collect_button);
    }
}
