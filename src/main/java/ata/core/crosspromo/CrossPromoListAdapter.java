/*
 * Shows a list of cross-promoted games followed by one footer row, and marks at most one game row
 * as loading. Callers pass a game id to setLoadingPosition to show a spinner on that row, and call
 * stopLoading to show its install state again. Each bind checks whether the game's package is
 * installed to pick the download or downloaded icon. Clicks on a game row go to the listener.
 */
package ata.core.crosspromo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ata.core.R;
import ata.core.clients.Client;
import ata.core.util.ImageLoadingUtils;
import ata.core.util.Utility;

import java.util.List;

class CrossPromoListAdapter extends RecyclerView.Adapter<CrossPromoListAdapter.ViewHolder> {

    /**
     * Sentinel for loadingPosition meaning no row shows the spinner.
     */
    private static final int NONE = -1;
    /**
     * View types are layout resource ids, so onCreateViewHolder can inflate viewType directly.
     */
    private static final int TYPE_PROMO = R.layout.list_item_game;
    private static final int TYPE_FOOTER = R.layout.list_item_ata_logo;

    private final Client remoteClient;
    private final long cacheId;
    private final CrossPromoClickListener listener;
    private final List<CrossPromo> promos;

    private int loadingPosition = NONE;

    public CrossPromoListAdapter(List<CrossPromo> promos, Client remoteClient, long cacheId, CrossPromoClickListener listener) {
        this.promos = promos;
        this.remoteClient = remoteClient;
        this.cacheId = cacheId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, always last: with 3 promos the count is 4 and the footer
        // sits at position 3. A null list gives 1, so only the footer shows.
        return (this.promos == null ? 0 : this.promos.size()) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == getItemCount() - 1) ? TYPE_FOOTER : TYPE_PROMO;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    /**
     * Clears any earlier loading row first, then scans for the promo whose id matches. If none
     * matches, loadingPosition stays NONE and no row shows the spinner.
     */
    public void setLoadingPosition(int connectionId) {
        if (this.loadingPosition != NONE) {
            stopLoading();
        }

        for (int i = 0; i < this.promos.size(); ++i) {
            CrossPromo promo = this.promos.get(i);
            if (promo.id == connectionId) {
                this.loadingPosition = i;
                break;
            }
        }

        if (this.loadingPosition != NONE) {
            notifyItemChanged(this.loadingPosition);
        }
    }

    public void stopLoading() {
        final int previousPosition = this.loadingPosition;
        if (previousPosition == NONE) {
            return;
        }
        
        this.loadingPosition = NONE;
        notifyItemChanged(previousPosition);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The footer row, at the last position, gets no data bound.
        if (position < getItemCount() - 1) {
            CrossPromo promo = promos.get(position);
            // The placeholder is set before the async load so a recycled holder does not keep
            // showing the previous game's logo.
            holder.icon.setImageResource(R.drawable.ic_generic_game_logo);
            ImageLoadingUtils.loadImage(holder.icon, promo.logo, remoteClient, cacheId);
            holder.title.setText(promo.title);
            holder.description.setText(promo.description);
            if (position == this.loadingPosition) {
                holder.stateIcon.setVisibility(View.GONE);
                holder.loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.VISIBLE);
                holder.loadingIndicator.setVisibility(View.GONE);
                // The install state is checked again on every bind, so rebinding a row after an
                // install updates its icon. An installed game's state icon is disabled.
                boolean isDownloaded = Utility.isAppInstalled(holder.itemView.getContext(), promo.packageName);
                holder.stateIcon.setEnabled(!isDownloaded);
                holder.stateIcon.setImageResource(isDownloaded ? R.drawable.ic_downloaded : R.drawable.btn_download);
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView icon;
        final TextView title;
        final TextView description;
        final ImageView stateIcon;
        final View loadingIndicator;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);
            // Only layouts that have a state_icon view get click handling, so a row without one
            // ignores taps.
            if (stateIcon != null) {
                stateIcon.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }
            loadingIndicator = itemView.findViewById(R.id.loading_indicator);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the holder's current position in the adapter, which maps
            // straight into promos because the footer is last.
            final CrossPromo selectedPromo = promos.get(getAdapterPosition());
            listener.onGamePromoClick(selectedPromo, 1);
        }

    }

}
