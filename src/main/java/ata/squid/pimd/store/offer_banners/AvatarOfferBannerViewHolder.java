/*
 * Renders a targeted-offer banner that shows avatar items in three avatar views and all other
 * items, plus any points, in one large image and three small slots. Both the IAP and non-IAP entry
 * points feed a bundle-item list into setupAvatarsAndItems. That method orders the list by
 * priority, looks each entry up in the tech tree to separate avatars from other items, and turns
 * the rest into view items together with the points. setupItems then fills the slots. Every call
 * to setupItems hides all item slots before filling them, so slots it does not reach show nothing
 * from an earlier bind.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ata.core.ATAApplication;
import ata.core.models.Product;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.targeted_offers.TargetedOfferUtils;
import ata.squid.pimd.targeted_offers.TargetedOfferViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewHolder for a Targeted Offer Banner with an Avatar.
 */
public class AvatarOfferBannerViewHolder extends OfferBannerViewHolder {
    public ImageView avatarLeft;
    public ImageView avatarCenter;
    public ImageView avatarRight;

    public ImageView largeItemImage;

    public ConstraintLayout leftItemLayout;
    public ImageView leftItemImage;
    public TextView leftItemCount;

    public ConstraintLayout centerItemLayout;
    public ImageView centerItemImage;
    public TextView centerItemCount;

    public ConstraintLayout rightItemLayout;
    public ImageView rightItemImage;
    public TextView rightItemCount;

    public TextView smallItemMore;

    public AvatarOfferBannerViewHolder(View itemView) {
        super(itemView);
        avatarLeft = itemView.findViewById(R.id.targeted_offer_banner_avatar_left);
        avatarCenter = itemView.findViewById(R.id.targeted_offer_banner_avatar_center);
        avatarRight = itemView.findViewById(R.id.targeted_offer_banner_avatar_right);

        largeItemImage = itemView.findViewById(R.id.large_item_image);

        leftItemLayout = itemView.findViewById(R.id.left_small_item);
        leftItemImage = itemView.findViewById(R.id.left_small_item_image);
        leftItemCount = itemView.findViewById(R.id.left_small_item_count);

        centerItemLayout = itemView.findViewById(R.id.middle_small_item);
        centerItemImage = itemView.findViewById(R.id.middle_small_item_image);
        centerItemCount = itemView.findViewById(R.id.middle_small_item_count);

        rightItemLayout = itemView.findViewById(R.id.right_small_item);
        rightItemImage = itemView.findViewById(R.id.right_small_item_image);
        rightItemCount = itemView.findViewById(R.id.right_small_item_count);

        smallItemMore = itemView.findViewById(R.id.small_item_more_text);
    }

    /**
     * Set up the views from a list of TargetedOfferBundleItem
     * Substitutes any item of AVATAR type into an avatar display view.
     */
    private void setupAvatarsAndItems(List<TargetedOfferBundleItem> bundleItems,
                                      long pointsQuantity, int pointsPriority) {
        // Ordering by priority comes first, so both the avatar split and the slot order below
        // follow item priority.
        TargetedOfferBundleItem.sortByItemPriority(bundleItems);
        ArrayList<Integer> allItemIds = new ArrayList<>();
        for (TargetedOfferBundleItem item : bundleItems) {
            allItemIds.add(item.itemId);
        }
        // The loop below reads allItems at the same index as bundleItems, so it relies on getItems
        // returning one entry per id, in the same order.
        List<Item> allItems = SquidApplication.sharedApplication.techTree.getItems(allItemIds);
        ArrayList<Integer> avatarIds = new ArrayList<>();
        ArrayList<TargetedOfferBundleItem> nonAvatarItems = new ArrayList<>();
        for (int i = 0; i < bundleItems.size(); i++) {
            TargetedOfferBundleItem bundleItem = bundleItems.get(i);
            // Only ITEM-type entries whose tech-tree type is AVATAR become avatars, and all other
            // entries stay regular items. Because of the short-circuit, allItems.get(i) is read
            // only for ITEM-type entries.
            if (bundleItem.itemType == TargetedOfferBundleItem.ItemType.ITEM.value &&
                    allItems.get(i).getType() == Item.Type.AVATAR) {
                avatarIds.add(bundleItem.itemId);
            } else {
                nonAvatarItems.add(bundleItem);
            }
        }
        // Points are merged in only here, with the non-avatar items, so the avatar views never
        // receive a points entry.
        List<TargetedOfferViewItem> viewItems = TargetedOfferUtils.convertItemsAndPointsToViewItems(nonAvatarItems, pointsQuantity, pointsPriority);

        // When at least one avatar exists, setupItems leaves the large image hidden and starts the
        // small slots at list index 0.
        TargetedOfferUtils.setupAvatars(avatarIds, avatarLeft, avatarCenter, avatarRight);
        setupItems(viewItems, !avatarIds.isEmpty());
    }

