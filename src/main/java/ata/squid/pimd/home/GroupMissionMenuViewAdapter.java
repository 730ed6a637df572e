/*
 * Feeds a RecyclerView of up to three home-screen status tiles: a guild war, a guild group mission
 * and a global group mission. Each slot is filled through its own setter, where null removes it,
 * and every setter refreshes the whole list. Positions map to slots in a fixed order that skips
 * empty slots. Binding styles one shared tile layout, and the frame drawable, timer stroke colour,
 * countdown target, content image and corner radius depend on the slot and on whether the event
 * has started. The view holder keeps the countdown target and redraws its label each time it is
 * ticked.
 */
package ata.squid.pimd.home;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.ATAApplication;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionInstance;
import ata.squid.core.models.guild.GuildProfile;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

public class GroupMissionMenuViewAdapter extends RecyclerView.Adapter<GroupMissionMenuViewAdapter.MenuItemViewHolder> {

    public enum MenuItemType {
        UNKNOWN,
        WAR,
        GROUP_MISSION,
        GLOBAL_GROUP_MISSION
    }

    /**
     * A null slot means that tile is absent, and both getItemCount and the position mapping depend
     * on these three fields.
     */
    private GuildProfile.GuildWarState guildWarState = null;
    private GroupMissionInstance groupMissionInstance = null;
    private GroupMissionInstance globalGroupMissionInstance = null;

    /**
     * Global missions use their own corner radius dimension, while wars and guild missions share
     * the group mission one.
     */
    private float getContentRadius(final boolean global) {
        final Resources resources = SquidApplication.sharedApplication.getResources();
        if (global) {
            return resources.getDimension(R.dimen.home_global_mission_content_radius);
        } else {
            return resources.getDimension(R.dimen.home_group_mission_content_radius);
        }
    }

    private void setViewHolderForGlobalGroupMission(final MenuItemViewHolder viewHolder) {
        sharedGroupMissionSetup(viewHolder, globalGroupMissionInstance, true);
        viewHolder.contentCard.setRadius(getContentRadius(true));
    }

    private void setViewHolderForGroupMission(final MenuItemViewHolder viewHolder) {
        sharedGroupMissionSetup(viewHolder, groupMissionInstance, false);
        viewHolder.contentCard.setRadius(getContentRadius(false));
    }

    /**
     * Reached only when guildWarState is non-null, because the WAR type is returned only in that
     * case.
     */
    private void setViewHolderForWar(final MenuItemViewHolder viewHolder) {
        switch (guildWarState.warState) {
            // A challenge counts down to endDate while an incoming war counts down to startDate,
            // so an incoming tile shows the time left until the war begins.
            case CHALLENGE:
                viewHolder.frameImage.setBackgroundResource(ata.squid.common.R.drawable.homescreen_guild_event_green);
                viewHolder.timerLabel.setStrokeColor(viewHolder.itemView.getResources().getColor(R.color.war_timer_text_color_green));
                viewHolder.setExpirationTime(guildWarState.endDate);
                break;
            case INCOMING:
                viewHolder.frameImage.setBackgroundResource(ata.squid.common.R.drawable.homescreen_guild_event_yellow);
                viewHolder.timerLabel.setStrokeColor(viewHolder.itemView.getResources().getColor(R.color.war_timer_text_color_orange));
                viewHolder.setExpirationTime(guildWarState.startDate);
                break;
            case WAR:
                viewHolder.frameImage.setBackgroundResource(ata.squid.common.R.drawable.homescreen_guild_event_red);
                viewHolder.timerLabel.setStrokeColor(viewHolder.itemView.getResources().getColor(R.color.war_timer_text_color_red));
                viewHolder.setExpirationTime(guildWarState.endDate);
                break;
            // Any other state sets no frame, stroke colour or countdown, and only the avatar and
            // radius below are applied.
            default:
                break;
        }

        viewHolder.contentImage.setImageDrawable(guildWarState.getWarAvatar());
        viewHolder.contentCard.setRadius(getContentRadius(false));
    }

    /**
     * Shared by both mission kinds, with the global flag only swapping the frame drawables for the
     * multi-guild variants.
     */
    private void sharedGroupMissionSetup(final MenuItemViewHolder viewHolder, final GroupMissionInstance missionInstance, final boolean global) {
        final SquidApplication application = SquidApplication.sharedApplication;
        application.mediaStore.fetchGroupMissionImage(missionInstance.groupMissionId, true, viewHolder.contentImage);

        // Before startDate the tile is green and counts down to the start, and from startDate on
        // it is brown and counts down to endDate. For example, with startDate 500, a server time
        // of 400 gives a green tile counting down 100, while 600 gives a brown tile counting down
        // to endDate.
        if (application.getCurrentServerTime() < missionInstance.startDate) {
            int frameDrawable = ata.squid.common.R.drawable.homescreen_guild_event_green;
            if (global) {
                frameDrawable = ata.squid.common.R.drawable.homescreen_multi_guild_event_green;
            }

            viewHolder.frameImage.setBackgroundResource(frameDrawable);
            viewHolder.timerLabel.setStrokeColor(viewHolder.itemView.getResources().getColor(R.color.war_timer_text_color_green));
            viewHolder.setExpirationTime(missionInstance.startDate);
        } else {
            int frameDrawable = ata.squid.common.R.drawable.homescreen_guild_event_brown;
            if (global) {
                frameDrawable = ata.squid.common.R.drawable.homescreen_multi_guild_event_brown;
            }

            viewHolder.frameImage.setBackgroundResource(frameDrawable);
            viewHolder.timerLabel.setStrokeColor(viewHolder.itemView.getResources().getColor(R.color.war_timer_text_color_brown));
            viewHolder.setExpirationTime(missionInstance.endDate);
        }
    }

