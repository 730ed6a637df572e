/*
 * Flattens collected reward history into one RecyclerView list of date rows and reward rows.
 * setHistory walks the entries once in the given order and inserts a date-only
 * UserRewardHistoryInbox wherever the formatted day changes, then swaps in the result.
 * getItemViewType tells the two kinds apart by a null rewardInboxResult. onBindViewHolder fills
 * date rows with their string, and reward rows with headline, message, time and the subclass's
 * item adapter.
 */
package ata.squid.common.rewards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.R;
import ata.squid.core.models.rewards.UserRewardHistoryInbox;
import ata.squid.core.models.rewards.UserRewardInboxItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rewards already collected, newest first as the server sends them, with a date row before
 * each run of rewards collected on the same day. The app shows each reward's items through
 * setItemsAdapter.
 */
public abstract class RewardHistoryInboxCommonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_DATE = 0;
    private static final int VIEW_TYPE_REWARD = 1;

    /**
     * Date rows and reward rows mixed in display order; setHistory replaces the whole list.
     */
    protected List<UserRewardHistoryInbox> history = new ArrayList<>();

    public abstract void setItemsAdapter(RewardHistoryViewHolder viewHolder, List<UserRewardInboxItem> items);

    /**
     * Shows the given history, grouped by the day each reward was collected.
     */
    public void setHistory(List<UserRewardHistoryInbox> collected) {
        // Days are compared by this full text, so two entries share a group only when weekday,
        // month, day and year all match.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        String today = format.format(new Date(System.currentTimeMillis()));
        String current = null;
        List<UserRewardHistoryInbox> rows = new ArrayList<>();
        for (UserRewardHistoryInbox entry : collected) {
            String day = entry.dateCollected != null ? format.format(entry.dateCollected) : null;
            // An entry without a date joins the current group with no header. A header is added
            // only on a change, so a day that recurs after another day gets a second header.
            if (day != null && !day.equals(current)) {
                // The header for the current day reads "TODAY", while current keeps the formatted
                // day for the next comparison.
                rows.add(new UserRewardHistoryInbox(day.equals(today) ? "TODAY" : day));
                current = day;
            }
            rows.add(entry);
        }
        history = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Date rows are the entries built from a date string alone.
        return history.get(position).rewardInboxResult == null ? VIEW_TYPE_DATE : VIEW_TYPE_REWARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_DATE) {
            View view = inflater.inflate(R.layout.quest_history_date, parent, false);
            // Date rows need no holder fields; an anonymous subclass is used because
            // RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {};
        }
        return new RewardHistoryViewHolder(inflater.inflate(R.layout.reward_history_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        UserRewardHistoryInbox entry = history.get(position);
        // Branches on the holder class, which onCreateViewHolder chose from the same null check,
        // so the two always agree.
        if (holder instanceof RewardHistoryViewHolder) {
            RewardHistoryViewHolder viewHolder = (RewardHistoryViewHolder) holder;
            viewHolder.headline.setText(entry.rewardInboxResult.headline);
            viewHolder.message.setText(entry.rewardInboxResult.message);
            // Reward rows show only the time of day; the date row above gives the day.
            viewHolder.date.setText(entry.dateCollected != null
                    ? new SimpleDateFormat("h:mm a").format(entry.dateCollected) : "");
            // Runs on every bind, so the subclass must reset the grid's adapter for a recycled
            // holder.
            setItemsAdapter(viewHolder, entry.rewardInboxResult.rewardItems);
        } else {
            ((TextView) holder.itemView.findViewById(R.id.quest_history_date_text)).setText(entry.dateString);
        }
    }

    @Override
    public int getItemCount() {
        return history.size();
    }
}
