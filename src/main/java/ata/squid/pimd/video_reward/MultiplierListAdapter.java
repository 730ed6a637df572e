/*
 * Backs a RecyclerView with one row per multiplier from 1 to maxMultiplier, keeps a single
 * selected row, and dims rows above maximumAvailableMultiplier. A row click goes through
 * selectMultiplier, which re-binds the old selection, stores the new position, marks the clicked
 * view selected and forwards it to the caller's listener. The listener can read the chosen
 * multiplier from the view tag set during binding.
 */
package ata.squid.pimd.video_reward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.pimd.R;

public class MultiplierListAdapter extends RecyclerView.Adapter<MultiplierListAdapter.MultiplierListItemViewHolder> {

    private static final float DISABLED_ALPHA = 0.6f;
    private final View.OnClickListener onItemClickListener;

    /**
     * Zero-based position of the selected row: multiplier 3 is stored as position 2.
     */
    private int selectedMultiplierPosition;

    private final int maxMultiplier;
    private int maximumAvailableMultiplier;
    public MultiplierListAdapter(
            View.OnClickListener onItemClickListener,
            int defaultSelectedMultiplier,
            int maxMultiplier
    ) {
        this.onItemClickListener = onItemClickListener;
        this.selectedMultiplierPosition = defaultSelectedMultiplier - 1; // Subtract 1 because adapter position starts at 0
        this.maxMultiplier = maxMultiplier;
        this.maximumAvailableMultiplier = maxMultiplier;
    }

    /**
     * The old position is notified before it is overwritten so that row re-binds as unselected.
     */
    private void selectMultiplier(MultiplierListItemViewHolder holder, View view) {
        notifyItemChanged(selectedMultiplierPosition);
        selectedMultiplierPosition = holder.getAbsoluteAdapterPosition();
        view.setSelected(true);
        onItemClickListener.onClick(view);
    }

    @Override
    public int getItemCount() {
        return maxMultiplier;
    }

    @NonNull
    @Override
    public MultiplierListItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multiplier_list_item, parent, false);
        return new MultiplierListItemViewHolder(itemView);
    }

    public void updateMaximumAvailableMultiplier(int newMax){
        final int oldMax = this.maximumAvailableMultiplier;
        this.maximumAvailableMultiplier = newMax;
        if(Math.min(oldMax, newMax) < maxMultiplier){
            // The refresh starts at the first row whose availability may have changed (the lower
            // of the old and new maximum) and covers every row from there to the end.
            final int fromPos = Math.max(0, Math.min(oldMax, newMax));
            // E.g. old max 3, new max 5, maxMultiplier 6: fromPos 3, so positions 3 to 5
            // (multipliers 4 to 6) re-bind.
            final int numItemsToUpdate = maxMultiplier - fromPos;
            notifyItemRangeChanged(fromPos, numItemsToUpdate);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MultiplierListItemViewHolder holder, int position) {
        // The tag holds the one-based multiplier that the click listener receives.
        holder.itemView.setTag((position + 1));

        holder.itemView.setOnClickListener(v -> MultiplierListAdapter.this.selectMultiplier(holder, v));
        holder.multiplierText.setText(holder.itemView.getResources().getString(R.string.spinner_multiplier_text, position + 1));
        holder.itemView.setSelected(this.selectedMultiplierPosition == position);
        // With an available maximum of 3, the row for multiplier 4 is dimmed to 0.6; dimmed rows
        // still accept clicks.
        holder.itemView.setAlpha((position + 1) > maximumAvailableMultiplier ? DISABLED_ALPHA : 1.0f);
    }

    public static class MultiplierListItemViewHolder extends RecyclerView.ViewHolder {
        public TextView multiplierText;

        public MultiplierListItemViewHolder(@NonNull View itemView) {
            super(itemView);
            multiplierText = itemView.findViewById(R.id.multiplier_text);
        }
    }
}
