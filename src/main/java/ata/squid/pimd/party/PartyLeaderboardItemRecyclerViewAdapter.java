/*
 * Binds a list of member stats to leaderboard rows that show rank, name, formatted plunder, avatar
 * and a total action count. Rank comes from list position, so the list's order is the ranking.
 * Rows for members who won item actions are taller and show an extra dropper label. The row whose
 * userId matches the one given at construction gets a purple background and white text. Tapping a
 * row opens that member's profile, except for the signed-in player. updateLeaderboard swaps the
 * list without notifying the RecyclerView, so rows change only after a notify call or a rebind.
 */
package ata.squid.pimd.party;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.Emoji;
import ata.core.util.Utility;
import ata.squid.common.profile.ViewProfileCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionMemberStats;
import ata.squid.pimd.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ata.squid.core.models.groupmission.GroupMissionMemberStats}.
 */
public class PartyLeaderboardItemRecyclerViewAdapter extends RecyclerView.Adapter<PartyLeaderboardItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Rows in display order; a null list shows no rows.
     */
    private List<GroupMissionMemberStats> mValues;
    /**
     * Used for colours, the display density and launching profiles; setContext can replace it.
     */
    private Context parentContext;
    /**
     * Id of the member whose row is highlighted.
     */
    private int userId;

    public PartyLeaderboardItemRecyclerViewAdapter(List<GroupMissionMemberStats> items, Context parentContext, int userId) {
        mValues = items;
        this.parentContext = parentContext;
        this.userId = userId;
    }

    @Override
    public int getItemCount() {
        if (mValues == null)
            return 0;

        return mValues.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.party_leaderboard_item, parent,false);
        return new ViewHolder(view);
    }

    public void setContext(Context newContext){
        this.parentContext = newContext;
    }

    /**
     * Replaces the list only; this method does not call notifyDataSetChanged.
     */
    public void updateLeaderboard(List<GroupMissionMemberStats> leaderboard){
        mValues = leaderboard;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final GroupMissionMemberStats memberStats = mValues.get(position);
        holder.mItem = memberStats;
        holder.usernameView.setText(memberStats.username);
        holder.payoutView.setText(Utility.formatDecimal(memberStats.plunder, true));
        // Rank is position plus one, so the entry at index 0 shows 1.
        holder.rankView.setText(Integer.toString(position + 1));
        // Loads the avatar into the row's image view through the shared media store.
        SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(memberStats.getPlayerAvatar(), true, holder.avatarView);

        ViewGroup.LayoutParams params = holder.leaderboardItem.getLayoutParams();
        // Height is given in dp: 120 with a dropper label and 100 without, so at density 2.0 the
        // row is 240 or 200 pixels. Both branches set it because rows are recycled between
        // members.
        if (memberStats.itemActionsWon > 0) {
            params.height = (int) (120 * parentContext.getResources().getDisplayMetrics().density);
            holder.leaderboardItem.setLayoutParams(params);

            // Label text comes from a formatted string resource holding the item action count,
            // passed through the emoji conversion.
            holder.dropperView.setText(Emoji.convertImageEmojiIfNeeded(ActivityUtils.tr(R.string.item_dropper_label, memberStats.itemActionsWon)));
            holder.dropperView.setVisibility(View.VISIBLE);
        } else {
            params.height = (int) (100 * parentContext.getResources().getDisplayMetrics().density);
            holder.leaderboardItem.setLayoutParams(params);
            holder.dropperView.setVisibility(View.GONE);
        }

        // Both branches set the background and every text colour, so a recycled row does not keep
        // the previous member's highlight.
        if (userId == memberStats.userId) {
            holder.background.setImageResource(ata.squid.common.R.drawable.bt_rec_purple_normal);
            holder.usernameView.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
            holder.dropperView.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
            holder.payoutView.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
            holder.actionsView.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
            holder.payoutTitle.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
            holder.actionsTitle.setTextColor(ContextCompat.getColor(parentContext, R.color.white));
        } else {
            holder.background.setImageResource(ata.squid.common.R.drawable.bt_rec_white_normal);
            holder.usernameView.setTextColor(ContextCompat.getColor(parentContext, R.color.even_darker_gray));
            holder.dropperView.setTextColor(ContextCompat.getColor(parentContext, R.color.ui_light_purple));
            holder.payoutView.setTextColor(ContextCompat.getColor(parentContext, R.color.even_darker_gray));
            holder.actionsView.setTextColor(ContextCompat.getColor(parentContext, R.color.even_darker_gray));
            holder.payoutTitle.setTextColor(ContextCompat.getColor(parentContext, R.color.darker_gray_text));
            holder.actionsTitle.setTextColor(ContextCompat.getColor(parentContext, R.color.darker_gray_text));
        }

        // Sums five win counters. For example, 2 item actions, 1 assassination, 3 fights, 0 scouts
        // and 0 steals show 6. Item actions also drive the dropper label above.
        int combinedActions = memberStats.itemActionsWon + memberStats.assassinatesWon
                + memberStats.fightsWon + memberStats.scoutsWon + memberStats.stealsWon;
        holder.actionsView.setText(Integer.toString(combinedActions));
        // Each bind sets a new listener that captures this row's stats, replacing the one from the
        // row's previous member.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a profile only when the user id is non-zero, a context is present and the
                // member is not the signed-in player from the account store. That player can
                // differ from the userId used for highlighting.
                if (memberStats.userId != 0 && parentContext != null && memberStats.userId != SquidApplication.sharedApplication.accountStore.getPlayer().userId) {
                    ViewProfileCommonActivity.startProfileActivity(parentContext, memberStats.userId);
                }
            }
        });
    }

    /**
     * Looks up every row view once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView background;
        public final CircleImageView avatarView;
        public final TextView usernameView;
        public final TextView dropperView;
        public final TextView payoutView;
        public final TextView actionsView;
        public final TextView rankView;
        public final TextView payoutTitle;
        public final TextView actionsTitle;
        public final ConstraintLayout leaderboardItem;

        /**
         * Stats most recently bound to this row, set in onBindViewHolder.
         */
        public GroupMissionMemberStats mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            background = (ImageView) view.findViewById(R.id.background);
            avatarView = (CircleImageView) view.findViewById(R.id.avatar_image_view);
            usernameView = (TextView) view.findViewById(R.id.username_text_view);
            dropperView = (TextView) view.findViewById(R.id.dropper_label);
            payoutView = (TextView) view.findViewById(R.id.payout_text_view);
            actionsView = (TextView) view.findViewById(R.id.actions_text_view);
            rankView = (TextView) view.findViewById(R.id.user_rank_label);
            payoutTitle = view.findViewById(R.id.payout_title);
            actionsTitle = view.findViewById(R.id.actions_title);
            leaderboardItem = (ConstraintLayout) view.findViewById(R.id.leaderboard_item);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
