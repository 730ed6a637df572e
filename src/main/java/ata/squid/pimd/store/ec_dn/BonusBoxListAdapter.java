/*
 * Shows a list of bonus boxes in a RecyclerView and picks the simple or detailed layout for each
 * entry from its isDetailed flag. The type returned by getItemViewType comes back to
 * onCreateViewHolder, which inflates the matching layout and holder. onBindViewHolder then passes
 * each entry, the shared media store and the click listener to that holder's bind.
 */
package ata.squid.pimd.store.ec_dn;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.squid.core.stores.MediaStore;
import ata.squid.pimd.R;

import java.util.List;

public class BonusBoxListAdapter extends RecyclerView.Adapter<BonusBoxItemViewHolder> {

    private static final int VIEW_TYPE_SIMPLE = 1;
    private static final int VIEW_TYPE_DETAILED = 2;

    /**
     * The list is kept as given, not copied, so later changes to it need a matching notify call
     * before they show.
     */
    private final List<BonusBoxItem> itemsList;
    private final MediaStore mediaStore;
    private final BonusBoxClickListener boxClickListener;

    public BonusBoxListAdapter(List<BonusBoxItem> itemsList, MediaStore mediaStore, BonusBoxClickListener clickListener){
        this.itemsList = itemsList;
        this.mediaStore = mediaStore;
        this.boxClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        BonusBoxItem bonusBoxItem = itemsList.get(position);
        if (bonusBoxItem.isDetailed) {
            return VIEW_TYPE_DETAILED;
        } else {
            return VIEW_TYPE_SIMPLE;
        }
    }

    @NonNull
    @Override
    public BonusBoxItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than detailed falls through to the simple layout.
        if (viewType == VIEW_TYPE_DETAILED){
            View boxView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ec_dn_bonus_box_detailed, parent, false);
            return new BonusBoxItemViewHolder.BonusBoxItemDetailedViewHolder(boxView);
        } else {
            View boxView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ec_dn_bonus_box, parent, false);
            return new BonusBoxItemViewHolder.BonusBoxItemSimpleViewHolder(boxView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BonusBoxItemViewHolder holder, int position) {
        holder.bind(itemsList.get(position), mediaStore, boxClickListener);
    }


    /**
     * Called with the tapped bonus box when its image is clicked.
     */
    public interface BonusBoxClickListener {
        void onBonusBoxClick(BonusBoxItem item);
    }
}
