/*
 * Feeds a RecyclerView from a list of WheelResult entries. Each entry whose reward is null gets an
 * empty placeholder row; each other entry gets a reward row. Each holder is bound with the reward,
 * its quantity and one shared click listener.
 */
package ata.squid.pimd.video_reward;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.models.video_reward.WheelResult;
import ata.squid.pimd.R;

import java.util.List;

public class WheelRewardAdapter extends RecyclerView.Adapter<WheelRewardViewHolder> {

    /**
     * Kept by reference rather than copied, so later changes to this list show up only after the
     * RecyclerView is told about them.
     */
    private final List<WheelResult> rewards;
    private final View.OnClickListener onRewardItemClickListener;

    private static final int VIEW_VALID = 0;
    private static final int VIEW_INVALID = -1;

    public WheelRewardAdapter(List<WheelResult> rewards, View.OnClickListener onRewardItemClickListener) {
        this.rewards = rewards;
        this.onRewardItemClickListener = onRewardItemClickListener;
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null reward maps to VIEW_INVALID and anything else to VIEW_VALID; onCreateViewHolder
        // relies on these two values to choose a layout.
        WheelResult result = rewards.get(position);

        if (result.reward == null) {
            return VIEW_INVALID;
        } else return VIEW_VALID;
    }

    @Override
    public void onBindViewHolder(@NonNull WheelRewardViewHolder holder, int position) {
        WheelResult result = rewards.get(position);
        // bind is called for every position, including placeholders whose reward is null, so the
        // holder type decides what happens with a null reward.
        holder.bind(result.reward, result.quantity, onRewardItemClickListener);
    }

    @NonNull
    @Override
    public WheelRewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == VIEW_INVALID) {
            View view = inflater.inflate(R.layout.item_empty_view, parent, false);
            return new WheelRewardViewHolder.EmptyWheelRewardViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.reward_list_item, parent, false);
            return new WheelRewardViewHolder(view);
        }
    }
}
