package ata.squid.pimd.room;

import android.content.Intent;
import android.view.View;

import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.widget.ItemDetailsDialogWithBuyButton;

import java.util.ArrayList;

/**
 * Long-press on an equipment item. Owned rooms open the item list for variants of the item, and
 * other rooms show a details dialog with buy and pick actions.
 */
class ViewRoomDetailActivity$EquipmentItemsAdapter$3 implements View.OnLongClickListener {

    final ViewRoomDetailActivity.EquipmentItemsAdapter adapter;
    final Item item;
    final ViewRoomDetailActivity.ViewHolder holder;

    public ViewRoomDetailActivity$EquipmentItemsAdapter$3(ViewRoomDetailActivity.EquipmentItemsAdapter adapter, Item item, ViewRoomDetailActivity.ViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        if (this.adapter.isOwned) {
            // Items without a base id do nothing when long-pressed in an owned room, apart from
            // resetting the spring.
            if (this.item.baseId != null) {
                // Moves mini tutorial 3 from step 1 on to step 2; any other step is left alone.
                if (MiniTutorialStateManager.getInstance().getState(3) == 1) {
                    MiniTutorialStateManager.getInstance().incStateUpTo(3, 2);
                }

                Intent launchIntent = new Intent(this.adapter.activity, EquipmentItemsListActivity.class);
                launchIntent.putExtra("item_id", this.item.id);
                launchIntent.putExtra("location", this.adapter.activity.getLocationFromEquipmentConfigId(this.adapter.activity.equipmentConfigIdToEdit));


                // Lookup is by base id, so all variants share one list of items equipped in other
                // rooms.
                int baseId = (this.item.baseId == null) ? this.item.id : this.item.baseId;
                ArrayList<Integer> equippedIds = this.adapter.activity.itemsEquippedInOtherRooms.get(baseId);
                if (equippedIds == null) {
                    // An empty list is sent instead of null, so the extra is always present.
                    equippedIds = new ArrayList<Integer>();
                }
                launchIntent.putExtra("items_in_other_rooms", equippedIds);
                this.adapter.activity.startActivity(launchIntent);
            }
        } else {
            ItemDetailsDialogWithBuyButton.instance(
                    this.item.id,
                    v -> adapter.activity.purchaseItem(item.id, 1),
                    v -> adapter.activity.showItemPicker(item)
            ).show(adapter.activity.getSupportFragmentManager(), String.valueOf(this.item.id));
        }
        // Runs on both paths, resetting the press animation, and returning true consumes the
        // long-press.
        this.holder.spring.setEndValue(0.0D);
        return true;
    }
}
