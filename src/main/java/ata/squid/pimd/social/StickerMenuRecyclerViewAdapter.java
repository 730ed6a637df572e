/*
 * Backs a RecyclerView of stickers built from a list of StickerInfo. Each row loads the sticker
 * image by its id and is marked unavailable when the account inventory lacks that item. Clicks on
 * a row go from the view holder to an optional ItemClickListener, identified by adapter position,
 * and the caller can map that position back to the sticker with getItem.
 */
package ata.squid.pimd.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.application.SquidApplication;
import ata.squid.pimd.R;

import java.util.List;

public class StickerMenuRecyclerViewAdapter extends RecyclerView.Adapter<StickerMenuRecyclerViewAdapter.StickerMenuViewHolder> {

    private List<StickerInfo> mData;
    private LayoutInflater mInflater;
    private StickerMenuRecyclerViewAdapter.ItemClickListener mClickListener;

    // data is passed into the constructor
    public StickerMenuRecyclerViewAdapter(Context context, List<StickerInfo> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public StickerMenuRecyclerViewAdapter.StickerMenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.sticker_menu_item, parent, false);
        return new StickerMenuRecyclerViewAdapter.StickerMenuViewHolder(view);
    }

    // binds the data to the Recycler View at specified positions
    @Override
    public void onBindViewHolder(@NonNull StickerMenuRecyclerViewAdapter.StickerMenuViewHolder holder, int position) {
        // Holders are recycled, so every bind first resets the row to the available state.
        // Otherwise a row reused from an unavailable sticker would keep the forbidden icon.
        holder.itemView.setBackgroundResource(R.drawable.sticker_available_background);
        SquidApplication.sharedApplication.mediaStore.fetchItemImage(mData.get(position).stickerId, true, holder.stickerImage);
        holder.forbiddenIcon.setVisibility(View.GONE);
        // A sticker whose id is missing from the inventory gets the unavailable background and a
        // visible forbidden icon.
        if(!SquidApplication.sharedApplication.accountStore.getInventory().hasItem(mData.get(position).stickerId)){
            holder.itemView.setBackgroundResource(R.drawable.sticker_unavailable_background);
            holder.forbiddenIcon.setVisibility(View.VISIBLE);
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Takes a list index, the same position that onItemClick reports.
     */
    public StickerInfo getItem(int id) {
        return mData.get(id);
    }

    // stores and recycles views as they are scrolled off screen
    public class StickerMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView stickerImage;
        ImageView forbiddenIcon;

        public StickerMenuViewHolder(View itemView) {
            super(itemView);
            stickerImage = itemView.findViewById(R.id.sticker_image);
            forbiddenIcon = itemView.findViewById(R.id.forbidden_icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // If no listener has been set, the click is ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(StickerMenuRecyclerViewAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives clicks on sticker items
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
