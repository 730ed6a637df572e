/*
 * Shows a two-part offer made of a main entry and a "free" entry, each with an image and a count,
 * plus a ribbon tag. The IAP path fetches the product, requires at least two items or one item
 * plus points, and then uses the "free" tag on the points or on the first item to decide which
 * entry fills which slot. The non-IAP path puts the first two bundle items in order into the main
 * and free slots.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.core.ATAApplication;
import ata.core.models.Product;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.pimd.R;
import ata.squid.pimd.targeted_offers.TargetedOfferUtils;

/**
 * ViewHolder for displaying an item and free offer
 * For example, 1 Egg + 10 Extra Credits
 */
public class ItemAndFreeBannerViewHolder extends OfferBannerViewHolder {
    /**
     * Compared with the product's points tag and the first item's tag to decide which entry goes
     * to the free slot.
     */
    private static final String FREE_TAG = "free";

    public ImageView oneItemAndFreeItemImage;
    public TextView oneItemAndFreeItemCount;

    public TextView freeItemCount;
    public ImageView freeItemImage;
    public TextView itemTag;

    public ItemAndFreeBannerViewHolder(View itemView) {
        super(itemView);
        oneItemAndFreeItemImage = itemView.findViewById(R.id.one_item_and_free_item);
        oneItemAndFreeItemCount = itemView.findViewById(R.id.one_item_and_free_item_count);
        freeItemCount = itemView.findViewById(R.id.free_item_count);
        freeItemImage = itemView.findViewById(R.id.free_item);
        itemTag = itemView.findViewById(R.id.targeted_offer_banner_item_bonus_tag);
    }

    private boolean isValidProduct(Product product) {
        if (product == null) {
            return false;
        }
        // A valid product has at least two items, or one item plus points
        int productPoints = product.productPoints > 0 ? 1 : 0;
        return product.productItemList.size() >= 2 || (!product.productItemList.isEmpty() && productPoints == 1);
    }

    private void setFreeOfferItem(TargetedOfferBundleItem item) {
        setOfferItem(item, freeItemImage, freeItemCount);
    }

    private void setMainOfferItem(TargetedOfferBundleItem item) {
        setOfferItem(item, oneItemAndFreeItemImage, oneItemAndFreeItemCount);
    }

    /**
     * Shared by both slots: it draws the image through the helper and shows item.count as text.
     */
    private void setOfferItem(TargetedOfferBundleItem item, ImageView itemImage, TextView itemCount) {
        TargetedOfferUtils.itemImageHelper(item, true, itemImage);
        itemCount.setText(String.valueOf(item.count));
    }


    @Override
    public void setupIAPInstance(TargetedOfferInstance offerInstance) {
        TargetedOfferBundleIAP bundleIAP = offerInstance.offerBundlesIap.get(0);
        Product product = ATAApplication.sharedApplication.androidStoreManager.getTargetedOfferProduct(bundleIAP.productId);
        if (!isValidProduct(product)) {
            return;
        }
        // The first product item is always shown, either as the main entry or as the free one.
        Product.ProductItem pItem = product.productItemList.get(0);
        TargetedOfferBundleItem mainBundleItem = new TargetedOfferBundleItem(pItem.itemId, pItem.itemCount, pItem.priority, TargetedOfferBundleItem.ItemType.ITEM.value);

        TargetedOfferUtils.setRibbonTag(bundleIAP.tag, itemTag);

        // When the points are tagged free, the points fill the free slot and the first item is the
        // main entry. Example: 10 points tagged "free" show as 10 in the free slot.
        if (product.productPoints > 0 && product.pointsTag != null && product.pointsTag.equals(FREE_TAG)) {
            TargetedOfferUtils.pointsImageHelper(freeItemImage, true);
            freeItemCount.setText(String.valueOf(product.productPoints));
            setMainOfferItem(mainBundleItem);
        } else if (product.productPoints > 0) {
            TargetedOfferUtils.pointsImageHelper(oneItemAndFreeItemImage, true);
            oneItemAndFreeItemCount.setText(String.valueOf(product.productPoints));
            setFreeOfferItem(mainBundleItem);
        } else {
            // With no points, isValidProduct has required at least two items, so index 1 exists.
            // Items after the second are not shown.
            Product.ProductItem secondPItem = product.productItemList.get(1);
            TargetedOfferBundleItem secondBundleItem = new TargetedOfferBundleItem(secondPItem.itemId, secondPItem.itemCount, secondPItem.priority, TargetedOfferBundleItem.ItemType.ITEM.value);

            // Only the first item's tag is checked. If it is tagged free, the two items swap, so
            // the tagged one lands in the free slot.
            if (pItem.tag != null && pItem.tag.equals(FREE_TAG)) {
                TargetedOfferBundleItem temp = mainBundleItem;
                mainBundleItem = secondBundleItem;
                secondBundleItem = temp;
            }
            setMainOfferItem(mainBundleItem);
            setFreeOfferItem(secondBundleItem);
        }
    }

    @Override
    public void setupNonIAPInstance(TargetedOfferInstance offerInstance) {
        // Needs at least two bundle items, since it reads indexes 0 and 1. Tags do not reorder
        // them here, and the ribbon comes from the bundle's own tag.
        TargetedOfferBundle offerBundle = offerInstance.offerBundles.get(0);
        TargetedOfferBundleItem mainOfferItem = offerBundle.offerBundleItems.get(0);
        TargetedOfferBundleItem mainOfferFreeItem = offerBundle.offerBundleItems.get(1);

        TargetedOfferUtils.setRibbonTag(offerBundle.tag, itemTag);
        setMainOfferItem(mainOfferItem);
        setFreeOfferItem(mainOfferFreeItem);
    }
}
