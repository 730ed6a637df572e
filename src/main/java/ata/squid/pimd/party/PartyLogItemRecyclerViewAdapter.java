/*
 * Binds battle log entries to rows in reverse order, so the entry at the end of the list appears
 * first. Each row shows a message, an optional contribution figure, a fuzzy time since the entry
 * measured against server time, the author's avatar and, when enabled for the whole adapter, a
 * star. Entries by the given userId get a highlighted background and white text. The context used
 * for colours comes from the parent in onCreateViewHolder, which runs before any bind.
 * updateLogList swaps the list and refreshes all rows.
 */
package ata.squid.pimd.party;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionBattleLog;
import ata.squid.core.models.player.PlayerAvatar;
import ata.squid.pimd.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ata.squid.core.models.groupmission.GroupMissionBattleLog}.
 */
public class PartyLogItemRecyclerViewAdapter extends RecyclerView.Adapter<PartyLogItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Entries ordered oldest to newest; a null list shows no rows.
     */
    private List<GroupMissionBattleLog> logList;
    /**
     * Set in onCreateViewHolder, which RecyclerView calls before binding any holder.
     */
    private Context context;
    /**
     * Applies to every row: either all rows show the star or none do.
     */
    private boolean hasStars;
    /**
     * Id whose entries get the highlighted style.
     */
    private int userId;

    public PartyLogItemRecyclerViewAdapter(List<GroupMissionBattleLog> logList, int userId, boolean hasStars) {
        this.logList = logList;
        this.userId = userId;
        this.hasStars = hasStars;
    }

    @Override
    public int getItemCount() {
        if (logList == null)
            return 0;

        return logList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.party_log_big_item, parent,false);
        context = parent.getContext();
        return new ViewHolder(view);
    }

    public void updateLogList(List<GroupMissionBattleLog> logList){
        this.logList = logList;

        // Rebinds every row, which also recomputes the reversed index for each position.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Newest entries are at the end of the list, so show them first
        GroupMissionBattleLog battleLog = logList.get(logList.size() - (position + 1));
        // With five entries, position 0 reads index 4 and position 4 reads index 0. A null entry
        // returns early and leaves the recycled row's previous contents in place.
        if (battleLog == null) {
            return;
        }
        // The short message is preferred and shown with an exclamation mark; otherwise the full
        // message is used.
        if (battleLog.shortMessage == null) {
            holder.messageView.setText(battleLog.message);
        } else {
            holder.messageView.setText(battleLog.shortMessage + "!");
        }

        // Hide or show contribution view depending if it exists
        if (battleLog.progress != 0) {
            // Shown negated, so a progress of -25 displays 25; a progress of zero hides the whole
            // container.
            holder.contributionLabelView.setText(Integer.toString(-battleLog.progress));
            holder.contributionContainerView.setVisibility(View.VISIBLE);
        } else {
            holder.contributionContainerView.setVisibility(View.GONE);
        }

        // Both branches set the background and all text colours, so recycled rows do not keep
        // another entry's style.
        if (userId == battleLog.userId) {
            holder.background.setImageResource(R.drawable.bg_info_header);
            holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.contributionTitle.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.contributionLabelView.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.timestampView.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.background.setImageResource(R.drawable.white_round_rect);
            holder.messageView.setTextColor(ContextCompat.getColor(context, R.color.even_darker_gray));
            holder.contributionTitle.setTextColor(ContextCompat.getColor(context, R.color.darker_gray_text));
            holder.contributionLabelView.setTextColor(ContextCompat.getColor(context, R.color.even_darker_gray));
            holder.timestampView.setTextColor(ContextCompat.getColor(context, R.color.darker_gray_text));
        }


        // The star's visibility is set on every bind, so recycled rows follow the adapter-wide
        // setting.
        if (hasStars) {
            holder.starView.setVisibility(View.VISIBLE);
        } else {
            holder.starView.setVisibility(View.GONE);
        }

        // Elapsed time is the current server time minus the entry's timestamp, formatted as fuzzy
        // text. It is computed at bind time, so the text changes only when the row is rebound.
        String timestampStr = Utility.formatFuzzyDuration(SquidApplication.sharedApplication.getCurrentServerTime() - battleLog.timestamp);
        holder.timestampView.setText(timestampStr);

        PlayerAvatar userAvatar = battleLog.userAvatar;
        // Without an avatar nothing is fetched, and the image view keeps whatever it last showed.
        if (userAvatar != null) {
            SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(userAvatar, true, holder.avatarView);
        }
    }

    /**
     * Looks up each row view once at creation, for reuse in onBindViewHolder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView background;
        public final TextView messageView;
        public final LinearLayout contributionContainerView;
        public final TextView contributionLabelView;
        public final TextView timestampView;
        public final CircleImageView avatarView;
        public final ImageView starView;
        public final TextView contributionTitle;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            messageView = (TextView) view.findViewById(R.id.message_text_view);
            contributionLabelView = (TextView) view.findViewById(R.id.contribution_text_view);
            timestampView = (TextView) view.findViewById(R.id.timestamp_text_view);
            contributionContainerView = (LinearLayout) view.findViewById(R.id.contribution_container_view);
            avatarView = (CircleImageView) view.findViewById(R.id.avatar_image_view);
            starView = view.findViewById(R.id.star_img);
            contributionTitle = view.findViewById(R.id.contribution_title);
            background = (ImageView) view.findViewById(R.id.background);
        }
    }
}
