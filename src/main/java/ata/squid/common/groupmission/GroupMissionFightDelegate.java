/*
 * Runs the group mission fight flow on behalf of a status activity. fightInstance launches the
 * action picker. onActionActivityResult decides whether an item picker is needed, and
 * onItemsActivityResult takes its result; both paths end in performAction, which sends the request
 * to the group mission manager. The parent must route its two result launchers back to these two
 * handlers. instanceId, lastAction and lastItemIdList are kept between calls so repeatAction can
 * resend the last action. FightResultCallback shows a progress dialog while the request runs and
 * hands the outcome to parentActivity.updateWithFightResult.
 */
package ata.squid.common.groupmission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.groupmission.GroupMissionFightResult;
import ata.squid.core.models.groupmission.GroupMissionTarget;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;

public class GroupMissionFightDelegate {
    protected GroupMissionStatusCommonActivity parentActivity;
    protected SquidApplication core;

    /**
     * Its progress dialog appears as soon as it is constructed, which performAction does just
     * before sending the request; onComplete dismisses it on both success and failure.
     */
    public class FightResultCallback implements RemoteClient.Callback<GroupMissionFightResult> {

        protected SkinnedProgressDialog dialog;

        public FightResultCallback(CharSequence message) {
            dialog = ActivityUtils.showProgressDialogTransparent(parentActivity, message);
        }

        public void onComplete() {
            ActivityUtils.dismissDialog(dialog);
        }

        public void onSuccess(GroupMissionFightResult result) {
            // The parent is updated before the dialog is dismissed.
            parentActivity.updateWithFightResult(result);
            onComplete();
            Bundle b = new Bundle();
            b.putBoolean("won", result.won);
        }

        public void onFailure(RemoteClient.Failure failure) {
            CharSequence message = failure.friendlyMessage;

            // A failure with no friendly message falls back to the generic unknown-error string.
            if(message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }

            ActivityUtils.showPointsStoreFailure(parentActivity, message.toString());
            // Null is passed so the parent is told about the end of the attempt even when no
            // result exists.
            parentActivity.updateWithFightResult(null);
            onComplete();

        }
    }

    /**
     * Null when the last action used no items; otherwise a list view over the int array sent with
     * it, reused by repeatAction.
     */
    private List<Integer> lastItemIdList = null;
    private GroupMissionTarget.CustomAction lastAction;
    /**
     * Set by fightInstance and read by onActionActivityResult; onItemsActivityResult uses the id
     * carried back in the item intent instead.
     */
    private int instanceId;

    public GroupMissionFightDelegate(GroupMissionStatusCommonActivity parentActivity) {
        this.parentActivity = parentActivity;
        core = SquidApplication.sharedApplication;
    }

    /**
     * Stores instanceId before launching, because the action picker's result handler reads the
     * field rather than the returned extra.
     */
    public void fightInstance(int instanceId, ImmutableList<GroupMissionTarget.CustomAction> actions, boolean gracefuleNoEffect) {
        Intent intent = ActivityUtils.appIntent(GroupMissionActionSelectCommonActivity.class);
        this.instanceId = instanceId;
        intent.putExtra("instance_id", instanceId);
        intent.putExtra("actions", actions);
        intent.putExtra("graceful_no_effect", gracefuleNoEffect);
        parentActivity.actionResultLauncher.launch(intent);
    }

    private void performAction(int instanceId, GroupMissionTarget.CustomAction action, boolean gracefulNoEffect, int[] items) {

        lastAction = action;
        // Ints.asList wraps the array without copying, so this list follows the same array that is
        // sent now.
        lastItemIdList = items != null ? Ints.asList(items) : null;

        String token = action.urlElement;

        List<Integer> equippedItemIds = new ArrayList<>();
        // Equipped item ids are collected fresh from the inventory on every call.
        for (PlayerItem playerItem : core.accountStore.getInventory().getEquippedEquipmentItems()) {
            equippedItemIds.add(playerItem.id);
        };

        List<Integer> availableBuffs = new ArrayList<>();

        // Chosen by token: attack gives 4; scout, steal and assassinate give 8; item_action gives
        // 12; any other token keeps 0. For example, "steal" passes 8 to getItems.
        int passiveIncrements = 0;

        if (token.equals(GroupMissionActionSelectCommonActivity.ATTACK_URL)) {
            passiveIncrements = 4;

        } else if (token.equals(GroupMissionActionSelectCommonActivity.SCOUT_URL) || token.equals(GroupMissionActionSelectCommonActivity.STEAL_URL) || token.equals(GroupMissionActionSelectCommonActivity.ASSASSINATE_URL)) {
            passiveIncrements = 8;

        } else if (token.equals(GroupMissionActionSelectCommonActivity.ITEM_ACTION_URL)) {
            passiveIncrements = 12;
        }

        // Ids of the ACTIVE_TRANSIENT items that getItems returns for that value are sent as the
        // available buffs.
        for (PlayerItem item : core.accountStore.getInventory().getItems(Item.Type.ACTIVE_TRANSIENT, passiveIncrements).values()) {
            availableBuffs.add(item.id);
        }

        core.groupMissionManager.instanceAction(token, instanceId, gracefulNoEffect, lastItemIdList, availableBuffs, equippedItemIds, new FightResultCallback(ActivityUtils.tr(R.string.attack_attacking)));
    }

