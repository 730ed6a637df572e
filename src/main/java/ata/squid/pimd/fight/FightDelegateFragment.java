/*
 * Decides what happens when the player picks a fight action against a user. If the inventory holds
 * items of the type the action uses, an item selection screen opens. It is started from a fragment
 * looked up by a fixed tag, so that its result comes back with request code ITEM_SELECT. Otherwise
 * the action is performed at once with no items.
 */
package ata.squid.pimd.fight;

import android.content.Intent;

import ata.common.ActivityUtils;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.fight.FightDelegate;
import ata.squid.common.fight.ItemSelectCommonActivity;
import ata.squid.core.models.tech_tree.Item;

public class FightDelegateFragment extends FightDelegate {
    private static final String EXTERNAL_INFO_FRAGMENT_TAG = "EXTERNAL_INFO_FRAGMENT_TAG";

    public FightDelegateFragment(BaseIABActivity parentActivity) {
        super(parentActivity);
    }

    @Override
    public void onActionSelected(int id, int action) {
        // ATTACK uses attack items, every other action uses spy attack items
        if (action == ATTACK && core.accountStore.getInventory().getUniqueItemCount(Item.Type.ATTACK) > 0) {
            // The user id and action travel as "user_id" and "action_id" extras for the item
            // screen to read.
            Intent intent = ActivityUtils.appIntent(ItemSelectCommonActivity.class);
            intent.putExtra("user_id", id);
            intent.putExtra("action_id", action);
            // The fragment tagged EXTERNAL_INFO_FRAGMENT_TAG must be attached, because the item
            // screen result is delivered to it with request code ITEM_SELECT.
            parentActivity.getSupportFragmentManager().findFragmentByTag(EXTERNAL_INFO_FRAGMENT_TAG).startActivityForResult(intent, ITEM_SELECT);
        } else if (action != ATTACK && core.accountStore.getInventory().getUniqueItemCount(Item.Type.SPY_ATTACK) > 0) {
            Intent intent = ActivityUtils.appIntent(ItemSelectCommonActivity.class);
            intent.putExtra("user_id", id);
            intent.putExtra("action_id", action);
            parentActivity.getSupportFragmentManager().findFragmentByTag(EXTERNAL_INFO_FRAGMENT_TAG).startActivityForResult(intent, ITEM_SELECT);
        } else {
            // No matching items means a direct action with null items. For example, SCOUT with
            // zero SPY_ATTACK items calls performAction(id, SCOUT, null).
            performAction(id, action,  null);
        }
    }
}
