/*
 * Static helpers for the targeted-offer screens. They pick the screen for an offer template, fill
 * image views for bundle entries, points and avatars, and order bundle entries around an optional
 * points entry. They also style ribbons and tags. The helpers keep no state of their own; every
 * image load goes through the application-wide media store of SquidApplication.sharedApplication.
 */
package ata.squid.pimd.targeted_offers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.targeted_offers.TargetedOfferDisplayProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared helpers of the targeted offer screens, banners and marketplace tiles.
 */
public class TargetedOfferUtils {

    /**
     * The screen of an offer's template, or null when the template is only shown as a dialog.
     */
    public static Intent getIntentForTemplateType(Context context, int templateType) {
        // Only the avatars-and-items template has a screen; every other value, unknown ones
        // included, gives null, so callers must check for null before starting an activity.
        if (templateType == TargetedOfferDisplayProperties.TemplateType.AVATARS_AND_ITEMS.value) {
            return ActivityUtils.appIntent(TargetedOfferAvatarItemActivity.class, context);
        }
        return null;
    }

    /**
     * Puts the image of a bundle entry (item, points, pet or pet skin) into the view; with
     * shouldShowBundle the small (thumbnail) image is used.
     */
    public static void itemImageHelper(TargetedOfferBundleItem item, boolean shouldShowBundle, ImageView image) {
        SquidApplication core = SquidApplication.sharedApplication;
        TargetedOfferBundleItem.ItemType itemType = TargetedOfferBundleItem.ItemType.fromInt(item.itemType);
        // When fromInt gives no type for the code, the view is left exactly as it was.
        if (itemType == null) {
            return;
        }
        switch (itemType) {
            case ITEM:
                core.mediaStore.fetchItemImage(item.itemId, shouldShowBundle, image);
                break;
            case POINTS:
                pointsImageHelper(image, shouldShowBundle);
                break;
            case PET:
                // A pet has no image of its own: its companion's default skin is loaded through
                // the skin path, so the tech tree must know a companion for this item id.
                core.mediaStore.fetchPetSkinImage(core.techTree.getCompanion(item.itemId).default_skin_id, shouldShowBundle, image);
                break;
            case PET_SKIN:
                core.mediaStore.fetchPetSkinImage(item.itemId, shouldShowBundle, image);
                break;
            default:
                break;
        }
    }

    /**
     * Points (Extra Credits) show as a stack with shouldShowBundle, else as a single icon.
     */
    public static void pointsImageHelper(ImageView image, boolean shouldShowBundle) {
        image.setImageResource(shouldShowBundle ? ata.squid.common.R.drawable.icon_ec_big
                : ata.squid.common.R.drawable.icon_ec_medium);
    }

    /**
     * The bundle entries and, when pointsQuantity is positive, one points entry, all in
     * descending priority; points go before the entries of lower priority than pointsPriority.
     * The given list is not changed.
     */
    public static List<TargetedOfferViewItem> convertItemsAndPointsToViewItems(List<TargetedOfferBundleItem> bundleItems,
                                                                               long pointsQuantity, int pointsPriority) {
        // Sorting a copy keeps the caller's list in its original order.
        List<TargetedOfferBundleItem> sortedItems = new ArrayList<>(bundleItems);
        TargetedOfferBundleItem.sortByItemPriority(sortedItems);

        List<TargetedOfferViewItem> viewItems = new ArrayList<>();
        // A zero or negative quantity counts as already added, so no points entry is ever produced
        // for it.
        boolean pointsAdded = pointsQuantity <= 0;
        for (TargetedOfferBundleItem bundleItem : sortedItems) {
            // The test is strict, so points go after items of equal priority. Example: item
            // priorities 5, 3, 1 with pointsPriority 4 give item 5, points, item 3, item 1; with
            // pointsPriority 3 they give item 5, item 3, points, item 1.
            if (!pointsAdded && pointsPriority > bundleItem.priority) {
                viewItems.add(new TargetedOfferViewItem(null, pointsQuantity));
                pointsAdded = true;
            }
            viewItems.add(new TargetedOfferViewItem(bundleItem, 0));
        }
        // Reached when no item had a lower priority, or the list was empty; the points entry then
        // goes last.
        if (!pointsAdded) {
            viewItems.add(new TargetedOfferViewItem(null, pointsQuantity));
        }
        return viewItems;
    }

    /**
     * Shows up to three avatar items: one in the center, two left and right, three with the first
     * in the center. Unused views are hidden.
     */
    public static void setupAvatars(List<Integer> avatarIds, ImageView left, ImageView center, ImageView right) {
        ImageView[] slots;
        // The slot order maps avatar index to view: for three ids, index 0 goes to the centre
        // view.
        if (avatarIds.size() == 1) {
            slots = new ImageView[] {center};
        } else if (avatarIds.size() == 2) {
            slots = new ImageView[] {left, right};
        } else {
            // Four or more ids still fill only three views. An empty list also lands here and
            // shows nothing, because the loop stops at the list's size.
            slots = new ImageView[] {center, left, right};
        }

        // Hiding all three first keeps views from a call with more avatars from staying visible.
        left.setVisibility(View.GONE);
        center.setVisibility(View.GONE);
        right.setVisibility(View.GONE);
        for (int i = 0; i < slots.length && i < avatarIds.size(); i++) {
            slots[i].setVisibility(View.VISIBLE);
            SquidApplication.sharedApplication.mediaStore.fetchAvatarImage(3, avatarIds.get(i), 0, false, slots[i]);
        }
    }

    /**
     * Only orange and purple change the background; any other colour leaves the current one. A
     * null ribbonColor throws NullPointerException from the enum switch.
     */
    public static void setBannerColor(TargetedOfferDisplayProperties.RibbonColor ribbonColor, TextView bannerText) {
        switch (ribbonColor) {
            case ORANGE:
                bannerText.setBackgroundResource(ata.squid.common.R.drawable.ribbon_orange_long);
                break;
            case PURPLE:
                bannerText.setBackgroundResource(ata.squid.common.R.drawable.ribbon_purple_long);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the bundle's tag (for example "free") on its ribbon, or hides the ribbon without one.
     */
    public static void setRibbonTag(String tag, TextView tagView) {
        // An empty string is treated like null, so no empty ribbon is ever shown.
        if (tag == null || tag.isEmpty()) {
            tagView.setVisibility(View.GONE);
        } else {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(tag);
        }
    }
}
