/*
 * Runs a fight action against a player for a host activity. fightUser shows an action picker,
 * whose choice comes back to onActionSelected. If the player owns items of the matching type, item
 * selection opens for a result on the host. The host passes that result to onItemSelected.
 * Otherwise the action runs right away with no items. performAction shows a progress dialog and
 * calls fightManager. FightResultCallback then opens the result screen on success or shows an
 * error message on failure, and dismisses the dialog in both cases.
 */
package ata.squid.common.fight;

import android.content.Intent;
import android.os.Bundle;

import ata.common.ActivityUtils;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseIABActivity;
import ata.squid.common.R;
import ata.squid.common.widget.SkinnedAlertDialog;
import ata.squid.common.widget.SkinnedProgressDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.fight.FightResult;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.primitives.Ints;

import java.util.List;

public class FightDelegate implements ActionSelectCommonFragment.ActionSelectListener {
    /**
     * These action codes pass through the picker, the item-selection extras and
     * FightResultCallback. performAction only handles SCOUT through ATTACK.
     */
    public static final int SCOUT = 0;
    public static final int STEAL = 1;
    public static final int ASSASSINATE = 2;
    public static final int ATTACK = 3;
    public static final int ITEM = 4;

    /**
     * Request code for item selection, matched in BattleListCommonActivity.onActivityResult.
     */
    public static final int ITEM_SELECT = 1;

    /**
     * Set by performAction and dismissed by the callback's onComplete. Whatever dialog the field
     * holds at that moment is the one dismissed.
     */
    protected SkinnedProgressDialog dialog;
    protected SquidApplication core;

    protected BaseIABActivity parentActivity;

    public FightDelegate(BaseIABActivity parentActivity) {
        this.parentActivity = parentActivity;
        core = SquidApplication.sharedApplication;
    }

    public void fightUser(int userId) {
        Bundle b = new Bundle();
        b.putInt("user_id", userId);
        ActionSelectCommonFragment f = SquidApplication.injector.getInstance(ActionSelectCommonFragment.class);
        // Making this delegate the listener routes the picker's choice to onActionSelected. The
        // target id travels in the "user_id" argument.
        f.setListener(this);
        f.setArguments(b);
        f.show(parentActivity.getSupportFragmentManager(), ActionSelectCommonFragment.class.getName());
    }

    @Override
    public void onActionSelected(int userId, int action) {
        boolean showItemSelection;
        // ATTACK checks attack items, and every other action checks spy-attack items. Selection
        // opens only if at least one distinct item of that type is owned.
        if (action == ATTACK) {
            showItemSelection = core.accountStore.getInventory().getUniqueItemCount(Item.Type.ATTACK) > 0;
        } else {
            showItemSelection = core.accountStore.getInventory().getUniqueItemCount(Item.Type.SPY_ATTACK) > 0;
        }
        if (showItemSelection) {
            Intent i = ActivityUtils.appIntent(ItemSelectCommonActivity.class);
            i.putExtra("user_id", userId);
            i.putExtra("action_id", action);
            // The result goes to the host activity, not to this object, so the host must forward
            // it to onItemSelected.
            parentActivity.startActivityForResult(i, ITEM_SELECT);
        } else {
            performAction(userId, action, null);
        }
    }

    @Override
    public void onItemSelected(int userId, int action, int[] itemIds) {
        performAction(userId, action, itemIds);
    }


    public void performAction(int userId, int action, int[] itemIds) {
        // No items means a null list is sent. Otherwise Ints.asList wraps the array as a list
        // view.
        List<Integer> itemIdList = null;
        if (itemIds != null) {
            itemIdList = Ints.asList(itemIds);
        }
        // The callback keeps the action so the result screen knows which action produced it.
        FightResultCallback callback = new FightResultCallback(action);
        // An action with no case here, such as ITEM, sends no request and shows no dialog.
        switch (action) {
            case FightDelegate.SCOUT:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_scouting));
                core.fightManager.scout(userId, itemIdList, null, callback);
                break;
            case FightDelegate.STEAL:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_stealing));
                core.fightManager.steal(userId, itemIdList, null, callback);
                break;
            case FightDelegate.ASSASSINATE:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_assassinating));
                core.fightManager.assassinate(userId, itemIdList, null, callback);
                break;
            case FightDelegate.ATTACK:
                dialog = ActivityUtils.showProgressDialog(parentActivity, ActivityUtils.tr(R.string.attack_attacking));
                core.fightManager.attack(userId, itemIdList, null, callback);
                break;
        }
    }


    public class FightResultCallback implements RemoteClient.Callback<FightResult> {
        public int actionId;

        public FightResultCallback(int actionId) {
            this.actionId = actionId;
        }

        @Override
        public void onSuccess(FightResult data) {
            Intent intent = ActivityUtils.appIntent(AttackCommonActivity.class);
            intent.putExtra("fight_result", data);
            intent.putExtra("action_id", actionId);
            parentActivity.startActivity(intent);
            parentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            onComplete();
        }

        @Override
        public void onFailure(RemoteClient.Failure f) {
            // Falls back to the generic error text when the failure has no friendly message.
            CharSequence message = f.friendlyMessage;
            if (message == null) {
                message = ActivityUtils.tr(R.string.error_unknown_error);
            }
            new SkinnedAlertDialog(parentActivity);
            ActivityUtils.showPointsStoreFailure(parentActivity, message.toString());
            onComplete();
        }

        public void onComplete() {
            ActivityUtils.dismissDialog(dialog);
        }
    }

}