    public void onActionActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            // Assumes the picker's result intent has extras with a serializable "action".
            GroupMissionTarget.CustomAction action = (GroupMissionTarget.CustomAction) intent.getExtras().getSerializable("action");
            boolean gracefulNoEffect = intent.getExtras().getBoolean("graceful_no_effect");

            // These defaults are overwritten in every branch below.
            boolean requires_item = false;
            boolean useAttackItem = true;
            boolean useDefenseItem = false;
            boolean useScoutItem = false;

            if (action.urlElement.equals(GroupMissionActionSelectCommonActivity.ATTACK_URL)) {
                // For attack, the item screen opens only if at least one ATTACK item type is
                // owned, and it offers attack items only.
                requires_item = core.accountStore.getInventory().getUniqueItemCount(Item.Type.ATTACK) > 0;
                useAttackItem = true;
                useDefenseItem = false;
                useScoutItem = false;

            } else if (action.urlElement.equals(GroupMissionActionSelectCommonActivity.ITEM_ACTION_URL)) {
                // For item_action, owning any ATTACK, DEFENSE, SPY_ATTACK or SPY_DEFENSE item
                // opens the screen with all three item kinds enabled.
                requires_item = core.accountStore.getInventory().getUniqueItemCount(Item.Type.ATTACK) > 0
                        || core.accountStore.getInventory().getUniqueItemCount(Item.Type.DEFENSE) > 0
                        || core.accountStore.getInventory().getUniqueItemCount(Item.Type.SPY_ATTACK) > 0
                        || core.accountStore.getInventory().getUniqueItemCount(Item.Type.SPY_DEFENSE) > 0;

                useAttackItem = true;
                useDefenseItem = true;
                useScoutItem = true;

            } else {
                // Every other token, including scout, steal and assassinate, depends on SPY_ATTACK
                // items and offers only those.
                requires_item = core.accountStore.getInventory().getUniqueItemCount(Item.Type.SPY_ATTACK) > 0;
                useAttackItem = false;
                useDefenseItem = false;
                useScoutItem = true;
            }


            // When no matching item is owned, the item screen is skipped and the action is sent at
            // once with no items.
            if (requires_item) {
                // The graceful flag is put on this intent so the item screen's result can carry it
                // back.
                Intent itemIntent = ActivityUtils.appIntent(GroupMissionItemSelectCommonActivity.class);
                itemIntent.putExtra("instance_id", this.instanceId);
                itemIntent.putExtra("graceful_no_effect", gracefulNoEffect);
                itemIntent.putExtra("action", action);
                itemIntent.putExtra("use_attack_item", useAttackItem);
                itemIntent.putExtra("use_spy_attack_item", useScoutItem);
                itemIntent.putExtra("use_any_defense_item", useDefenseItem);
                // The result returns through onItemsActivityResult, which reads instance id,
                // action and flag back from this intent's extras.
                parentActivity.itemResultLauncher.launch(itemIntent);

            } else {
                performAction(this.instanceId, action, gracefulNoEffect, null);
            }
        }
    }

    public void onItemsActivityResult(ActivityResult result) {

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent itemIntent = result.getData();

            // Falls back to instance id 0 if the returned intent lacks the extra.
            int instanceId = itemIntent.getIntExtra("instance_id", 0);
            GroupMissionTarget.CustomAction action = (GroupMissionTarget.CustomAction) itemIntent.getSerializableExtra("action");
            boolean gracefulNoEffect = itemIntent.getExtras().getBoolean("graceful_no_effect");
            // May be null, which performAction treats as no items chosen.
            int[] items = itemIntent.getIntArrayExtra("item_ids");

            performAction(instanceId, action, gracefulNoEffect, items);
        }
    }

    /**
     * Needs performAction to have run before, since lastAction is the action it resends. Only last
     * items still owned are kept: last ids [5, 9] with only 9 left sends [9]; if none are left,
     * items stays null.
     */
    public void repeatAction(int instanceId, boolean gracefulNoEffect) {
        int[] items = null;

        if (lastItemIdList != null) {
            List<Integer> itemIds = new ArrayList<>();

            for (Integer itemId : lastItemIdList) {
                if (core.accountStore.getInventory().hasItem(itemId)) {
                    itemIds.add(itemId);
                }
            }

            if (itemIds.size() != 0) {
                items = Ints.toArray(itemIds);
            }
        }

        performAction(instanceId, lastAction, gracefulNoEffect, items);
    }



    public GroupMissionTarget.CustomAction getLastAction () {
        return lastAction;
    }

}
