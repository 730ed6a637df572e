/*
 * Lists uncollected rewards and collects one when its button is tapped, through the reward
 * manager. onBindViewHolder fills a cell and wires its button to collect. collect shows a progress
 * dialog and sends the one-time or the repeat collect request, chosen by the reward's type. On
 * success the dialog closes, the manager's record is updated, and onCollected removes the reward
 * and reports the new count to each listener. On failure the dialog closes and a toast shows the
 * error.
 */
package ata.squid.common.rewards;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.rewards.RewardCollectedPacket;
import ata.squid.core.models.rewards.UserOneTimeRewardInbox;
import ata.squid.core.models.rewards.UserRepeatRewardInbox;
import ata.squid.core.models.rewards.UserRewardInbox;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * The rewards waiting to be collected, one cell each with its headline, message and a collect
 * button. A collected reward leaves the list and the listeners hear how many are left.
 */
public class RewardInboxCommonAdapter extends RecyclerView.Adapter<RewardViewHolder> {
    protected List<UserRewardInbox> rewards = new ArrayList<>();

    /**
     * A set, so a listener added twice is notified only once.
     */
    private final HashSet<RewardUpdateListener> listeners = new HashSet<>();

    protected SquidApplication core = SquidApplication.sharedApplication;

    public void addListener(RewardUpdateListener listener) {
        listeners.add(listener);
    }

    /**
     * Replaces the shown rewards with the ones the reward manager holds now.
     */
    public void setRewards(List<UserRewardInbox> rewards) {
        // Copied, so onCollected can remove entries without changing the list that was passed in.
        this.rewards = new ArrayList<>(rewards);
        notifyDataSetChanged();
    }

    @Override
    public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reward_inbox_cell, parent, false);
        return new RewardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RewardViewHolder viewHolder, int position) {
        final UserRewardInbox reward = rewards.get(position);
        viewHolder.headline.setText(reward.headline);
        viewHolder.message.setText(reward.message);

        // One-time rewards may expire; repeat rewards may stop being collectable at their final time.
        java.util.Date until = null;
        if (reward instanceof UserOneTimeRewardInbox) {
            until = ((UserOneTimeRewardInbox) reward).expireDate;
        } else if (reward instanceof UserRepeatRewardInbox) {
            until = ((UserRepeatRewardInbox) reward).finalCollectTime;
        }
        // Shown in the device's short date and time style. Rewards of neither type, or without a
        // date, hide the line.
        if (until != null) {
            viewHolder.expireText.setText("Expires " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(until));
            viewHolder.expireText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.expireText.setVisibility(View.GONE);
        }

        // Replaced on every bind, so a recycled button collects the reward it now shows and not
        // the one before.
        viewHolder.collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collect(v, reward);
            }
        });
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    private void collect(final View view, final UserRewardInbox reward) {
        // The cast needs the view's context to be an Activity. Each callback below dismisses this
        // dialog before anything else.
        final SkinnedProgressDialog dialog = ActivityUtils.showProgressDialog((android.app.Activity) view.getContext(), "Collecting rewards");
        if (reward instanceof UserOneTimeRewardInbox) {
            final UserOneTimeRewardInbox inbox = (UserOneTimeRewardInbox) reward;
            core.rewardManager.collectUserRewardInbox(inbox, false, new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
                    // The bank account and the items come in through the response hooks.
                    ActivityUtils.dismissDialog(dialog);
                    // The manager drops its entry first; onCollected then removes this adapter's
                    // copy.
                    core.rewardManager.removeOneTimeReward(inbox.userRewardInboxId);
                    onCollected(reward);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    ActivityUtils.dismissDialog(dialog);
                    showFailure(view, failure);
                }
            });
        } else if (reward instanceof UserRepeatRewardInbox) {
            final UserRepeatRewardInbox inbox = (UserRepeatRewardInbox) reward;
            core.rewardManager.collectUserRepeatRewardInbox(inbox, new RemoteClient.Callback<RewardCollectedPacket>() {
                @Override
                public void onSuccess(RewardCollectedPacket packet) throws RemoteClient.FriendlyException {
                    ActivityUtils.dismissDialog(dialog);
                    // The server sends the inbox entry again with its next collect time, or none.
                    core.rewardManager.removeRepeatReward(inbox.userRepeatRewardInboxId, packet.reward);
                    // The local list loses the reward even when the server scheduled a next
                    // collect time; only the manager receives the new entry.
                    onCollected(reward);
                }

                @Override
                public void onFailure(RemoteClient.Failure failure) {
                    ActivityUtils.dismissDialog(dialog);
                    showFailure(view, failure);
                }
            });
        }
    }

    private void onCollected(UserRewardInbox reward) {
        // Removes by equality from the local list, and listeners get what remains here: three
        // shown and one collected reports 2.
        rewards.remove(reward);
        notifyDataSetChanged();
        for (RewardUpdateListener listener : listeners) {
            listener.onUncollectedRewardsCountUpdated(rewards.size());
        }
    }

    private void showFailure(View view, RemoteClient.Failure failure) {
        CharSequence message = failure.friendlyMessage;
        // Falls back to a generic string resource when the failure carries no friendly message.
        if (message == null) {
            message = ActivityUtils.tr(R.string.error_unknown_error);
        }
        ActivityUtils.makeToast(view.getContext(), message, android.widget.Toast.LENGTH_LONG).show();
    }
}
