/*
 * Fills a RecyclerView with the potential rewards of a party. Each row shows an item image fetched
 * through the owning PartyDetailsFragment, plus a rarity label and a matching background. Tapping
 * a row opens the item details dialog. Data arrives through updatePotentialRewards, which replaces
 * both lists and redraws every row.
 */
package ata.squid.pimd.party;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;

public class PartyDetailsRewardsAdapter extends RecyclerView.Adapter<PartyDetailsRewardsAdapter.ViewHolder> {
    private LayoutInflater mInflater;
    /**
     * itemIds and itemRarities are parallel lists read at the same position. The row count comes
     * from itemIds alone, so itemRarities must be at least as long or binding throws.
     */
    private ArrayList<Integer> itemIds;
    private ArrayList<Integer> itemRarities;
    private PartyDetailsFragment fragment;

    public PartyDetailsRewardsAdapter(Context context, PartyDetailsFragment fragment) {
        this.mInflater = LayoutInflater.from(context);
        this.itemIds = new ArrayList<>();
        this.itemRarities = new ArrayList<>();
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return this.itemIds.size();
    }

    /**
     * A null argument becomes an empty list, so a null itemIds gives a count of 0 and no bind
     * runs. Non-null lists are kept by reference, so later edits by the caller show only after
     * another notify.
     */
    public void updatePotentialRewards(ArrayList<Integer> itemIds, ArrayList<Integer> itemRarities) {
        if (itemIds == null) {
            this.itemIds = new ArrayList<>();
        } else {
            this.itemIds = itemIds;
        }

        if (itemRarities == null) {
            this.itemRarities = new ArrayList<>();
        } else {
            this.itemRarities = itemRarities;
        }

        // Every row is rebound, because old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // Unboxing a null entry here would throw a NullPointerException.
        final int itemId = itemIds.get(position);
        fragment.fetchItemImage(itemId, viewHolder.itemImage);

        // Codes 0 to 3 choose the label and background. Any other value sets neither, so a
        // recycled holder keeps the previous item's rarity text and background.
        switch (itemRarities.get(position)) {
            case 0:
                viewHolder.rarityText.setText("Common");
                viewHolder.itemButton.setBackgroundResource(R.drawable.item_common_background);
                break;
            case 1:
                viewHolder.rarityText.setText("Rare");
                viewHolder.itemButton.setBackgroundResource(R.drawable.item_rare_background);
                break;
            case 2:
                viewHolder.rarityText.setText("Super Rare");
                viewHolder.itemButton.setBackgroundResource(R.drawable.item_superrare_background);
                break;
            case 3:
                viewHolder.rarityText.setText("Ultra Rare");
                viewHolder.itemButton.setBackgroundResource(R.drawable.item_ultrarare_background);
                break;
            default:
                break;
        }

        // Set on every bind, so a recycled holder opens the item it shows.
        viewHolder.itemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemDetailsCommonDialog.showItemDetails(itemId, true, false, fragment.getFragmentManager());
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = mInflater.inflate(R.layout.parties_reward_item, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        Button itemButton;
        ImageView itemImage;
        MagicTextView rarityText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemButton = itemView.findViewById(R.id.party_reward_button);
            rarityText = itemView.findViewById(R.id.party_reward_rarity);
            itemImage = itemView.findViewById(R.id.party_reward_image);
        }
    }
}
