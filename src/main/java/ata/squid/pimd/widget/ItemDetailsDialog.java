/*
 * Dialog built on the shared item-details dialog that adds an optional activate button and a pin
 * toggle. showItemDetails packs the item id, count and flags into a Bundle, builds the dialog with
 * instance and shows it tagged with the item id. onViewCreated then reads those arguments to
 * decide which controls appear. The activate button calls the handler set through
 * setActivateButtonHandler and then dismisses. The pin icon reflects whether the item is in the
 * player's pinned items and is redrawn after each pinItem.
 */
package ata.squid.pimd.widget;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.viewmodel.CreationExtras;

import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

public class ItemDetailsDialog extends ItemDetailsCommonDialog {

    ActivateButtonHandler acHandler;

    public static ItemDetailsDialog instance(Bundle args) {
        ItemDetailsDialog frag = new ItemDetailsDialog();
        frag.setArguments(args);
        return frag;
    }

    /**
     * isPet is stored under "hide_inventory", and isRewardItem under "reward_item", which
     * onViewCreated also reads as the companion flag.
     */
    public static ItemDetailsDialog showItemDetails(int itemId, long itemCount, boolean isRewardItem,
                                                    boolean isPet, boolean showActivateButton,
                                                    FragmentManager fm) {
        Bundle args = new Bundle();
        args.putInt("item_id", itemId);
        args.putBoolean("reward_item", isRewardItem);
        args.putBoolean("hide_inventory", isPet);
        args.putBoolean("show_activate_button_group", showActivateButton);
        args.putLong("item_count", itemCount);

        ItemDetailsDialog ret = instance(args);
        ret.show(fm, String.valueOf(itemId));

        return ret;
    }

    @NonNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing key counts as false, so dialogs built only through instance get no activate
        // click handling.
        if (getArguments().containsKey("show_activate_button_group") && getArguments().getBoolean("show_activate_button_group")) {
            // Items with any combination entries show the group with its layout label; otherwise
            // active items show it relabelled "Get One"; other items leave it as the layout sets
            // it, though the click listener is still attached.
            if (core.techTree.getItem(getArguments().getInt("item_id")).combinationMap.size() > 0) {
                getView().findViewById(R.id.activate_button_group).setVisibility(View.VISIBLE);
            } else if (core.techTree.getItem(getArguments().getInt("item_id")).isActive()) {
                ((MagicTextView)getView().findViewById(R.id.item_details_activate_button)).setText("Get One");
                getView().findViewById(R.id.activate_button_group).setVisibility(View.VISIBLE);
            }

            view.findViewById(R.id.item_details_activate_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (acHandler != null)
                        acHandler.activate(itemId);
                    dismiss();
                }
            });
        }

        // The first key present wins: is_companion, then is_companion_skin, then reward_item.
        // Example: showItemDetails(id, 1, true, ...) sets only reward_item=true, so isCompanion is
        // true and the pin is hidden.
        boolean isCompanion = false;
        if (getArguments().containsKey("is_companion")) {
            isCompanion = getArguments().getBoolean("is_companion");
        } else if (getArguments().containsKey("is_companion_skin")) {
            isCompanion = getArguments().getBoolean("is_companion_skin");
        } else if (getArguments().containsKey("reward_item")) {
            isCompanion = getArguments().getBoolean("reward_item");
        }

        boolean isCompanionOrPet = isCompanion;

        // The pin shows only when the dialog is for the current player's own user, the item is in
        // their inventory and it is not a companion.
        if (getUserId() == core.accountStore.getPlayer().userId &&
            core.accountStore.getInventory().hasItem(getItemId()) &&
            ! isCompanionOrPet) {
            pinItemImage.setVisibility(View.VISIBLE);
            // isPinned is the inherited state that pinItem reads, so it is seeded here from the
            // inventory's pinned items.
            isPinned = core.accountStore.getInventory().getPinnedItems().contains(getItemId());
            if (isPinned)
                pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_active);
            else
                pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_default);
            pinItemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pinItem();
                }
            });
        } else {
            pinItemImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void pinItem() {
        // The icon is redrawn from isPinned as it stands after the base pinItem returns.
        super.pinItem();
        if (!isPinned)
            pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_default);
        else
            pinItemImage.setImageResource(ata.squid.common.R.drawable.ico_bookmark_active);
    }

    public void setActivateButtonHandler(ActivateButtonHandler caller) {
        // The handler is held in a field, not in the arguments, so a recreated dialog has none and
        // the button only dismisses.
        acHandler = caller;
    }

    public interface ActivateButtonHandler {
        void activate(int itemId);
    }
}
