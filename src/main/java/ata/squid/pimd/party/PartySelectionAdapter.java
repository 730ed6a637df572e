/*
 * Binds one series page as a vertical list whose first row is a header image and whose other rows
 * are the series' parties, so position n shows parties[n-1]. The item count is always one more
 * than the list size. Each party row shows its title, duration, an optional promotion banner and a
 * lock icon. A tap plays a short spring press and opens either PartyDetailsDialog or the generic
 * mission details activity. updateParties replaces the list and redraws every row.
 */
package ata.squid.pimd.party;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.squid.common.groupmission.GroupMissionDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMission;
import ata.squid.core.models.guild.Guild;
import ata.squid.pimd.R;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.List;

public class PartySelectionAdapter extends RecyclerView.Adapter<PartySelectionAdapter.ViewHolder>{

    private LayoutInflater mInflater;
    private ArrayList<GroupMission> parties = new ArrayList<>();
    private PartySelectionActivity activity;
    private Guild club;
    /**
     * One spring system per adapter drives the press animation of every row.
     */
    private SpringSystem springSystem;
    public GroupMission.GroupMissionSeries series;
    private String seriesTitle;

    /**
     * getItemViewType maps position 0 to TYPE_HEADER and every other position to TYPE_ITEM;
     * onCreateViewHolder and ViewHolder both switch on these values and throw on anything else.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public PartySelectionAdapter(Context context,  PartySelectionActivity activity, Guild club, GroupMission.GroupMissionSeries series, List<GroupMission> parties) {
        mInflater = LayoutInflater.from(context);
        this.activity = activity;
        this.club = club; this.series = series;
        this.springSystem = SpringSystem.create();
        // A null list keeps the empty list from the field initializer, which gives a lone header
        // row.
        if (parties != null) {
            updateParties(parties);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView headerImage;
        MagicTextView title, duration, promoDuration;
        ImageView promoBanner, lockIcon;
        RelativeLayout container;

        /**
         * Only the views for its own type are looked up, so a header holder leaves the item fields
         * null and an item holder leaves headerImage null.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case TYPE_HEADER:
                    headerImage = (ImageView) itemView.findViewById(R.id.party_header_image);
                    break;
                case TYPE_ITEM:
                    title = (MagicTextView)itemView.findViewById(R.id.party_title);
                    lockIcon = (ImageView) itemView.findViewById(R.id.party_lock_icon);
                    duration = (MagicTextView)itemView.findViewById(R.id.party_duration);
                    promoDuration = (MagicTextView) itemView.findViewById(R.id.party_promotion_duration);
                    promoBanner = (ImageView) itemView.findViewById(R.id.party_promotion_banner);
                    container = (RelativeLayout) itemView.findViewById(R.id.party_item_container);
                    break;
                default:
                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }
        }
    }

    @Override
    public int getItemCount() {
        /* add the header section in*/
        return parties.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    public void updateParties(List<GroupMission> parties) {
        // Copies the incoming list, so later changes to the caller's list are not seen until
        // updateParties is called again.
        this.parties = new ArrayList<>(parties);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // With no parties the header row is still counted but left unbound, since its image comes
        // from the first party.
        if(parties.size() == 0) {
            return;
        }
        if (isPositionHeader(position)) {
            // The header image is fetched by the id of the first party in the list.
            GroupMission party = parties.get(0);
            SquidApplication.sharedApplication.mediaStore.fetchGroupMissionBackgroundImage(party.id, holder.headerImage);
        } else {
            // Shifts past the header row: position 3 shows parties[2].
            final int itemPosition = position-1;
            final GroupMission party;
            party = parties.get(itemPosition);
            holder.title.setText(party.title);

            // The listener is set on every bind, so a recycled holder opens the party it shows.
            final Spring spring = springSystem.createSpring();
            // A new spring is made on each bind, and its value v scales the container by 1 -
            // 0.25v. A tap sets 0.1, which shrinks the row to 0.975, and the spring carries it
            // back to 1.0 as it settles at 0.
            spring.addListener(new SimpleSpringListener() {
                @Override
                public void onSpringUpdate(Spring spring) {
                    float val = (float) spring.getCurrentValue();
                    float scale = (1f - (val * 0.25f));
                    holder.container.setScaleX(scale);
                    holder.container.setScaleY(scale);
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    spring.setCurrentValue(0.1);
                    spring.setEndValue(0);

                    // The dialog branch reads the party from the list at tap time, while the
                    // activity branch sends the party captured when the row was bound.
                    GroupMission selectedParty = parties.get(itemPosition);
                    // Only enabled parties in a party-type series open the details dialog; locked
                    // parties and other mission types start GroupMissionDetailsCommonActivity with
                    // the guild id and mission as extras.
                    if (series.type == GroupMission.GroupMissionType.PARTY_TYPE && selectedParty.enabled) {
                        PartyDetailsDialog.showPartyDetails(activity.getSupportFragmentManager(),
                                PartySelectionAdapter.this.activity,
                                PartySelectionAdapter.this.club,
                                PartySelectionAdapter.this.series.title,
                                selectedParty);
                    } else {
                        Intent intent = ActivityUtils.appIntent(GroupMissionDetailsCommonActivity.class);
                        intent.putExtra("guild_id", club.id);
                        intent.putExtra("mission", party);
                        PartySelectionAdapter.this.activity.startActivity(intent);
                    }
                }
            });

            // Without a promotion end date, both the banner and its text are hidden.
            if (party.promoEndDate == null) {
                holder.promoDuration.setVisibility(View.GONE);
                holder.promoBanner.setVisibility(View.GONE);
            } else {
                // Whole multiples print as integers and others as decimals, with different letter
                // case: 200 gives "2x PAYOUTS END IN" and 150 gives "1.5x payouts end in", each
                // followed by the upper-cased time left.
                if (party.promoMultiplierPercentage % 100 == 0) {
                    holder.promoDuration.setText(party.promoMultiplierPercentage/100 + "x PAYOUTS END IN " + TunaUtility.approxTimeUntilDateString(party.promoEndDate).toUpperCase());
                } else {
                    holder.promoDuration.setText(1.0*party.promoMultiplierPercentage/100 + "x payouts end in " + TunaUtility.approxTimeUntilDateString(party.promoEndDate).toUpperCase());
                }

                holder.promoDuration.setVisibility(View.VISIBLE);
                holder.promoBanner.setVisibility(View.VISIBLE);
            }
            // Duration is in hours, with the singular form only for 1: 3 gives "3 hours" and 1
            // gives "1 hour".
            if (party.duration != 1) {
                holder.duration.setText(party.duration + " hours");
            } else {
                holder.duration.setText("1 hour");
            }

            // INVISIBLE rather than GONE keeps the lock's space in the layout for enabled parties.
            if (party.enabled) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.lockIcon.setVisibility(View.VISIBLE);
                // Locked rows whose title is longer than 22 characters drop to text size 19.
                if (holder.title.getText().length() > 22 ) {
                    holder.title.setTextSize(19);
                }
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_HEADER:
                view = mInflater.inflate(R.layout.parties_header_item, parent, false);
                break;
            case TYPE_ITEM:
                view = mInflater.inflate(R.layout.parties_item, parent, false);
                break;
            default:
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return new ViewHolder(view, viewType);
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

}