    /**
     * Fills one non-points slot and makes its count visible. The points branch in setupItems sets
     * only the count text.
     */
    private void setupItem(TargetedOfferBundleItem bundleItem, ImageView image, TextView countText) {
        TargetedOfferUtils.itemImageHelper(bundleItem, true, image);
        countText.setVisibility(View.VISIBLE);
        countText.setText(String.valueOf(bundleItem.count));
    }

    /**
     * Set up the view for items to display in the offer
     */
    private void setupItems(List<TargetedOfferViewItem> viewItems, boolean hasAvatars) {
        // Everything is hidden first; only the large image and slots that receive an entry are
        // shown again below.
        largeItemImage.setVisibility(View.GONE);
        leftItemLayout.setVisibility(View.GONE);
        centerItemLayout.setVisibility(View.GONE);
        rightItemLayout.setVisibility(View.GONE);
        // Index holder to handle when we are storing the "large item" at the 0th index of the list
        int listIndexOffset = 0;
        // Worked example: with no avatars and 5 view items, entry 0 goes to the large image,
        // entries 1 to 3 go to the right, center and left slots, and the "more" text shows because
        // 5 > 3 + 1. With avatars and 2 items the offset stays 0, so entries 0 and 1 fill the
        // right and center slots.
        if (!hasAvatars && viewItems.size() > 0) {
            TargetedOfferViewItem firstViewItem = viewItems.get(0);
            // An entry with a positive pointsQuantity is drawn as points; otherwise its bundleItem
            // is drawn.
            if (firstViewItem.pointsQuantity > 0) {
                largeItemImage.setVisibility(View.VISIBLE);
                TargetedOfferUtils.pointsImageHelper(largeItemImage, true);
            } else {
                largeItemImage.setVisibility(View.VISIBLE);
                TargetedOfferUtils.itemImageHelper(firstViewItem.bundleItem, true, largeItemImage);
            }
            listIndexOffset = 1;
        }
        // Inserts items starting from the right
        ArrayList<ConstraintLayout> viewItemLayouts = new ArrayList<>();
        // Index 0 of these three parallel lists is the right slot, so filling runs right to left.
        // The three lists must keep the same slot order.
        viewItemLayouts.add(rightItemLayout);
        viewItemLayouts.add(centerItemLayout);
        viewItemLayouts.add(leftItemLayout);

        ArrayList<ImageView> viewItemImages = new ArrayList<>();
        viewItemImages.add(rightItemImage);
        viewItemImages.add(centerItemImage);
        viewItemImages.add(leftItemImage);

        ArrayList<TextView> viewItemCounts = new ArrayList<>();
        viewItemCounts.add(rightItemCount);
        viewItemCounts.add(centerItemCount);
        viewItemCounts.add(leftItemCount);

        for (int i = 0; i < viewItemLayouts.size(); i++) {
            int itemListIndex = i + listIndexOffset;
            if (itemListIndex < viewItems.size()) {
                TargetedOfferViewItem viewItem = viewItems.get(itemListIndex);
                if (viewItem.pointsQuantity > 0) {
                    TargetedOfferUtils.pointsImageHelper(viewItemImages.get(i), true);
                    viewItemCounts.get(i).setText(String.valueOf(viewItem.pointsQuantity));
                } else {
                    setupItem(viewItems.get(itemListIndex).bundleItem, viewItemImages.get(i), viewItemCounts.get(i));
                }
                viewItemLayouts.get(i).setVisibility(View.VISIBLE);
            }
        }

        // The "more" label appears only when there are more entries than the large image (if used)
        // plus the three slots can hold.
        if (viewItems.size() > viewItemLayouts.size() + listIndexOffset) {
            smallItemMore.setVisibility(View.VISIBLE);
        } else {
            smallItemMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupIAPInstance(TargetedOfferInstance offerInstance) {
        // Only the first IAP bundle is used. If no product is found for its id, the method returns
        // and leaves the item views as they were.
        TargetedOfferBundleIAP bundleIAP = offerInstance.offerBundlesIap.get(0);
        Product product = ATAApplication.sharedApplication.androidStoreManager.getTargetedOfferProduct(bundleIAP.productId);
        if (product == null) {
            return;
        }

        // Every product item becomes an ITEM-type bundle item with its count and priority, so each
        // one goes through the avatar check.
        ArrayList<TargetedOfferBundleItem> bundleItems = new ArrayList<>();
        for (Product.ProductItem productItem : product.productItemList) {
            bundleItems.add(new TargetedOfferBundleItem(productItem.itemId, productItem.itemCount, productItem.priority, TargetedOfferBundleItem.ItemType.ITEM.value));
        }
        setupAvatarsAndItems(bundleItems, product.productPoints, product.pointsPriority);
    }

    @Override
    public void setupNonIAPInstance(TargetedOfferInstance offerInstance) {
        // The first offer bundle's items are used directly, with zero points and zero points
        // priority.
        setupAvatarsAndItems(offerInstance.offerBundles.get(0).offerBundleItems, 0L, 0);
    }
}
