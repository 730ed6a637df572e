/*
 * Turns the room detail screen into an editor for one dorm battle competition entry. The
 * competition instance id comes from the intent or the saved state. On login the activity loads
 * the instance, hides the stat and balance panels, and shows the theme and a countdown that is
 * refreshed on each timer tick. While an entry is not yet submitted, each slot change is sent to
 * dormBattleManager as its own equip or unequip request. The apply dialog then submits the entry,
 * changes a submitted one, or buys the previewed items, and each of these ends the activity once
 * it succeeds. The shared blockForResult flag is created in onLogin and keeps more than one equip,
 * unequip or change request from starting at the same time.
 */
package ata.squid.pimd.room;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.competition.CompetitionUtils;
import ata.squid.core.models.competition.CompetitionInstance;
import ata.squid.core.models.competition.CompetitionRandomizedProperty;
import ata.squid.core.models.competition.UserCompetition;
import ata.squid.core.models.dorm_battle.DormBattleEntry;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.pimd.R;
import ata.squid.pimd.widget.SubmitDesignFragment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CompetitionRoomDetailActivity extends ViewRoomDetailActivity implements ObservableTickableTimer.TickableTimerObserver {

    /**
     * Names the intent extra read in onCreate and also the bundle key used by onSaveInstanceState
     * and onRestoreInstanceState.
     */
    public final static String COMPETITION_INSTANCE_ID_KEY = "competition_instance_id";
    public final static String IS_REMOTE_KEY = "is_remote";
    public final static String NEW_SESSION_KEY = "new_session";

    @Injector.InjectView(R.id.room_view_room_detail_stat_attack_layout)
    LinearLayout attackLayout;
    @Injector.InjectView(R.id.room_view_room_detail_stat_spyattack_layout)
    LinearLayout spyAttackLayout;
    @Injector.InjectView(R.id.room_view_room_detail_balance_layout)
    FrameLayout balanceLayout;
    @Injector.InjectView(R.id.room_view_theme_text)
    TextView themeText;

    /**
     * The countdown in this layout is rewritten on every tick by
     * CompetitionUtils.adjustTimerTextView.
     */
    @Injector.InjectView(R.id.room_view_room_detail_time_layout)
    RelativeLayout timeLayout;
    @Injector.InjectView(R.id.room_view_room_detail_item_remaining_time_text)
    TextView timeText;

    @Injector.InjectView(R.id.room_view_room_detail_apply_button_text)
    TextView applyButtonText;
    @Injector.InjectView(R.id.room_view_room_detail_apply_basket_layout)
    FrameLayout basketLayout;

    /**
     * Holds 0 when the intent carries no id, and is replaced by the saved value on restore.
     */
    private int competitionInstanceId;
    /**
     * Starts in onLogin and is cleared in both onPause and onDestroy.
     */
    private ObservableTickableTimer timer = new ObservableTickableTimer();

    /**
     * Looked up by id in onLogin, so every method that reads instanceId expects login to have
     * happened first.
     */
    private CompetitionInstance competitionInstance;
    /**
     * Set to true just before each equip, unequip or change request and set back to false in that
     * request's onComplete, so new requests are dropped while one is pending.
     */
    private AtomicBoolean blockForResult;

    /**
     * For a submitted entry, each configured location's displayed item is compared with the
     * entry's item, and an absent slot counts as 0. Otherwise any non-zero displayed item is a
     * change. Example: the entry is unsubmitted and the map is {5:0, 6:42}, so the result is true.
     */
    private boolean itemsHaveChanged() {
        boolean value = false;
        DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);

        if (entry != null && entry.submitted) {
            for (Integer locationConfigId : core.techTree.getEquipmentLocationConfigs().keySet()) {
                Integer displayItemId = equipmentItemMap.get(locationConfigId);

                // Turns a location missing from the map into 0, the value used here for an empty
                // slot.
                displayItemId = displayItemId == null ? 0 : displayItemId;

                if (entry.getItemForLocation(locationConfigId) != displayItemId) {
                    value = true;
                    break;
                }
            }
        } else {
            for (Integer displayItemId : equipmentItemMap.values()) {
                if (displayItemId != 0) {
                    value = true;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Hides the attack, spy attack and balance panels of the plain room view, and shows the time
     * and theme in their place.
     */
    private void setLayoutVisiblities() {
        balanceLayout.setVisibility(View.GONE);
        attackLayout.setVisibility(View.GONE);
        spyAttackLayout.setVisibility(View.GONE);

        timeLayout.setVisibility(View.VISIBLE);
        themeText.setVisibility(View.VISIBLE);

        applyButtonText.setText(ActivityUtils.tr(R.string.competition_submit_design_text));
    }

    //region Timer related functions
    public void startTimer() {
        // Clears the timer before this activity registers as observer, so a repeat login restarts
        // it from a cleared state.
        clearTimer();
        timer.addObserver(this);
        timer.start(true);
    }

    public void clearTimer() {
        timer.clear();
    }

    @Override
    public void onTick() {
        UserCompetition userCompetition = core.competitionStore.competitionProgresses.get(competitionInstanceId);
        // A tick can arrive before the instance or the user's progress has loaded, so the update
        // is skipped until all three values exist.
        if (userCompetition != null && competitionInstance != null && timeText != null) {
            CompetitionUtils.adjustTimerTextView(competitionInstance, userCompetition, timeText);
        }
    }
    //endregion

    private void changeEntry() {
        // An empty add map changes a submitted entry without buying anything.
        Map<Integer, Integer> items = new HashMap<>();
        changeEntry(items);
    }

    /**
     * Every occupied displayed slot becomes a removal keyed by its room 1 location id. The
     * removals go out together with itemsToAdd in a single request, and the activity finishes on
     * success. Nothing happens while another request is pending.
     */
    private void changeEntry(Map<Integer, Integer> itemsToAdd) {
        if (blockForResult.get())
            return;

        Map<Integer, Integer> itemsToRemove = new HashMap<>();

        for (int locationConfigId : equipmentItemMap.keySet()) {
            int locationId = core.roomManager.getLocationFromEquipmentConfigId(1, locationConfigId);
            Integer itemId = equipmentItemMap.get(locationConfigId);

            // Empty slots (0) are left out so that only occupied locations are removed.
            if (itemId != 0) {
                itemsToRemove.put(locationId, itemId);
            }
        }

        blockForResult.set(true);

        core.dormBattleManager.changeEntry(competitionInstance.instanceId, itemsToRemove, itemsToAdd, new BaseActivity.ProgressCallback<DormBattleEntry>(ActivityUtils.tr(R.string.equipment_equipping)){
            @Override
            public void onComplete() {
                super.onComplete();
                blockForResult.set(false);
            }

            @Override
            public void onResult(DormBattleEntry result) throws RemoteClient.FriendlyException {
                // Skips finish when the activity is already closing or destroyed by the time the
                // result arrives.
                if (isFinishing() || isDestroyed)
                    return;

                finish();
            }
        });
    }

    @Override
    public void equipItemHelper(final int equipmentConfigId) {
        DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);

        if (!blockForResult.get() && (entry == null || !entry.submitted)) {
            final int itemId = equipmentItemMap.get(equipmentConfigId);
            int prevItem = entry != null? entry.getItemForLocation(equipmentConfigId) : 0;

            // The server call needs the room 1 location id, while the local map stays keyed by the
            // config id.
            int locationId = core.roomManager.getLocationFromEquipmentConfigId(1, equipmentConfigId);

            if (itemId == 0 && prevItem != 0) {
                blockForResult.set(true);

                core.dormBattleManager.unequipItem(competitionInstance.instanceId, prevItem,
                                                   locationId,
                                                   new BaseActivity.ProgressCallback<DormBattleEntry>(ActivityUtils.tr(R.string.equipment_unequipping)) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        blockForResult.set(false);
                    }
                    @Override
                    public void onResult(DormBattleEntry result) throws RemoteClient.FriendlyException {
                        if (isFinishing() || isDestroyed) return;

                        // The local map and image change only after the server has confirmed the
                        // unequip.
                        equipmentItemMap.put(equipmentConfigId, 0);

                        CompetitionRoomDetailActivity.this.setEquipmentImage(0, equipmentConfigId);
                        CompetitionRoomDetailActivity.this.updateVisiblePanels();
                    }
                });
            } else if (prevItem != itemId) {
                blockForResult.set(true);

                core.dormBattleManager.equipItem(competitionInstance.instanceId, itemId,
                                                 locationId,
                                                 new BaseActivity.ProgressCallback<DormBattleEntry>(ActivityUtils.tr(R.string.equipment_equipping)) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        blockForResult.set(false);
                    }

                    @Override
                    public void onResult(DormBattleEntry result) throws RemoteClient.FriendlyException {
                        if (isFinishing() || isDestroyed) return;

                        // The local map and image change only after the server has confirmed the
                        // equip.
                        equipmentItemMap.put(equipmentConfigId, itemId);

                        CompetitionRoomDetailActivity.this.setEquipmentImage(itemId, equipmentConfigId);
                        CompetitionRoomDetailActivity.this.updateVisiblePanels();
                    }
                });
            }
        }
    }

    @Override
    public void initializeContentView() {
        setContentViewWithActionBarShell(R.layout.room_view_room_detail);
    }

    @Override
    public void initializeEquippedItemMaps() {
        // Every location of room 1 starts empty, and the entry's item is kept only while the
        // inventory still holds at least one of it.
        Map<Integer, RoomLocation> locations = core.techTree.getLocationsForRoom(1);
        DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);

        for (int locationId : locations.keySet()) {
            RoomLocation location = locations.get(locationId);
            int locationConfigId = location.equipmentLocationConfigId;

            equipmentItemMap.put(locationConfigId, 0);

            if (entry != null) {
                int itemId = entry.getItemForLocation(locationId);
                PlayerItem item = core.accountStore.getInventory().getItem(itemId);
                if (item != null && item.getCount() > 0) {
                    equipmentItemMap.put(locationConfigId, itemId);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent.
        competitionInstanceId = getIntent().getIntExtra(COMPETITION_INSTANCE_ID_KEY, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so that no tick reaches a destroyed activity.
        clearTimer();
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Both fields are set before super.onLogin, so they are ready if the base login path calls
        // the overrides here that read them.
        competitionInstance = core.competitionStore.competitionInstances.get(competitionInstanceId);
        blockForResult = new AtomicBoolean(false);

        super.onLogin();

        setLayoutVisiblities();

        setTitle(ActivityUtils.tr(R.string.competition_dorm_battle_room_title));

        // The theme text is built from the randomized property for this instance.
        CompetitionRandomizedProperty randomizedProp =
            core.competitionManager.getRandomizedPropertyForInstance(competitionInstance);

        themeText.setText(CompetitionUtils.formatRandomizedTheme(randomizedProp));

        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();

        clearTimer();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the id written by onSaveInstanceState.
        competitionInstanceId = savedInstanceState.getInt(COMPETITION_INSTANCE_ID_KEY);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(COMPETITION_INSTANCE_ID_KEY, competitionInstanceId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void purchaseAndEquipItems() {
        if (hasEnoughCredits()) {
            Map<Integer, Integer> items = new HashMap<>();

            for (int locationConfigId : previewEquipmentItemMap.keySet()) {
                Integer itemId = previewEquipmentItemMap.get(locationConfigId);

                items.put(itemId, 1);
            }

            changeEntry(items);
        } else {
            makeNotEnoughDialog();
        }
    }

    @Override
    public boolean shouldShowLeaveCheck(boolean checkFriends) {
        if (itemsHaveChanged()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void showApplyButton(int amountToPay) {
        // The button slides down by its own height when there is nothing to pay and nothing has
        // changed, or when in view mode. Otherwise it slides into place and the basket shows only
        // for a non-zero amount. Example: amount 0 with a changed item shows the button without
        // the basket.
        if ((amountToPay == 0 && !itemsHaveChanged()) || viewMode) {
            applyButton.animate().translationY(applyButton.getHeight());
        } else {
            applyButton.animate().translationY(0);

            if (amountToPay == 0) {
                basketLayout.setVisibility(View.GONE);
            } else {
                basketLayout.setVisibility(View.VISIBLE);

                applyAmountText.setText(Integer.toString(amountToPay));
            }
        }
    }

    @Override
    public void showApplyDialog(long previewEntryCost, long totalPreviewCost) {
        final DormBattleEntry entry = core.competitionStore.dormBattleEntryMap.get(competitionInstance.instanceId);

        View.OnClickListener applyButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing to buy, an unsubmitted entry is submitted as is and a submitted one
                // is changed; any cost routes through purchase. The entry is read when the dialog
                // is built, and a missing entry counts as unsubmitted.
                if (totalPreviewCost == 0 && (entry == null || !entry.submitted)) {
                    submitEntry();
                } else if (totalPreviewCost == 0) {
                    changeEntry();
                } else {
                    purchaseAndEquipItems();
                }
            }
        };

        View.OnClickListener cancelButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the activity without sending anything.
                finish();
            }
        };

        // The dialog is given the current slot map and the total cost to display.
        SubmitDesignFragment.newInstance(competitionInstance, equipmentItemMap, totalPreviewCost,
                applyButtonListener, cancelButtonListener).show(getSupportFragmentManager(), SubmitDesignFragment.class.getName());
    }

    @Override
    public void showApplyDialogNoPreviewItems() {
        // With both costs at zero, apply can only submit or change the entry.
        showApplyDialog(0, 0);
    }

    @Override
    public void showLeaveCheckDialog(long previewEntryCost, long totalPreviewCost) {
        // Leaving with pending edits opens the same submit dialog.
        showApplyDialog(previewEntryCost, totalPreviewCost);
    }

    private void submitEntry() {
        // Finishes the activity once the server returns the submitted entry.
        core.dormBattleManager.submitEntry(competitionInstance.instanceId,
                                           new BaseActivity.ProgressCallback<DormBattleEntry>(ActivityUtils.tr(R.string.competition_submit_design_loading_text)) {
            @Override
            public void onResult(DormBattleEntry result) throws RemoteClient.FriendlyException {
                if (isFinishing() || isDestroyed) return;

                finish();
            }
        });
    }

    @Override
    public void updateVisiblePanels() {
        super.updateVisiblePanels();

        // The theme label is shown only while editing.
        if (viewMode) {
            themeText.setVisibility(View.GONE);
        } else {
            themeText.setVisibility(View.VISIBLE);
        }

        // Multi-room buttons are always hidden in this view
        multiDormRoomsButtonsContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean checkIfItemIsAvailableToEquip(int equipmentConfigId, int itemId) {
        // Every item counts as available to equip on this screen.
        return true;
    }
}
