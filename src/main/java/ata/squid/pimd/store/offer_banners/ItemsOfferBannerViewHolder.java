/*
 * Renders a targeted-offer banner that shows a row of items. The first view item, whether points
 * or an item, fills one large image, the next three fill small slots from right to left, and a
 * "more" label appears when entries remain. Both entry points call setupItems. The IAP path builds
 * bundle items from the store product and passes its points. The non-IAP path passes the first
 * bundle's items with zero points. Each call hides every slot first, so unused slots are blank
 * after a rebind.
 */
package ata.squid.pimd.store.offer_banners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import ata.core.ATAApplication;
import ata.core.models.Product;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleIAP;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferInstance;
import ata.squid.pimd.R;
import ata.squid.pimd.targeted_offers.TargetedOfferUtils;
import ata.squid.pimd.targeted_offers.TargetedOfferViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewHolder for a targeted_offer banner featuring a row of items
 */
public class ItemsOfferBannerViewHolder extends OfferBannerViewHolder {
    public ImageView oneItemImage;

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

    public ItemsOfferBannerViewHolder(View itemView) {
        super(itemView);
        oneItemImage = itemView.findViewById(R.id.one_item_image);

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
     * Fills one non-points slot and makes its count visible. The points branch below sets only the
     * count text.
     */
    private void setupItem(TargetedOfferBundleItem bundleItem, ImageView image, TextView countText) {
        TargetedOfferUtils.itemImageHelper(bundleItem, true, image);
        countText.setVisibility(View.VISIBLE);
        countText.setText(String.valueOf(bundleItem.count));
    }

    /**
     * Set up the view for items and points to display in the offer
     */
    private void setupItems(List<TargetedOfferBundleItem> bundleItems, long pointsQuantity, int pointsPriority) {
        // Hiding everything first means any slot not filled below stays hidden rather than keeping
        // earlier content.
        leftItemLayout.setVisibility(View.GONE);
        centerItemLayout.setVisibility(View.GONE);
        rightItemLayout.setVisibility(View.GONE);
        oneItemImage.setVisibility(View.GONE);
        // This list sets the slot order. An entry with a positive pointsQuantity is treated as the
        // points entry wherever it falls.
        List<TargetedOfferViewItem> viewItems = TargetedOfferUtils.convertItemsAndPointsToViewItems(bundleItems, pointsQuantity, pointsPriority);
        int listIndexOffset = 0;
        // Unlike the avatar banner, the first entry always takes the large image whenever the list
        // is non-empty. Example: with 2 entries, the first is large, the second fills the right
        // slot, and center and left stay hidden.
        if (viewItems.size() > 0) {
            TargetedOfferViewItem firstViewItem = viewItems.get(0);
            if (firstViewItem.pointsQuantity > 0) {
                TargetedOfferUtils.pointsImageHelper(oneItemImage, true);
            } else {
                TargetedOfferUtils.itemImageHelper(firstViewItem.bundleItem, true, oneItemImage);
            }
            oneItemImage.setVisibility(View.VISIBLE);
            listIndexOffset = 1;
        }

        // Inserts items starting from the right
        ArrayList<ConstraintLayout> viewItemLayouts = new ArrayList<>();
        // Index 0 of these three parallel lists is the right slot, so filling starts from the
        // right. The three lists must keep the same order.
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
            int listIndex = i + listIndexOffset;
            // Slots beyond the end of the list stay hidden from the reset above.
            if (listIndex < viewItems.size()) {
                TargetedOfferViewItem viewItem = viewItems.get(listIndex);
                if (viewItem.pointsQuantity > 0) {
                    TargetedOfferUtils.pointsImageHelper(viewItemImages.get(i), true);
                    viewItemCounts.get(i).setText(String.valueOf(viewItem.pointsQuantity));
                } else {
                    setupItem(viewItem.bundleItem, viewItemImages.get(i), viewItemCounts.get(i));
                }
                viewItemLayouts.get(i).setVisibility(View.VISIBLE);
            }
        }

        // Example: 6 entries leave 1 large image plus 3 slots showing 4, and 6 > 4 shows "more";
        // with 4 entries the label is hidden.
        if (viewItems.size() > viewItemLayouts.size() + listIndexOffset) {
            smallItemMore.setVisibility(View.VISIBLE);
        } else {
            smallItemMore.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupIAPInstance(TargetedOfferInstance offerInstance) {
        TargetedOfferBundleIAP bundleIAP = offerInstance.offerBundlesIap.get(0);
        Product product = ATAApplication.sharedApplication.androidStoreManager.getTargetedOfferProduct(bundleIAP.productId);
        // Returns with the views untouched when there is no product or nothing to show, that is,
        // no items and no positive points.
        if (product == null || (product.productItemList.isEmpty() && product.productPoints <= 0)) {
            return;
        }

        ArrayList<TargetedOfferBundleItem> bundleItems = new ArrayList<>();
        // Each product item becomes an ITEM-type bundle item, keeping its count and priority for
        // ordering.
        for (Product.ProductItem productItem : product.productItemList) {
            bundleItems.add(new TargetedOfferBundleItem(productItem.itemId, productItem.itemCount, productItem.priority, TargetedOfferBundleItem.ItemType.ITEM.value));
        }
        setupItems(bundleItems, product.productPoints, product.pointsPriority);
    }

    @Override
    public void setupNonIAPInstance(TargetedOfferInstance offerInstance) {
        // Uses the first offer bundle's items as they are, with zero points and zero points
        // priority.
        setupItems(offerInstance.offerBundles.get(0).offerBundleItems, 0L, 0);
    }
}