    @Override
    public int getItemCount() {
        // Each non-null slot adds one, so the count runs from 0 to 3.
        return (guildWarState == null ? 0 : 1) + (groupMissionInstance == null ? 0 : 1) + (globalGroupMissionInstance == null ? 0 : 1);
    }

    public MenuItemType getMenuItemTypeForPosition(final int position) {
        // Items are ordered war, group mission, global group mission; absent ones are skipped
        int index = position;
        // Example: with no war and both missions set, position 0 lands on GROUP_MISSION. Position
        // 1 is decremented past the group mission to 0 and returns GLOBAL_GROUP_MISSION.
        if (guildWarState != null) {
            if (index == 0) {
                return MenuItemType.WAR;
            }
            index--;
        }

        if (groupMissionInstance != null) {
            if (index == 0) {
                return MenuItemType.GROUP_MISSION;
            }
            index--;
        }

        // Positions past the last present slot yield UNKNOWN, which onBindViewHolder leaves
        // unbound.
        if (globalGroupMissionInstance != null && index == 0) {
            return MenuItemType.GLOBAL_GROUP_MISSION;
        }

        return MenuItemType.UNKNOWN;
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup reycyclerView, final int wouldBeViewType) {
        final View view = LayoutInflater.from(reycyclerView.getContext())
                .inflate(R.layout.view_group_mission_status, reycyclerView, false);
        return new MenuItemViewHolder(view);
    }

    /**
     * Each setter replaces one slot and calls notifyDataSetChanged, because adding or clearing a
     * slot shifts the positions of the tiles after it.
     */
    public void setActiveGlobalGroupMission(final GroupMissionInstance instance) {
        globalGroupMissionInstance = instance;
        notifyDataSetChanged();
    }

    public void setActiveGroupMission(final GroupMissionInstance instance) {
        groupMissionInstance = instance;
        notifyDataSetChanged();
    }

    public void setWarState(final GuildProfile.GuildWarState warState) {
        guildWarState = warState;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull final MenuItemViewHolder viewHolder, final int position) {
        final MenuItemType type = getMenuItemTypeForPosition(position);
        switch (type) {
            case WAR:
                setViewHolderForWar(viewHolder);
                break;
            case GROUP_MISSION:
                setViewHolderForGroupMission(viewHolder);
                break;
            case GLOBAL_GROUP_MISSION:
                setViewHolderForGlobalGroupMission(viewHolder);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewRecycled(@NonNull MenuItemViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Holds the tile's views and the time its countdown runs to.
     */
    public static class MenuItemViewHolder extends RecyclerView.ViewHolder {

        private long expirationTime = 0;
        public final CardView contentCard;
        public final ImageView contentImage;
        public final ImageView frameImage;
        public final MagicTextView timerLabel;

        /**
         * The views are looked up once here and reused on every rebind. Elevation is zeroed so the
         * card casts no shadow under the frame.
         */
        public MenuItemViewHolder(@NonNull View view) {
            super(view);

            contentCard = view.findViewById(R.id.group_mission_content_card);
            contentImage = view.findViewById(R.id.group_mission_content_image);
            frameImage = view.findViewById(R.id.group_mission_frame_image);
            timerLabel = view.findViewById(R.id.group_mission_timer_label);

            contentCard.setCardElevation(0);
            contentCard.setMaxCardElevation(0);

            // Bring the frame and label in front of the card content.
            frameImage.bringToFront();
            timerLabel.bringToFront();
        }

        /**
         * Stores the target and draws the label right away. After that the label changes only when
         * tickTimer is called again.
         */
        public void setExpirationTime(final long expirationTime) {
            this.expirationTime = expirationTime;
            tickTimer();
        }

        public void tickTimer() {
            final long currentServerTime = ATAApplication.sharedApplication.getCurrentServerTime();
            // The remaining time is clamped at zero, so a target already passed shows zero and
            // never a negative value. For example, a target of 100 at server time 130 gives 0.
            final long timeUntilStartInSeconds = Math.max(expirationTime - currentServerTime, 0);
            timerLabel.setText(Utility.formatHHMMSS(timeUntilStartInSeconds));
        }
    }
}
