/*
 * Shows an offer's rewards as rows of image and count. The constructor copies the given items and
 * sorts the copy with sortByItemPriority, so the caller's list keeps its order. Binding picks the
 * avatar image or the regular item image through isAvatar and formats the count. It then sets the
 * row's tag to its bundle item and attaches the one shared click listener, so rows are told apart
 * only by their tag.
 */
package ata.squid.pimd.targeted_offers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rewards of an offer in the targeted offer dialog, highest priority first. Each row is tagged
 * with its bundle item for the click listener; in the avatars template, avatar items show the
 * avatar.
 */
public class TargetedOfferRewardAdapter extends RecyclerView.Adapter<TargetedOfferRewardAdapter.RewardViewHolder> {
    private final TargetedOfferDisplayProperties.TemplateType templateType;
    private final List<TargetedOfferBundleItem> rewardItems;
    /**
     * One instance is shared by every row, and the clicked row's tag identifies the reward.
     */
    private final View.OnClickListener onItemClickListener;

    public static class RewardViewHolder extends RecyclerView.ViewHolder {
        public ImageView itemImage;
        public TextView itemCount;

        public RewardViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.offer_item_image);
            itemCount = itemView.findViewById(R.id.offer_item_quantity);
        }
    }

    public TargetedOfferRewardAdapter(TargetedOfferDisplayProperties.TemplateType templateType,
                                      List<TargetedOfferBundleItem> rewardItems,
                                      View.OnClickListener onItemClickListener) {
        this.templateType = templateType;
        this.rewardItems = new ArrayList<>(rewardItems);
        TargetedOfferBundleItem.sortByItemPriority(this.rewardItems);
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemCount() {
        return rewardItems.size();
    }

    @NonNull
    @Override
    public RewardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.targeted_offer_list_item, parent, false);
        return new RewardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RewardViewHolder holder, int position) {
        TargetedOfferBundleItem rewardItem = rewardItems.get(position);
        if (isAvatar(rewardItem)) {
            // The avatar fetch uses the reward's item id as the avatar id.
            SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(3, rewardItem.itemId, 0, true, holder.itemImage);
        } else {
            TargetedOfferUtils.itemImageHelper(rewardItem, true, holder.itemImage);
        }
        holder.itemCount.setText(Utility.formatDecimal(rewardItem.count, true));
        // The tag is reset on each bind, so a recycled row always carries the item it currently
        // shows.
        holder.itemView.setTag(rewardItem);
        holder.itemView.setOnClickListener(onItemClickListener);
    }

    /**
     * Avatar display applies only in the AVATARS_AND_ITEMS template and only to ITEM-type rewards.
     * Every other case uses the item image helper.
     */
    private boolean isAvatar(TargetedOfferBundleItem rewardItem) {
        if (templateType != TargetedOfferDisplayProperties.TemplateType.AVATARS_AND_ITEMS
                || rewardItem.itemType != TargetedOfferBundleItem.ItemType.ITEM.value) {
            return false;
        }
        // The tech tree lookup runs only after both field checks have passed.
        Item item = SquidApplication.sharedApplication.techTree.getItem(rewardItem.itemId);
        return item.getType() == Item.Type.AVATAR;
    }
}
