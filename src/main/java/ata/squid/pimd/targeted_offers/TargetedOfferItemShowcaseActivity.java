/*
 * Builds the item showcase of a targeted offer after login. onLogin turns the offer into view
 * items and lets the subclass highlight some through setupHighlightedItems. It then fills the grid
 * with NUM_COLUMNS columns and sets up the buy button. Regular offers take their items from the
 * first bundle in offerBundles. Store offers take them from the product the store manager returns
 * for the first entry of offerBundlesIap, and with no such product the button is hidden.
 */
package ata.squid.pimd.targeted_offers;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.core.models.Product;
import ata.squid.core.models.targeted_offers.TargetedOfferBundle;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.ButtonCurrencyView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full screen offer that showcases what the offer grants: subclasses highlight some of the entries
 * (setupHighlightedItems), all of them are listed in a grid, and the buy button buys the offer's
 * first bundle, with points, cash or an item for a regular offer, or through the store for an IAP
 * offer. The list and the button are optional in a template's layout.
 */
public abstract class TargetedOfferItemShowcaseActivity extends TargetedOfferBaseActivity {

    @Injector.InjectView(R.id.targeted_offer_item_list) protected RecyclerView itemList;
    @Injector.InjectView(R.id.targeted_offer_buy_button) protected ButtonCurrencyView buyButton;

    /**
     * Called before the grid and the button are set up, with every view item of the offer.
     */
    public abstract void setupHighlightedItems(List<TargetedOfferViewItem> viewItems);

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        super.onLogin();
        // Without the offer the base has already finished with an error.
        if (offerInstance == null) {
            return;
        }

        // The same list feeds both the subclass's highlights and the grid below.
        List<TargetedOfferViewItem> viewItems = getViewItems();
        setupHighlightedItems(viewItems);

        if (itemList != null) {
            itemList.setLayoutManager(new GridLayoutManager(this, NUM_COLUMNS));
            itemList.setAdapter(new OfferItemsAdapter(viewItems));
        }

        if (buyButton != null) {
            if (isNonIAPOffer()) {
                setupBuyButtonNonIAP(offerInstance.offerBundles.get(0), buyButton);
            } else {
                // Offers the store sells show no button until the store has listed the product.
                Product product = getIapProduct();
                if (product != null) {
                    setupBuyButtonIAP(product, buyButton);
                } else {
                    buyButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The entries of the first bundle; for an IAP offer, the items and points of its store
     * product.
     */
    private List<TargetedOfferViewItem> getViewItems() {
        if (isNonIAPOffer()) {
            TargetedOfferBundle bundle = offerInstance.offerBundles.get(0);
            // Points and their priority are passed as 0, so only the bundle's own items become
            // view items.
            return TargetedOfferUtils.convertItemsAndPointsToViewItems(bundle.offerBundleItems, 0, 0);
        }

        List<TargetedOfferBundleItem> bundleItems = new ArrayList<>();
        Product product = getIapProduct();
        if (product == null) {
            // The empty list and zero points go through the same converter a found product would.
            return TargetedOfferUtils.convertItemsAndPointsToViewItems(bundleItems, 0, 0);
        }
        // Each product item becomes an ITEM-type bundle item with its count and priority, so both
        // offer kinds reach the converter in one form. The product's points are added with their
        // own priority.
        for (Product.ProductItem productItem : product.productItemList) {
            bundleItems.add(new TargetedOfferBundleItem(productItem.itemId, productItem.itemCount, productItem.priority,
                    TargetedOfferBundleItem.ItemType.ITEM.value));
        }
        return TargetedOfferUtils.convertItemsAndPointsToViewItems(bundleItems, product.productPoints, product.pointsPriority);
    }

    /**
     * Returns null for a regular offer, and also when the store manager has no product for the
     * first IAP bundle's id.
     */
    private Product getIapProduct() {
        if (!offerInstance.isIapOffer()) {
            return null;
        }
        return core.androidStoreManager.getTargetedOfferProduct(offerInstance.offerBundlesIap.get(0).productId);
    }
}
