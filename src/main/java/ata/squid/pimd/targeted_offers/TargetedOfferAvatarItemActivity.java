/*
 * Shows a targeted offer built around avatar previews. It sets the avatar layout and hides the
 * description when it is empty. It then narrows the offer's bundle items to avatar items and fills
 * three avatar image slots with them.
 */
package ata.squid.pimd.targeted_offers;

import android.view.View;
import android.widget.ImageView;

import ata.core.activity.Injector;
import ata.squid.core.models.targeted_offers.TargetedOfferBundleItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import java.util.ArrayList;
import java.util.List;

public class TargetedOfferAvatarItemActivity extends TargetedOfferItemShowcaseActivity {

    @Injector.InjectView(R.id.targeted_offer_avatar_center)
    private ImageView centerAvatar;
    @Injector.InjectView(R.id.targeted_offer_avatar_left)
    private ImageView leftAvatar;
    @Injector.InjectView(R.id.targeted_offer_avatar_right)
    private ImageView rightAvatar;

    @Override
    public void setOfferContentView() {
        // The layout is set before the description is read, because the description view comes
        // from this layout.
        setContentViewWithBareActionBarShell(R.layout.targeted_offer_avatars_and_items);
        String description = offerInstance.displayProperties.description;
        if (description == null || description.isEmpty()) {
            this.description.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupHighlightedItems(List<TargetedOfferViewItem> viewItems) {
        List<Integer> allitemIds = new ArrayList<Integer>();
        for (int i = 0; i < viewItems.size(); i++) {
            TargetedOfferBundleItem item = viewItems.get(i).bundleItem;
            if(item != null && item.itemType == TargetedOfferBundleItem.ItemType.ITEM.value)
                allitemIds.add(item.itemId);
        }
        // Only bundle entries of the ITEM type reach the tech-tree lookup, since pets, skins and
        // points have no tech-tree item. Example: ITEM ids 5 and 7 plus a PET entry give the
        // lookup [5, 7].
        List<Item> allItems = core.techTree.getItems(allitemIds);
        List<Integer> itemIds = new ArrayList<Integer>();

        // Keeps only avatar items. If only item 7 from the example is an avatar, setupAvatars
        // receives [7] and decides how the three slots are used.
        for (Item allItem : allItems) {
            if (allItem.getType() == Item.Type.AVATAR) {
                itemIds.add(allItem.id);
            }
        }
        TargetedOfferUtils.setupAvatars(itemIds, leftAvatar, centerAvatar, rightAvatar);
    }
}
