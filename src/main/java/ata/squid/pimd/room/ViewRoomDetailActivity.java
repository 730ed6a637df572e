/*
 * Shows the furniture slots of one room, either the player's own or, when the intent marks it
 * remote, another user's, and lets the player preview, buy and equip an item for each slot.
 * onLogin puts a tap area over each equipment location config from the tech tree, loads the
 * equipped items into equipmentItemMap, and wires the tabs, buttons and draggable room list. Store
 * picks go into both previewEquipmentItemMap and equipmentItemMap. Applying them chains buy and
 * equip requests whose callbacks update the maps. userRoomIndex picks the room, and each room
 * switch rebuilds the maps through onUserRoomIndexUpdated.
 */
package ata.squid.pimd.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import ata.common.ActionBar;
import ata.common.ActivityUtils;
import ata.common.AmazingAdapter;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.SharedModel;
import ata.core.util.Utility;
import ata.squid.common.BaseActivity;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.store.PointsStoreCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.common.widget.LayoutContainerDialog;
import ata.squid.common.widget.MiniChatView;
import ata.squid.core.TunaUtility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.EquipFurnitureQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.FurnitureQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.EquipmentSlot;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.InventoryUpdate;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.room.RoomLocation;
import ata.squid.core.models.room.RoomView;
import ata.squid.core.models.tech_tree.EquipmentLocationConfig;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;
import ata.squid.core.stores.RecommenderStore;
import ata.squid.core.stores.RoomStore;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.tutorial.TutorialDialogueView;
import ata.squid.pimd.widget.GenericDraggableItemAdapter;
import ata.squid.pimd.widget.ItemDetailsDialogWithBuyButton;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.qwerjk.better_text.MagicTextView;
import com.safedk.android.utils.Logger;
import com.woxthebox.draglistview.DragListView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ViewRoomDetailActivity extends BaseActivity implements ActivityNavigator {

    /**
     * Request code for the amount picker started by showItemPicker; onActivityResult matches it
     * and buys the amount that was picked.
     */
    private static final int BUY_AMOUNT_REQUEST = 76;
    public static String TAG = "ViewRoomDetailActivity";
    /**
     * Sorted room list of the remote profile, set only when isRemote; getCurrentRoomView indexes
     * it with userRoomIndex.
     */
    List<RoomView> remoteRoomInformation;

    /**
     * One spring system shared by the press-scale spring that bindView creates for each grid cell.
     */
    private SpringSystem springSystem = SpringSystem.create();

    /**
     * Home action that checks for placed but unbought items before it lets the player leave the
     * screen.
     */
    public class HomeActionWithApply extends ActionBar.HomeAction {

        public HomeActionWithApply(Activity activity, Intent navTarget, int iconResourceId) {
            super(activity, navTarget, iconResourceId);
        }

        /**
         * Adds up the gold and points cost of every item in equipmentItemMap that the inventory
         * does not hold, skipping 0 entries, which are empty slots. When anything is unpaid in a
         * local room, it shows the leave dialog instead of navigating home. An invalid item stops
         * the loop, so the totals only cover the items seen before it.
         */
        @Override
        public void performAction(View view) {
            List<String> unpaidFor = new ArrayList<String>();

            long totalGoldToBuy = 0, totalPointsToBuy = 0;
            boolean anyUnpaid = false;
            // Example: slots {10→0, 11→501, 12→502}, where 501 is owned and 502 is not. Slot 10 is
            // skipped, 501 adds nothing, and the totals are 502's cost and pointsCost with
            // anyUnpaid true.
            for (int itemId : equipmentItemMap.values()) {
                if (itemId == 0) {
                    continue;
                }
                Item it = core.techTree.getItem(itemId);
                if (ActivityUtils.promptRestartIfItemInvalid(ViewRoomDetailActivity.this, it)) {
                    break;
                }
                if (core.accountStore.getInventory().getItem(itemId) == null) {
                    // Not purchased yet, you're going to buy it.
                    unpaidFor.add(it.name);
                    totalGoldToBuy += it.cost;
                    totalPointsToBuy += it.pointsCost;
                    anyUnpaid = true;
                }
            }

            // might need to jump back to home screen
            if (shouldShowLeaveCheck(anyUnpaid)) {
                showLeaveCheckDialog(totalGoldToBuy, totalPointsToBuy);
            } else {
                super.performAction(view);
            }
        }
    }


    @Injector.InjectView(R.id.multi_dorm_list) DragListView multiDormList;
    @Injector.InjectView(R.id.multi_dorm_construction_layout) FrameLayout multiDormConstructionLayout;
    @Injector.InjectView(R.id.room_view_multi_dorm_rooms_container) View multiDormRoomsContainer; 
    @Injector.InjectView(R.id.room_badge_container) View badgeContainer;
    @Injector.InjectView(R.id.room_badge_number) TextView badgeNumber;
    @Injector.InjectView(R.id.room_view_equipment_list) GridView equipmentList;
    @Injector.InjectView(R.id.room_view_content_view) RelativeLayout contentView;
    @Injector.InjectView(R.id.room_view_content_view_wrapper) HorizontalScrollView contentViewWrapper;
    @Injector.InjectView(R.id.room_view_tappable_overlay) View tappableOverlay;
    @Injector.InjectView(R.id.room_view_room_detail_apply_change_button) View applyButton;
    @Injector.InjectView(R.id.room_view_room_detail_apply_amount_text) TextView applyAmountText;
    @Injector.InjectView(R.id.room_view_view_button) Button viewButton;
    @Injector.InjectView(R.id.room_view_equipment_container) View equipmentContainer;
    @Injector.InjectView(R.id.room_view_room_detail_stat_points) TextView pointsText;
    @Injector.InjectView(R.id.room_view_room_detail_stat_balance) TextView balanceText;
    @Injector.InjectView(R.id.room_view_room_detail_stat_currency) TextView currencyText;
    @Injector.InjectView(R.id.room_view_room_detail_stat_attack) TextView statAttack;
    @Injector.InjectView(R.id.room_view_room_detail_stat_spyattack) TextView statSpyattack;
    @Injector.InjectView(R.id.room_view_room_detail_stat_attack_percent) TextView statAttackPercent;
    @Injector.InjectView(R.id.room_view_room_detail_stat_spyattack_percent) TextView statSpyttackPercent;
    @Injector.InjectView(R.id.room_view_stat_panel) View statPanel;
    @Injector.InjectView(R.id.currency_button) FrameLayout currencyButton;
    @Injector.InjectView(R.id.room_view_equipment_list_container) View equipmentListContainer;
    @Injector.InjectView(R.id.room_view_owned_tab) View ownedTab;
    @Injector.InjectView(R.id.room_view_shop_tab) View shopTab;
    @Injector.InjectView(R.id.room_view_owned_tab_text) MagicTextView ownedTabText;
    @Injector.InjectView(R.id.room_view_shop_tab_text) MagicTextView shopTabText;
    @Injector.InjectView(R.id.room_view_mass_recycle_button) View massRecycleButton;
    @Injector.InjectView(R.id.tutorial_arrow) ImageView tutorialArrow;
    @Injector.InjectView(R.id.icon_currency)
        ImageView currencyIcon;
    @Injector.InjectView(R.id.tutorial_dialogue_view) TutorialDialogueView tutorialDialogueView;

    @Injector.InjectView(R.id.room_view_multi_dorm_rooms_buttons_container) View multiDormRoomsButtonsContainer;
    @Injector.InjectView(R.id.room_view_multi_dorm_rooms_prev) Button showPrevDormRoom;
    @Injector.InjectView(R.id.room_view_multi_dorm_rooms_next) Button showNextDormRoom;
    @Injector.InjectView(R.id.room_view_multi_dorm_rooms_room_indicator) MagicTextView multiDormRoomsRoomIndicator;
    @Injector.InjectView(R.id.multi_dorm_list_info) TextView multiDormListInfoText;
    @Injector.InjectView(R.id.multi_dorm_list_layout) LinearLayout multiDormListLayout;
    private MultiDormListAdapter multiDormListAdapter;

    /**
     * Equipment location config id → item id shown in that slot of the current room; 0 means
     * empty. It holds equipped owned items and store previews alike, so it is what gets drawn,
     * summed into stats and checked on leaving.
     */
    HashMap<Integer, Integer> equipmentItemMap = new HashMap<>();
    /**
     * Config id → store item id previewed but not bought yet. Each entry is mirrored in
     * equipmentItemMap, and its size is the number shown on the apply button. It is replaced with
     * an empty map when the shown room changes.
     */
    HashMap<Integer, Integer> previewEquipmentItemMap = new HashMap<>();
    /**
     * Config id → room location for the slots that are still locked in the shown room.
     * refreshMultiDormInformation rebuilds it, and a successful unlock removes that slot's entry.
     */
    Map<Integer, RoomLocation> lockedEquipmentConfigIds = new HashMap<>();

    private EquipmentHelper equipmentHelper = null;

    /**
     * 0-based position of the shown room in the room list. The prev/next buttons are enabled only
     * while it can move one step and stay in range.
     */
    int userRoomIndex = 0;
    /**
     * Taken from the "is_remote" extra; it is true when the extra is absent.
     */
    boolean isRemote = false;
    /**
     * True while every panel is hidden to show the whole room; a single tap on the overlay sets it
     * back to false.
     */
    boolean viewMode = false;
    int remoteUserId = 0;
    /**
     * Set by a drag in the room list; commitRoomOrderChange sends the new order only while it is
     * true.
     */
    boolean roomOrderChanged = false;

    /**
     * Room number → count of equipped locations in that room, shown as slots used in the room
     * list. An item equipped in two locations counts once in each.
     */
    Map<Integer, Integer> numEquippedItemsPerRoom = new HashMap<>();
    /**
     * Base item id → ids of items with that base equipped in locations outside the shown room. A
     * non-empty list marks the owned cell of that base as in use.
     */
    Map<Integer, ArrayList<Integer>> itemsEquippedInOtherRooms = new HashMap<Integer, ArrayList<Integer>>();
    GestureDetector detector;

    /**
     * Config id of the slot whose item list is open, or null when no slot is being edited. The
     * timer, the panels, the badge and both tab lists all branch on this null check.
     */
    Integer equipmentConfigIdToEdit;
    /**
     * Remembers which tab was shown last, so onLogin can reopen the same tab.
     */
    boolean showingStoreSelection;
    // equipment config id for which newEquipmentSet was last loaded
    Integer newEquipmentListLocation;
    /**
     * Item ids that get the exclamation label in the owned list; displayStoreSelection replaces it
     * with an empty set.
     */
    Set<Integer> newEquipmentSet;
    /**
     * True while the room list panel is open; a tap on any slot closes it.
     */
    boolean showMultiDormRooms;

    // item that pays for unlocking the next locked slot of the current room
    private int nextSlotItemId;

    /**
     * Scale factors taken from the display metrics; the tap area sizes and offsets from the tech
     * tree are multiplied by contentScale.
     */
    float contentScale;
    float contentScalePixels;

    // Scroll value for the background, filled on each layout.
    private int backgroundOriginalOffset;

    Profile remoteProfile;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case BUY_AMOUNT_REQUEST:
                purchaseItem(
                        ChooseItemAmountCommonActivity.getItemId(data),
                        ChooseItemAmountCommonActivity.getPickedAmount(data));
                break;
        }
    }

    /** Use if we want delayed events */
    private Handler handler = new Handler();

    /**
     * Keeps the points and balance texts in step with the bank account. onLogin also calls it once
     * directly, so the texts are filled before the first change arrives.
     */
    ObserverActivity.Observes<BankAccount> bankAccountChanged = new BaseActivity.BaseObserves<BankAccount>() {
        @Override
        public void onUpdate(BankAccount account, Object o) {
            pointsText.setText(TunaUtility.formatDecimal(account.getPoints()));
            balanceText.setText(TunaUtility.formatDecimal(account.getBalance()));
        }
    };

    /**
     * Refreshes the count of the slot-unlock currency whenever the inventory changes.
     */
    ObserverActivity.Observes<Inventory> inventoryUpdated = new BaseActivity.BaseObserves<Inventory>() {
        @Override
        public void onUpdate(Inventory inventory, Object o) {
            updateCurrencyText(inventory);
        }
    };

    // Reload the store list when new recommendations arrive
    ObserverActivity.Observes<RecommenderStore> recommenderStoreChanged = new BaseActivity.BaseObserves<RecommenderStore>() {
        @Override
        public void onUpdate(RecommenderStore store, Object o) {
            EquipmentItemsAdapter adapter = (EquipmentItemsAdapter) equipmentList.getAdapter();
            // Reloads only while a slot is being edited and the store tab is showing; the owned
            // list does not depend on recommendations.
            if (equipmentConfigIdToEdit != null && adapter != null && !adapter.isOwned) {
                displayStoreSelection();
            }
        }
    };

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        initializeContentView();
        contentScale = RoomUtility.getContentScale(displayMetrics);
        contentScalePixels = RoomUtility.getContentScalePixels(displayMetrics);

        // A missing extra counts as remote; a missing user id becomes -1.
        isRemote = getIntent().getBooleanExtra("is_remote", true);
        if (isRemote) {
            remoteUserId = getIntent().getIntExtra("remote_user_id", -1);
            remoteProfile = SharedModel.get(Profile.class, remoteUserId);

            remoteRoomInformation = remoteProfile.getSortedRoomInformation();

            // can happen if the equipped items information is out of date
            if (remoteProfile.isStale() || remoteRoomInformation.size() == 0) {
                // Leaves before any of the views below are set up, so nothing reads the empty or
                // stale data.
                finish();
                return;
            }

            // A remote list reads the same profile rooms on every load and cannot be dragged,
            // since the remote order is not the player's to change.
            multiDormListAdapter = new MultiDormListAdapter(new FetchRoomView() {
                @Override
                public List<RoomView> load() {
                    return remoteRoomInformation;
                }
            });
            multiDormListAdapter.setMovable(false);
        } else {
            // The local list asks the room manager on every load, so refreshRoomViews picks up
            // rooms that were added or renamed.
            multiDormListAdapter = new MultiDormListAdapter(new FetchRoomView() {
                @Override
                public List<RoomView> load() {
                    return core.roomManager.getAllRoomViews();
                }
            });
            multiDormListAdapter.setMovable(true);

        }

        multiDormList.setLayoutManager(new LinearLayoutManager(multiDormList.getContext()));
        multiDormList.setAdapter(multiDormListAdapter, false);
        multiDormList.setCanDragHorizontally(false);
        multiDormList.setCanDragVertically(true);
        // At the end of a drag, handleItemMove keeps the shown room selected at its new position.
        multiDormList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                handleItemMove(fromPosition, toPosition);
            }
        });

        if (!isRemote) {
            // Only local rooms listen for room store changes; onPause removes this listener.
            SquidApplication.sharedApplication.roomStore.addPropertyChangeListener(roomViewsSetListener);
        }

        if (isRemote) {
            setTitle("Room");
        } else {
            setTitle("My Room");
        }

        observe(core.accountStore.getBankAccount(), bankAccountChanged);
        // Direct call so the bank texts are filled at once instead of waiting for a change.
        bankAccountChanged.onUpdate(core.accountStore.getBankAccount(), null);

        // Currency observer
        observe(core.accountStore.getInventory(), inventoryUpdated);
        updateCurrency();

        observe(core.recommenderStore, recommenderStoreChanged);
        // Asks for recommendations only once; when they arrive, recommenderStoreChanged reloads
        // the store list if it is open.
        if (!core.recommenderStore.hasLoadedRecommendedEquipments()) {
            core.purchaseManager.getRecommendedEquipments(null);
        }

        // Creates the tap areas and fills the equipment maps before the layout listener below
        // reads the content sizes.
        loadAndAdjustEquipment();
        ViewTreeObserver vto = contentViewWrapper.getViewTreeObserver();
        if (vto.isAlive()) {
            // Runs after the first layout, when the heights of contentView and its wrapper are
            // known.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {

                    // This is the offset for the actual equipment, need to go off center
                    int reduceScroll = 0;
                    if (equipmentConfigIdToEdit != null) {
                        EquipmentLocationConfig equipmentConfig = core.techTree.getEquipmentLocationConfig(
                                equipmentConfigIdToEdit);
                        // Scaled vertical centre of the slot being edited, so the view can be
                        // shifted toward that slot.
                        reduceScroll = (int) (equipmentConfig.displayCenterY * contentScale);
                    }
                    // Divide the reduceScroll by 2 because working with height instead
                    backgroundOriginalOffset = (contentView.getHeight() / 2) -
                            (contentViewWrapper.getHeight() / 2) + (reduceScroll / 2)
                    ;

                    // With contentView 2000 px high, the wrapper 1000 px and reduceScroll 200, the
                    // offset is 1000 − 500 + 100 = 600. The top margin of −600 then puts the
                    // middle of the room in the wrapper, moved down by half of reduceScroll.
                    // updateVisiblePanels reuses the offset when view mode ends.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(contentView.getWidth(),
                            contentView.getHeight());
                    params.topMargin = -backgroundOriginalOffset;
                    contentView.setLayoutParams(params);

                    // Lays the panels out again now that the offset is known.
                    updateVisiblePanels();

                    // only needed for the first layout
                    contentViewWrapper.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        // Used by the overlay in view mode to tell a single tap apart from a scroll.
        detector = new GestureDetector(this, new TapGestureDetector());

        // hides the panels to show the whole room
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = true;
                updateVisiblePanels();
            }
        });

        // Each button moves the index by one. refreshMultiDormInformation disables them at the
        // ends of the list, which keeps the index in range.
        showNextDormRoom.setOnClickListener(view -> goToNextRoom(view));
        showPrevDormRoom.setOnClickListener(view -> goToPreviousRoom(view));
        multiDormRoomsRoomIndicator.setOnClickListener(view -> showMultiDormRoomsPanel(view));

        // Sets the title, the room indicator and the locked slots of the shown room before the
        // slots are drawn.
        refreshMultiDormInformation();

        // Reopens the tab that was last shown if a slot is still being edited when this runs.
        if (equipmentConfigIdToEdit != null) {
            if (showingStoreSelection) {
                displayStoreSelection();
            } else {
                displayOwnedSelection();
            }
        }
        ownedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab, apply, slot and grid-cell handlers all hold the same lock, so none of
                // them runs while another is updating the maps.
                synchronized (lock) {
                    displayOwnedSelection();
                }
            }
        });
        shopTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (lock) {
                    displayStoreSelection();
                }
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (lock) {
                    OnApplyButtonClicked();
                }
            }
        });

        // Stays hidden until a slot with recyclable equipment is opened in OnLocationClicked.
        massRecycleButton.setVisibility(View.GONE);
        massRecycleButton.setOnClickListener((View v) -> showMassRecycle());
        // where updateTime is your Runnable
        handler.postDelayed(updateTime, 0);

        // Marks the room entry of the side menu as active and removes its click listener, since
        // this screen is already open.
        ImageView room_icon = findViewById(R.id.menu_my_room_icon);
        room_icon.setImageResource(ata.squid.common.R.drawable.hamburger_ico_my_room_active);
        TextView room_text = findViewById(R.id.menu_my_room_text);
        room_text.setTextColor(getResources().getColor(R.color.ui_light_purple));
        RelativeLayout myRoom = findViewById(R.id.btn_menu_my_room);
        myRoom.setOnClickListener(null);
        // With full multi-dorms the draggable room list is shown; otherwise the construction
        // layout takes its place.
        if (core.fullMultiDormsEnabled) {
            multiDormListLayout.setVisibility(View.VISIBLE);
        } else {
            multiDormConstructionLayout.setVisibility(View.VISIBLE);
        }
        // May create the player's next room. The first panel layout uses no animation.
        initializeNewRoomIfNeeded();
        updateVisiblePanels(false);
        // Draws every slot after the locked slots are known, so each pin shows the right lock
        // state.
        updateEquipmentImagesForAllLocations();
    }

    // Keeps the current room selected while the room list gets reordered
    private void handleItemMove(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        // Example with rooms [A,B,C,D] and C shown at index 2. Dragging 0 to 3 gives [B,C,D,A], so
        // C drops to index 1 in the second branch. Dragging 3 to 1 gives [A,D,B,C], so C rises to
        // index 3 in the third branch. Moves that do not cross C leave its index alone.
        if (fromPosition == userRoomIndex) {
            userRoomIndex = toPosition;
            onUserRoomIndexUpdated();
        } else if 
            (fromPosition < userRoomIndex && toPosition >= userRoomIndex) {
            userRoomIndex = userRoomIndex -1;
            onUserRoomIndexUpdated();
        } else if (fromPosition > userRoomIndex && toPosition <= userRoomIndex) {
            userRoomIndex = userRoomIndex + 1;
            onUserRoomIndexUpdated();
        }
        // Set even when the shown room keeps its index, because the room order itself changed.
        roomOrderChanged = true;
    }

    @Override 
    public ActionBar.Action makeActionBarHomeAction() {
	// The home button uses HomeActionWithApply, so leaving the screen checks for unbought previews
	// first.
	return new HomeActionWithApply(this, ActivityUtils.appIntent(HomeCommonActivity.class),
		R.drawable.actionbar_home);
    }

    /**
     * Sends each room's list position as its display priority, top row 0. Example: rooms in the
     * order [3,1,2] send {3:0, 1:1, 2:2}. The flag is cleared before the request, and a failure is
     * only logged.
     */
    private void commitRoomOrderChange() {
        if (roomOrderChanged) {
            List<RoomView> list = multiDormListAdapter.getItemList();
            HashMap<Integer, Integer> displayPriorities = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                displayPriorities.put(list.get(i).roomNumber, i);
            }
            roomOrderChanged = false;
            core.roomManager.updateRoomDisplayPriorities(displayPriorities, new RemoteClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject ret) {
                }
                @Override
                public void onFailure(RemoteClient.Failure error) {
                    Log.e(TAG, "Could not fetch current rewards after receiving new reward notice");
                }
            });
        }
    }

    /**
     * Creates the next room only when full multi-dorms are on, the room is local, fewer rooms are
     * owned than the tech tree configures, and no owned room has a locked location left. The new
     * room number is the room count plus one: with 2 rooms, room 3 is initialized.
     */
    private void initializeNewRoomIfNeeded() {
        if (!core.fullMultiDormsEnabled) {
            return;
        }
        int roomCount = core.roomManager.getNumOwnedRooms();
        int configuredRoomCount = core.techTree.getRoomLocations().size();
        if (isRemote || roomCount >= configuredRoomCount) {
            return;
        }
        List<RoomView> rooms = core.roomManager.getAllRoomViews();
        for (RoomView room : rooms) {
            if (room.lockedLocations.size() > 0) {
                return;
            }
        }

        int roomNumberToCreate = rooms.size() + 1;

        // Read before the request, so the success toast goes only to players who have completed
        // the equip-furniture tutorial.
        boolean showToast = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.EQUIP_FURNITURE) == MiniTutorial.COMPLETED;
        
        core.roomManager.initializeRoom(roomNumberToCreate, new ProgressCallback<RoomView>(getString(R.string.initialize_room_loading)) {
            @Override
            public void onResult(RoomView result) {
                // The server may answer after the activity has closed; then nothing is updated.
                if (isFinishing() || isDestroyed) {
                    return;
                }
                if (showToast) {
                    ActivityUtils.makePrettyToast(ViewRoomDetailActivity.this,
                            ActivityUtils.tr(R.string.initialize_room_success), Toast.LENGTH_SHORT).show();
                }
                // Updates the room count text, the prev/next buttons and the indicator for the new
                // room.
                refreshMultiDormInformation();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        nextSlotItemId = 0;
        handler.removeCallbacks(updateTime);
        if (!isRemote) {
            RoomStore roomStore = SquidApplication.sharedApplication.roomStore;
            if (roomStore != null) {
                roomStore.removePropertyChangeListener(roomViewsSetListener);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        equipmentConfigIdToEdit = null;
        showMultiDormRooms = false;
    }

    // Runs every second: refreshes the store timers and drops expired previewed items
    private  Runnable updateTime = new Runnable() {
        public void run() {

            // Access it here, make sure we don't get null pointer from updates elsewhere
            EquipmentItemsAdapter adapt = ((EquipmentItemsAdapter) equipmentList.getAdapter());

            // Update the timers if we're looking at the store
            if (equipmentConfigIdToEdit != null &&
                    adapt != null &&
                    !adapt.isOwned) {
                // Items of the adapter in list order; the children of the grid map onto a window
                // of this list.
                List<Item> items = adapt.getContentList();

                // Only visible cells exist as children, so the item index is the first visible
                // position plus the child index. Example: with the first visible position 6, child
                // 2 shows item 8.
                for (int i = 0; i < equipmentList.getChildCount(); i++) {
                    View childView = equipmentList.getChildAt(i);
                    TextView timerLabel = childView.findViewById(R.id.equipment_cell_count);
                    // This should be safe - assuming the adapter represents the same view as its children
                    int realIndex = equipmentList.getFirstVisiblePosition() + i;
                    if (timerLabel != null && items.size() > realIndex) {
                        Item item = items.get(realIndex);

                        // An expired item rebuilds the store list, and the loop stops because the
                        // current children no longer match it.
                        if (!item.isActive()) {
                            // reload the store list without the expired item
                            displayStoreSelection();
                            break;
                        }

                        // Time left is the item's end date minus the current server time, or 0
                        // without an end date. A recommended item shows "Top Pick" instead of any
                        // time, and an item with no time left shows an empty label.
                        long endTime = item.activeEndDate != null ? item.activeEndDate -
                                SquidApplication.sharedApplication.getCurrentServerTime() : 0;
                        if (item.recommended) {
                            timerLabel.setText("Top Pick");
                        } else if (endTime > 0) {
                            timerLabel.setText(Utility.formatApproxTime(endTime));
                        } else {
                            timerLabel.setText("");
                        }
                    }
                }
            }

            // purge any expired items in the preview equipment map
            boolean updated = false;
            // Uses an explicit iterator so expired entries can be removed while looping. An
            // expired preview makes the slot fall back to the item the inventory has equipped
            // there, or to 0 when there is none.
            for (Iterator<Map.Entry<Integer,Integer>> iter = previewEquipmentItemMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<Integer,Integer> pairs = iter.next();
                Integer configId = pairs.getKey();
                Integer itemId = pairs.getValue();
                Item it = core.techTree.getItem(itemId);

                if (!it.isActive()) {
                    iter.remove();
                    PlayerItem oldEquippedItem = core.accountStore.getInventory().getEquippedEquipmentItemAtLocation(configId);
                    int original = oldEquippedItem == null ? 0 : oldEquippedItem.id;
                    equipmentItemMap.put(configId, original);
                    setEquipmentImage(equipmentItemMap.get(configId), configId);
                    updated = true;
                }
            }

            // The panels and stats are redrawn only when at least one preview was dropped.
            if (updated) {
                updateEquipmentInfo();
                updateVisiblePanels();
            }
            // Schedules itself again a second later; onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Switches every view to the room at userRoomIndex. Previews belong to the old room, so they
     * are dropped and the apply button hidden. The locked slots are refreshed before the maps are
     * rebuilt, so the redrawn pins show the right lock state. The currency is updated last because
     * it depends on the locked slots of the new room.
     */
    public void onUserRoomIndexUpdated() {
        // remove any previewed room view items, we're considering a different room
        previewEquipmentItemMap = new HashMap<>();
        showApplyButton(0);

        refreshMultiDormInformation();

        initializeEquippedItemMaps();
        updateEquipmentImagesForAllLocations();
        updateEquipmentInfo();
        updateCurrency();
    }

    private int getCurrentRoomNumber() {
        // Room number of the room shown at userRoomIndex.
        RoomView roomView = getCurrentRoomView(userRoomIndex);
        return roomView.roomNumber;
    }
    /**
     * Reads the remote list or the room manager by index; callers keep roomIndex within the room
     * count.
     */
    private RoomView getCurrentRoomView(int roomIndex) {
        if (isRemote) {
            return remoteRoomInformation.get(roomIndex);
        } else {
            return core.roomManager.getRoomViewForIndex(roomIndex);
        }
    }

    /**
     * Refreshes the room count text, the prev/next buttons, the indicator, the title and the
     * locked slots. Example: 2 rooms owned out of 5 configured uses the unlock-more text with (2,
     * 5), and index 0 shows "1/2" with only next enabled. A remote room hides the info text, and
     * nothing runs without full multi-dorms.
     */
    private void refreshMultiDormInformation() {
        if (!core.fullMultiDormsEnabled) {
            return;
        }
        int roomCount;
        if (isRemote) {
            roomCount = remoteRoomInformation.size();
            multiDormListInfoText.setVisibility(View.GONE);
        } else {
            roomCount = core.roomManager.getNumOwnedRooms();
            int configuredRoomCount = core.techTree.getRoomLocations().size();
            
            CharSequence infoText;
            if (roomCount < configuredRoomCount) {
                infoText = ActivityUtils.tr(R.string.unlock_more_rooms_info, roomCount, configuredRoomCount);
            } else {
                infoText = ActivityUtils.tr(R.string.all_rooms_unlocked_info, roomCount, configuredRoomCount);
            }
            multiDormListInfoText.setText(infoText);
        }
        showPrevDormRoom.setEnabled(userRoomIndex > 0);
        showNextDormRoom.setEnabled(userRoomIndex < roomCount - 1);
        multiDormRoomsRoomIndicator.setText((userRoomIndex + 1) + "/" + roomCount);

        // populate the room title and the locked configurations for that room
        RoomView roomView = getCurrentRoomView(userRoomIndex);
        setTitle(roomView.roomName);
        // Rebuilt from scratch: each locked location index of the room is looked up in the tech
        // tree's room locations to get its config id.
        lockedEquipmentConfigIds = new HashMap<>();
        Map<Integer, RoomLocation> roomLocations = core.techTree.getLocationsForRoom(roomView.roomNumber);
        for (Integer lockedLocation : roomView.lockedLocations) {
            RoomLocation roomLocation = roomLocations.get(lockedLocation);
            lockedEquipmentConfigIds.put(roomLocation.equipmentLocationConfigId, roomLocation);
        }
    }

    private void goToNextRoom(View view) {
        // No bounds check here; the button is disabled at the last room.
        userRoomIndex++;
        onUserRoomIndexUpdated();
    }
    private void goToPreviousRoom(View view) {
        // No bounds check here; the button is disabled at the first room.
        userRoomIndex--;
        onUserRoomIndexUpdated();
    }
    private void showMultiDormRoomsPanel(View view) {
        // Opens the room list panel; a tap on any slot closes it again.
        showMultiDormRooms = true;
        updateVisiblePanels();
    }

    public void initializeContentView() {
        setContentViewWithChatShell(R.layout.room_view_room_detail);
    }

    /**
     * Turns a config id into a location number within the shown room, the form that inventory and
     * equip calls use.
     */
    final int getLocationFromEquipmentConfigId(int configId) {
        RoomView roomView = getCurrentRoomView(userRoomIndex);
        return core.roomManager.getLocationFromEquipmentConfigId(roomView.roomNumber, configId);
    }

    /**
     * Returns the player's equipped items, or the remote profile's. When the remote list is null
     * it finishes the activity but still returns null, and initializeEquippedItemMaps returns
     * early on null.
     */
    private List<PlayerItem> getEquippedItems() {
        // Acquire equipped items if they exist
        List<PlayerItem> equippedItems;

        // Check if retrieving own or someone else's equipment
        if (!isRemote) {
            Inventory inventory = core.accountStore.getInventory();
            equippedItems = inventory.getEquippedEquipmentItems();
        }
        else {
            equippedItems = remoteProfile.equippedItems;

            // kick to prevent crash case
            if (equippedItems == null) {
                finish();
            }
        }

        return equippedItems;
    }

    /**
     * In view mode, a confirmed single tap brings the panels back.
     */
    public class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            viewMode = false;
            updateVisiblePanels();

            return true;
        }
    }

    /**
     * Rebuilds the three per-room maps from the equipped items. Every config of the shown room
     * starts at 0 and every room count starts at 0. Each equipped location then goes to
     * equipmentItemMap when it belongs to the shown room, or to itemsEquippedInOtherRooms under
     * the item's base id. Each location also adds one to the count of its room, if both mappings
     * know that room.
     */
    public void initializeEquippedItemMaps() {
        List<PlayerItem> equippedItems = getEquippedItems();

        RoomView roomView = getCurrentRoomView(userRoomIndex);
        List<RoomView> allRoomViews = core.roomManager.getAllRoomViews();
        Map<Integer, RoomLocation> currentRoomLocations = core.techTree.getLocationsForRoom(roomView.roomNumber);
        Map<Integer, Integer> locationToRoomMapping = core.roomManager.getLocationToRoomMapping();
        equipmentItemMap = new HashMap<>();
        numEquippedItemsPerRoom = new HashMap<>();
        itemsEquippedInOtherRooms = new HashMap<Integer, ArrayList<Integer>>();

        // initialize structures for the current room, based off tech tree
        for (RoomLocation roomLocation : currentRoomLocations.values()) {
            equipmentItemMap.put(roomLocation.equipmentLocationConfigId, 0);
        }
        for (RoomView rv : allRoomViews) {
            numEquippedItemsPerRoom.put(rv.roomNumber, 0);
        }

        // might be no equipped items..
        if (equippedItems == null) {
            return;
        }

        ArrayList<Integer> itemIds = new ArrayList<>();
        for (PlayerItem playerItem : equippedItems) {
            itemIds.add(playerItem.id);
        }
        List<Item> items = core.techTree.getItems(itemIds);
        Map<Integer, Item> mapping = new HashMap<>();
        for (Item item : items) {
            // An invalid item stops the loop, leaving later items out of the id→item mapping.
            if (ActivityUtils.promptRestartIfItemInvalid(this, item)) {
                break;
            }
            mapping.put(item.id, item);
        }

        // update the displays for all the slots in this room
        for (PlayerItem playerItem : equippedItems) {
            Item it = mapping.get(playerItem.id);
            // Items without a base id stand for their own base.
            int baseId = it.baseId == null ? it.id : it.baseId;
            for (Integer location : playerItem.getEquippedLocations()) {
                if (currentRoomLocations.containsKey(location)) {
                    RoomLocation rl = currentRoomLocations.get(location);
                    equipmentItemMap.put(rl.equipmentLocationConfigId, playerItem.id);
                } else {
                    // tracked by base id, so every level of an item counts as the same item
                    if (!itemsEquippedInOtherRooms.containsKey(baseId)) {
                        itemsEquippedInOtherRooms.put(baseId, new ArrayList<Integer>());
                    }
                    itemsEquippedInOtherRooms.get(baseId).add(it.id);
                }
                // Example: an item equipped at locations 4 (shown room 1) and 9 (room 2). It fills
                // the slot for 4, adds its id once under its base id for 9, and raises the counts
                // of rooms 1 and 2 by one each.
                if (locationToRoomMapping.containsKey(location)) {
                    int room = locationToRoomMapping.get(location);
                    if (numEquippedItemsPerRoom.containsKey(room)) {
                        int currentNumEquipped = numEquippedItemsPerRoom.get(room);
                        numEquippedItemsPerRoom.put(room, currentNumEquipped + 1);
                    }
                }
            }
        }
    }

    /**
     * Config id → tap area view, kept for every config in the tech tree, not only those of the
     * shown room.
     */
    HashMap<Integer, RoomTappableArea> equipmentTappableMap;

    /**
     * Puts a tap area over the content for each config, sorted by config order. The content view
     * is sized to the full scaled width and the visible height. All areas are pushed down by half
     * that height, which is the space the layout offset later scrolls past. After the areas exist,
     * the equipped maps are filled and each slot image is drawn.
     */
    private void loadAndAdjustEquipment() {
        equipmentHelper = new EquipmentHelper(contentView, this, contentScale, contentScalePixels, displayMetrics);

        equipmentTappableMap = new HashMap<Integer, RoomTappableArea>();

        int viewerHeight = ActivityUtils.getDisplayContentHeightPixels(displayMetrics, contentView);
        // The content is a fixed multiple of the screen width, so the room can scroll sideways.
        int fullWidth = displayMetrics.widthPixels * RoomUtility.FULL_SCREEN_WIDTH_SCALE;

        // We need to shift the important area to the middle of the screen, for layout
        int extOffset = viewerHeight / 2;

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(fullWidth, viewerHeight);
        contentView.setLayoutParams(contentParams);

        Map<Integer, EquipmentLocationConfig> equipmentConfigMap = core.techTree.getEquipmentLocationConfigs();

        List<EquipmentLocationConfig> equipmentLocationConfigs = new ArrayList<EquipmentLocationConfig>(equipmentConfigMap.values());
        Collections.sort(equipmentLocationConfigs);

        for (final EquipmentLocationConfig config : equipmentLocationConfigs) {
            final int equipmentConfigId = config.id;
            // Inflated without a parent; its layout params are set by hand just below.
            RoomTappableArea tappableArea = (RoomTappableArea) getLayoutInflater().inflate(R.layout.room_tappable_area, null);
            // Example: tapAreaX 100, tapAreaY 40, contentScale 1.5 and a viewer 800 px high give
            // leftMargin 150 and topMargin 60 + 400 = 460.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    (int) (config.tapAreaWidth * contentScale),
                    (int) (config.tapAreaHeight * contentScale)
            );
            params.leftMargin = (int) (config.tapAreaX * contentScale);
            params.topMargin = (int) (config.tapAreaY * contentScale) + extOffset;

            tappableArea.setLayoutParams(params);
            contentView.addView(tappableArea, params);
            equipmentTappableMap.put(equipmentConfigId, tappableArea);
            tappableArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap counts only on release inside the area's bounds, so dragging a finger
                    // off cancels it. Returning true takes the whole gesture, which the ACTION_UP
                    // check needs.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        Rect outRect = new Rect(0, 0, v.getWidth(), v.getHeight());
                        if (outRect.contains((int) event.getX(), (int) event.getY())) {
                            // only count the release inside the tap area
                            synchronized (lock) {
                                OnLocationClicked(equipmentConfigId, config);
                            }
                        }
                    }
                    return true;
                }
            });

            // activate the arrow for the initial lamp
            if (!isRemote && equipmentConfigId ==
                getResources().getInteger(R.integer.tutorial_room_lamp_equipment_location_id) &&
                    MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == MiniTutorial.ENTRY) {
                tappableArea.tutorialArrow.setVisibility(View.VISIBLE);
                tappableArea.tutorialArrow.startAnimation(AnimationUtils.loadAnimation(this, R.anim.tutorial_button_up_down));
            }
        }

        // Previews from before are dropped, and the equipped state comes fresh from the inventory
        // or profile.
        equipmentItemMap.clear();
        previewEquipmentItemMap.clear();
        initializeEquippedItemMaps();

        // Draws the image for each config id of the tech tree, using the item just loaded into
        // equipmentItemMap.
        for (int equipmentConfigId : equipmentConfigMap.keySet()) {
            setEquipmentImage(equipmentItemMap.get(equipmentConfigId), equipmentConfigId);
        }

        updateEquipmentInfo();
    }

    /**
     * Handles a tap on a slot. An open room list is closed, and its pending order is committed. In
     * a local room, a tap while a slot is being edited only closes the editor; a locked slot
     * offers to buy it; any other slot opens its store list. In a remote room the tap shows the
     * item's details.
     */
    public void OnLocationClicked(int equipmentConfigId, EquipmentLocationConfig config) {
        if (showMultiDormRooms) {
            // a tap on the room closes the room list
            showMultiDormRooms = false;
            commitRoomOrderChange();
            updateVisiblePanels();
        } else if (!isRemote) {
            if (equipmentConfigIdToEdit != null) {
                // Tapping any slot while the editor is open only closes it; a second tap opens the
                // new slot.
                equipmentConfigIdToEdit = null;
            } else if (lockedEquipmentConfigIds.containsKey(equipmentConfigId)) {
                // locked slot: offer to buy it
                int roomNumber = getCurrentRoomView(userRoomIndex).roomNumber;
                // Room number and location are captured now, so the unlock request targets the
                // slot that was tapped even if the shown room changes later.
                int unlockLocation = core.roomManager.getLocationFromEquipmentConfigId(roomNumber, equipmentConfigId);
                View.OnClickListener unlockListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        core.roomManager.unlockRoomLocation(unlockLocation, roomNumber,
                                new ProgressCallback<JSONObject>(getString(R.string.unlocking_location_loading)) {
                            @Override
                            public void onResult(JSONObject ret) {
                                if (isFinishing() || isDestroyed) {
                                    return;
                                }
                                // After the unlock the slot loses its lock pin. The next room may
                                // now be creatable, the unlock currency may have changed, and the
                                // slot counts in the room list change.
                                lockedEquipmentConfigIds.remove(equipmentConfigId);
                                setTapAreaImage(equipmentConfigId);
                                initializeNewRoomIfNeeded();
                                updateCurrency();
                                multiDormListAdapter.refreshRoomViews();
                            }
                        });
                    }
                };
                RoomLocation lockedLocation = lockedEquipmentConfigIds.get(equipmentConfigId);
                NewFurnitureSlotDialog.newInstance(equipmentConfigId, lockedLocation.costItemId,
                        lockedLocation.costAmount, unlockListener)
                        .show(getSupportFragmentManager(), "Buy new furniture slot dialog");
            } else {
                // Editing always starts on the store tab.
                equipmentConfigIdToEdit = equipmentConfigId;
                int location = getLocationFromEquipmentConfigId(equipmentConfigId);
                // The recycle button appears only when the feature is enabled and the inventory
                // can deconstruct equipment at this location.
                boolean canRecycle = core.accountStore.getInventory()
                        .canDeconstructEquipmentInLocation(location, true);
                if (core.massRecycleEnabled && canRecycle) {
                    massRecycleButton.setVisibility(View.VISIBLE);
                } else {
                    massRecycleButton.setVisibility(View.GONE);
                }
                displayStoreSelection();
            }
            updateVisiblePanels();
        } else {
            // someone else's room: show details of the item in this slot
            int itemId = equipmentItemMap.get(equipmentConfigId);
            if (itemId == 0) {
                itemId = config.defaultItemId;
                if (itemId == 0) {
                    return;
                }
            }
            ItemDetailsCommonDialog.showItemDetails(itemId, false, false, getSupportFragmentManager());
        }
        // Every path that does not return early clears the slot's tutorial arrow, so it disappears
        // after the first tap.
        equipmentTappableMap.get(equipmentConfigId).tutorialArrow.clearAnimation();
        equipmentTappableMap.get(equipmentConfigId).tutorialArrow.setVisibility(View.GONE);
    }

    /**
     * Shared by the tab, apply, slot and grid-cell handlers; see the note in onLogin.
     */
    private final Object lock = new Object();

    /**
     * Hands the image work to EquipmentHelper and then redraws the slot's pin. Once the image is
     * set, all tap areas are brought to the front so the new image view does not cover them. A
     * toast appears when the image could not be loaded for lack of memory.
     */
    public void setEquipmentImage(int itemId, int configId) {
        // Shown when the image can't be loaded for lack of memory
        final Runnable oomRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ViewRoomDetailActivity.this, ActivityUtils.tr(
                        R.string.error_out_of_mem_image), Toast.LENGTH_SHORT).show();
            }
        };

        // Keep the tap areas above the equipment images
        final Runnable onAfterSetImage = new Runnable() {
            @Override
            public void run() {
                for (RoomTappableArea area : equipmentTappableMap.values()){
                    area.bringToFront();
                }
            }
        };
        equipmentHelper.setEquipmentImage(itemId, configId, onAfterSetImage, oomRunnable);
        setTapAreaImage(configId);
    }

    // Loads the Tap Area images - this is separated so we show the "new" labels when equipment is purchased
    private void setTapAreaImage(int configId){
        EquipmentLocationConfig config = core.techTree.getEquipmentLocationConfig(configId);

        RoomTappableArea tappableArea = equipmentTappableMap.get(configId);
        // True when the slot holds a store preview, which the pin shows.
        boolean hasChanged = previewEquipmentItemMap.containsKey(configId);

        if (!isRemote) {
            int location = getLocationFromEquipmentConfigId(configId);
            // A locked slot never shows the new-item mark; its pin shows the unlock cost item and
            // amount instead, and an unlocked slot gets 0 for both.
            boolean locked = lockedEquipmentConfigIds.containsKey(configId);
            boolean newItem = !locked && core.accountStore.getInventory().getNewEquipmentCountForSlot(
                    location, 1
            ) > 0;
            RoomLocation roomLocation = lockedEquipmentConfigIds.get(configId);
            tappableArea.updatePin(
                    configId,
                    hasChanged,
                    newItem,
                    isRemote,
                    locked,
                    roomLocation == null ? 0 : roomLocation.costItemId,
                    roomLocation == null ? 0 : roomLocation.costAmount
            );
        } else {
            // Remote pins show no change, no new mark and no lock.
            tappableArea.updatePin(configId, false, false, isRemote, false, 0, 0);
        }

        // Same offset as in loadAndAdjustEquipment, so the area keeps its place over the room
        // image even when the pin was redrawn.
        int extOffset = ActivityUtils.getDisplayContentHeightPixels(displayMetrics, contentView) / 2;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tappableArea.getLayoutParams();

        params.leftMargin = (int) (config.tapAreaX * contentScale);
        params.topMargin = extOffset + (int) (config.tapAreaY * contentScale);
        tappableArea.setLayoutParams(params);
    }

    // Sets the images of all the locations
    private void updateEquipmentImagesForAllLocations() {
        for (int configId : core.techTree.getEquipmentLocationConfigs().keySet()) {
            setEquipmentImage(equipmentItemMap.get(configId), configId);
        }
    }

    /**
     * Opens mass recycling for the location of the slot being edited; it needs
     * equipmentConfigIdToEdit to be set, which is true while the button is visible.
     */
    private void showMassRecycle() {
        if (!core.massRecycleEnabled) {
            return;
        }

        int roomNumber = getCurrentRoomNumber();
        int recycleLocation = core.roomManager.getLocationFromEquipmentConfigId(roomNumber, equipmentConfigIdToEdit);

        Intent intent = new Intent(ViewRoomDetailActivity.this, MassRecycleEquipmentActivity.class);
        intent.putExtra("location", recycleLocation);
        startActivityLogged(this, intent);
    }

    // The player chose to equip an item that is used in another room:
    // unequip it there, equip it here and close the dialog.
    private void swapEquipment(final InfoAlertDialog dialog, final int newItemId,
                               final int swapWithLocationId, final int newEquipmentSlot) {
        // Two chained requests: unequip from the other room's location, then, only after that
        // succeeds, equip in the new slot. Each shows its own progress text, and the dialog stays
        // open until the second one finishes.
        core.userManager.unequipItem(newItemId, 1,
                swapWithLocationId,
                new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_unequipping)) {
                    @Override
                    public void onResult(InventoryUpdate ret) throws RemoteClient.FriendlyException {
                        if (isFinishing() || isDestroyed)
                            return;
                        core.userManager.equipItem(newItemId, 0, 0, 1,
                                newEquipmentSlot,
                                new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
                                    @Override
                                    public void onResult(InventoryUpdate ret) throws RemoteClient.FriendlyException {
                                        if (isFinishing() || isDestroyed)
                                            return;
                                        // Turns the target location back into a config id for the
                                        // equipment maps.
                                        int configId = core.roomManager.getEquipmentConfigIdByLocation(newEquipmentSlot);
                                        ArrayList<Integer> list = itemsEquippedInOtherRooms.get(newItemId);
                                        // Without a list for newItemId the maps are rebuilt from
                                        // the inventory; otherwise the first entry equal to
                                        // newItemId is removed from the list.
                                        if (list == null || list.size() <= 0) {
                                            initializeEquippedItemMaps();
                                        } else {
                                            int removeIndex = -1;
                                            for (int i = 0; i < list.size(); i++) {
                                                int value = list.get(i);
                                                if (value == newItemId) {
                                                    removeIndex = i;
                                                    break;
                                                }
                                            }
                                            itemsEquippedInOtherRooms.get(newItemId).remove(removeIndex);

                                        }
                                        // The slot now shows the item, and the stats, panels, room
                                        // list counts and grid are redrawn before the dialog
                                        // closes.
                                        equipmentItemMap.put(configId, newItemId);
                                        setEquipmentImage(newItemId, configId);
                                        updateEquipmentInfo();
                                        updateVisiblePanels();
                                        multiDormListAdapter.refreshRoomViews();
                                        ((EquipmentItemsAdapter) equipmentList.getAdapter()).notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                });
                    }
                });
    }

    // Offers to move newItemId here from the room where it is already used
    public void promptSwapEquipment(final int newItemId, final int newEquipmentSlot) {
        // Expects the item to be equipped in at least one other location known to the
        // location→room mapping; that room is named in the prompt.
        PlayerItem item = core.accountStore.getInventory().getItem(newItemId);
        List<Integer> equippedLocations = item.getEquippedLocations();

        // Retrieve location with the biggest display priority
        Map<Integer, Integer> locationToRoomMapping = core.roomManager.getLocationToRoomMapping();
        int maxDisplayPriority = -1;
        int locationToSwapFrom = 0;
        RoomView roomToSwap = null;
        for (int location : equippedLocations) {
            // The target slot itself and locations that map to no room are skipped. Example:
            // equipped at 4 (room priority 0) and 9 (priority 2) with 12 as target, the swap comes
            // from 9.
            if (location == newEquipmentSlot || !locationToRoomMapping.containsKey(location)) {
                continue;
            }
            int roomNumber = locationToRoomMapping.get(location);
            RoomView rv = core.roomManager.getRoomViewByNumber(roomNumber);
            if (rv != null && rv.displayPriority > maxDisplayPriority) {
                locationToSwapFrom = location;
                maxDisplayPriority = rv.displayPriority;
                roomToSwap = rv;
            }
        }
        String roomName = roomToSwap.roomName;

        // The prompt names the room the item would be taken from.
        String message = String.format(getResources().getString(R.string.equipment_swap_popup_message_format), roomName);

        final InfoAlertDialog swapDialog = new InfoAlertDialog(this);
        swapDialog.setTitleText(getResources().getString(R.string.default_alert_title));
        swapDialog.setMessage(message);
        final int swapFromLocation = locationToSwapFrom;
        // Confirm starts the swap; Skip just closes the prompt and leaves the item where it is.
        swapDialog.setOkButton(getResources().getString(R.string.equipment_swap_popup_equip_button), button -> {
            swapEquipment(swapDialog, newItemId, swapFromLocation, newEquipmentSlot);

        });
        swapDialog.setCancelable(true);
        swapDialog.setCancelButton(getResources().getString(R.string.equipment_swap_popup_skip_button), button -> {
            swapDialog.dismiss();
        });
        swapDialog.show();
    }

    // Also checks if player already uses a chosen item
    public boolean checkIfItemIsAvailableToEquip(int itemId, int location) {
        PlayerItem item = core.accountStore.getInventory().getItem(itemId);

        // An owned item whose inventory count is 0 has every copy equipped elsewhere, so the swap
        // prompt opens and false tells the caller to stop. An item not in the inventory, or one
        // with copies left, returns true.
        if (item != null && item.getInventoryCount() == 0) {
            promptSwapEquipment(itemId, location);

            return false;
        }

        return true;
    }

    // Shows the currency needed for the first locked slot of the current room
    public void updateCurrency() {
        // The currency button stays hidden for remote rooms and for rooms with no locked location.
        // Only the first locked location of the list sets the currency shown; the loop returns
        // after it. The text and icon are fetched only when its cost item differs from
        // nextSlotItemId.
        currencyButton.setVisibility(View.GONE);
        if (isRemote) {
            return;
        }
        RoomView roomView = getCurrentRoomView(userRoomIndex);
        List<Integer> lockedLocations = roomView.lockedLocations;
        Map<Integer, RoomLocation> roomLocations = core.techTree.getLocationsForRoom(roomView.roomNumber);
        for (Integer locationIndex : lockedLocations) {
            RoomLocation roomLocation = roomLocations.get(locationIndex);
            if (nextSlotItemId != roomLocation.costItemId) {
                nextSlotItemId = roomLocation.costItemId;
                updateCurrencyText(core.accountStore.getInventory());

                Item it = core.techTree.getItem(nextSlotItemId);
                core.mediaStore.fetchItemImage(it.getImageId(), false, currencyIcon);
            }
            currencyButton.setVisibility(View.VISIBLE);
            return;
        }

    }

    public void updateEquipmentInfo() {
        // Sums the stats of the items in the shown slots, previews included: flat items go to
        // attack and spyAttack, percentage items to the percent totals. Example: a flat item with
        // attack 10 and a percentage item with attack 5 show "+10" and "+5%". An invalid item
        // returns before any text is set.
        long attack = 0;
        long spyAttack = 0;
        long attackPercent = 0;
        long spyAttackPercent = 0;

        for (int itemId : equipmentItemMap.values()) {
            if (itemId == 0) {
                continue;
            }
            Item it = core.techTree.getItem(itemId);

            if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
                return;
            }

            if (!it.isPercentage) {
                attack += it.attack;
                spyAttack += it.spyAttack;
            } else {
                // When the ignore flag is on, percentage items add nothing outside the main dorm.
                if (core.ignorePercentEquipmentStats && getCurrentRoomNumber() != core.roomStore.getMainDormRoomNumber()) {
                    continue;
                }
                attackPercent += it.attack;
                spyAttackPercent += it.spyAttack;
            }
        }

        statAttack.setText("+" + TunaUtility.formatDecimal(attack));
        statSpyattack.setText("+" + TunaUtility.formatDecimal(spyAttack));
        statAttackPercent.setText("+" + TunaUtility.formatDecimal(attackPercent) + "%");
        statSpyttackPercent.setText("+" + TunaUtility.formatDecimal(spyAttackPercent) + "%");
    }

    public void updateBadgeCount() {
        // Shows the number of new items for the edited slot's location, hiding the badge at 0; it
        // does nothing when no slot is being edited.
        if (equipmentConfigIdToEdit != null) {
            int location = getLocationFromEquipmentConfigId(equipmentConfigIdToEdit);
            int newEquipmentCount = core.accountStore.getInventory().getNewEquipmentCountForSlot(location, 1);
            badgeContainer.setVisibility(newEquipmentCount == 0 ? View.GONE : View.VISIBLE);
            badgeNumber.setText(Integer.toString(newEquipmentCount));
        }
    }

    /**
     * No-op used as the cancel action of the not-enough dialog.
     */
    private static void ignoreClick(View v) {
    }

    public void updateVisiblePanels() {
        // The default call animates the panels.
        updateVisiblePanels(true);
    }

    public void updateVisiblePanels(boolean isVisibilityChange) {
        // Lays the screen out for the current state. View mode hides every panel and tap area and
        // lets the overlay pass touches through. Otherwise the chrome comes back and open panels
        // slide in: translationY 0 shows a panel, and the panel height pushes it off the bottom.
        // Animations last 300 ms, or 0 for the first layout.
        MiniChatView chatFrame = findViewById(R.id.mini_chat);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        View actionBar = findViewById(R.id.actionbar);

        float equipmentContent = getResources().getDimension(R.dimen.room_view_panel_height);

        long duration = isVisibilityChange ? 300L : 0L;

        boolean motionPanel = false;
        // don't show any panels that you don't care about
        if (viewMode) {
            params.topMargin = 0;
            contentView.setLayoutParams(params);
            if (actionBar != null) actionBar.setVisibility(View.GONE);
            if (chatFrame != null) chatFrame.setVisibility(View.GONE);
            statPanel.setVisibility(View.GONE);
            viewButton.setVisibility(View.GONE);
            multiDormRoomsButtonsContainer.setVisibility(View.GONE);
            // Feeds each touch to the tap detector and to the scroll view, so the room can still
            // scroll in view mode. Returning false leaves the event unconsumed.
            tappableOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View mView, MotionEvent event) {
                    detector.onTouchEvent(event);
                    contentViewWrapper.onTouchEvent(event);
                    return false;
                }
            });

            tappableOverlay.setVisibility(View.VISIBLE);

            // Hide all tap areas
            for (RoomTappableArea area : equipmentTappableMap.values()) {
                area.setVisibility(View.INVISIBLE);
            }
        } else {
            params.topMargin = -backgroundOriginalOffset;
            contentView.setLayoutParams(params);
            if (actionBar != null) actionBar.setVisibility(View.VISIBLE);
            if (chatFrame != null) chatFrame.setVisibility(View.VISIBLE);
            statPanel.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);
            multiDormRoomsButtonsContainer.setVisibility(core.multiDormRoomsEnabled ? View.VISIBLE : View.GONE);
            // The overlay is hidden here, so its touch listener no longer gets events.
            tappableOverlay.setOnClickListener(null);
            tappableOverlay.setVisibility(View.GONE);

            // Put back tap area
            for (RoomTappableArea area : equipmentTappableMap.values()) {
                area.setVisibility(View.VISIBLE);
            }

            if (equipmentConfigIdToEdit != null) {
                equipmentContainer.animate().translationY(0).setDuration(duration);
                motionPanel = true;
            }
            if (showMultiDormRooms) {
                multiDormRoomsContainer.animate().translationY(0).setDuration(duration);
                motionPanel = true;
            }
        }

        // Animate it up
        if (motionPanel) {
            // While a panel is up, the room moves up by half the panel height. Example: a 400 px
            // panel shifts it −200 px. The tutorial arrow check runs once the move ends.
            contentViewWrapper.animate().translationY(-equipmentContent / 2).setDuration(duration)
                    .withEndAction(this::showTutorialArrow);
        } else {
            // Animate it back
            contentViewWrapper.animate().translationY(0).setDuration(duration);
            equipmentContainer.animate().translationY(equipmentContent).setDuration(duration);
            multiDormRoomsContainer.animate().translationY(equipmentContent).setDuration(duration);

            // Hide "tutorial" arrow when animate down
            tutorialArrow.clearAnimation();
            tutorialArrow.setVisibility(View.GONE);
        }

        // The apply button shows the number of previews, and the stats are redrawn to match.
        showApplyButton(previewEquipmentItemMap.size());
        updateEquipmentInfo();
    }

    public boolean shouldShowLeaveCheck(boolean anyUnpaid) {
        // Only local rooms with unbought items ask before leaving.
        return anyUnpaid && !isRemote;
    }

    // Asks before leaving while unpurchased items are placed in the room
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same unpaid sum as the home action. Only the back key with unpaid items in a local room
        // shows the leave dialog; any other key goes to the superclass.
        List<String> unpaidFor = new ArrayList<String>();

        boolean hasUnpaid = false;
        long totalGoldToBuy = 0, totalPointsToBuy = 0;
        for (int itemId : equipmentItemMap.values()) {
            if (itemId == 0) {
                continue;
            }
            Item it = core.techTree.getItem(itemId);

            if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
                break;
            }
            if (core.accountStore.getInventory().getItem(itemId) == null) {
                // Not purchased yet, you're going to buy it.
                unpaidFor.add(it.name);
                totalGoldToBuy += it.cost;
                totalPointsToBuy += it.pointsCost;
                hasUnpaid = true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && shouldShowLeaveCheck(hasUnpaid)) {
            showLeaveCheckDialog(totalGoldToBuy, totalPointsToBuy);

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean hasEnoughCredits() {
        // Sums the gold and points of the previews that the inventory does not hold and compares
        // them with the bank account. Example: previews costing 300 and 200 gold against a balance
        // of 400 give false. With no previews both sums are 0.
        List<String> unpaidFor = new ArrayList<String>();
        long totalGoldToBuy = 0, totalPointsToBuy = 0;

        for (int itemId : previewEquipmentItemMap.values()) {
            if (itemId == 0) {
                continue;
            }

            Item it = core.techTree.getItem(itemId);

            if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
                break;
            }
            if (core.accountStore.getInventory().getItem(itemId) == null) {
                // Not purchased yet
                unpaidFor.add(it.name);
                totalGoldToBuy += it.cost;
                totalPointsToBuy += it.pointsCost;
            }
        }

        BankAccount account = core.accountStore.getBankAccount();

        return totalGoldToBuy <= account.getBalance() &&
                totalPointsToBuy <= account.getPoints();
    }

    // Backend method for apply.
    public void applyChanges()
    {
        // Totals the cost of every preview, owned or not. With no previews it goes straight to
        // purchaseAndEquipItems; otherwise it shows the confirmation dialog with the totals. An
        // invalid item stops the loop but still marks it unpaid, so the dialog opens.
        List<String> unpaidFor = new ArrayList<String>();

        // accumulates # points, # gold, to purchase
        long totalGoldToBuy = 0;
        long totalPointsToBuy = 0;

        boolean anyUnpaid = false;

        for (int itemId : previewEquipmentItemMap.values()) {
            if (itemId == 0) {
                continue;
            }
            Item it = core.techTree.getItem(itemId);

            if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
                anyUnpaid = true;
                break;
            }

            unpaidFor.add(it.name);
            totalGoldToBuy += it.cost;
            totalPointsToBuy += it.pointsCost;
            anyUnpaid = true;
        }

        if (!anyUnpaid) {
            showApplyDialogNoPreviewItems();
        } else {
            showApplyDialog(totalGoldToBuy, totalPointsToBuy);
        }
    }

    // Buys the previewed item of the location and equips it, or just equips an owned one
    public void purchaseAndEquipItem(final int configEquipmentId) {
        // Without a preview, equipItemHelper compares equipmentItemMap with the inventory and
        // equips or unequips to match.
        if (!previewEquipmentItemMap.containsKey(configEquipmentId)) {
            equipItemHelper(configEquipmentId);
        } else {
            final int itemId = previewEquipmentItemMap.get(configEquipmentId);
            BankAccount account = core.accountStore.getBankAccount();
            final Item it = core.techTree.getItem(itemId);

            if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
                return;
            }

            // The credit check only shows the dialog; the buy request below is sent either way.
            if (it.cost > account.getBalance() || it.pointsCost > account.getPoints()) {
                makeNotEnoughDialog();
            }
            // Buys one copy, then equips it at the slot's location. Only after the equip succeeds
            // does the item move from the preview map to the equipped state, and the room's slot
            // count go up by one.
            core.purchaseManager.buyItem(it.id, 1, new ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
                @Override
                public void onResult(JSONObject ret) throws RemoteClient.FriendlyException {
                    if (isFinishing() || isDestroyed) {
                        return;
                    }
                    PlayerItem oldItem = core.accountStore.getInventory().getItem(it.id);
                    oldItem.lastModified = SquidApplication.sharedApplication.getCurrentServerTime();
                    setTapAreaImage(configEquipmentId);

                    updateBadgeCount();
                    PlayerItem purchasedItem = core.accountStore.getInventory().getItem(it.id);
                    int location = getLocationFromEquipmentConfigId(configEquipmentId);
                    // run progress callback for equip
                    core.userManager.equipItem(purchasedItem.id, 0, 0, 1, location,
                        new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
                            @Override
                            public void onResult(InventoryUpdate ret) throws RemoteClient.FriendlyException {
                                if (isFinishing() || isDestroyed)
                                    return;
                                equipmentItemMap.put(configEquipmentId, itemId);
                                previewEquipmentItemMap.remove(configEquipmentId);
                                setEquipmentImage(itemId, configEquipmentId);
                                updateEquipmentInfo();
                                updateVisiblePanels();
                                modifyEquippedItemCountForRoom(1);
                                multiDormListAdapter.refreshRoomViews();
                            }
                        });
                }
            });
        }
    }

    public void purchaseAndEquipItems() {
        // Credits are checked once for all previews together before any request is sent.
        if (!hasEnoughCredits()) {
            makeNotEnoughDialog();
            return;
        }
        // Each call starts its own requests. The editor is closed and the slots are redrawn right
        // away, before the server answers; the callbacks redraw again when it does.
        for (int configEquipmentId : previewEquipmentItemMap.keySet()) {
            purchaseAndEquipItem(configEquipmentId);
        }
        equipmentConfigIdToEdit = null;
        updateVisiblePanels();
        updateEquipmentInfo();
        for (int configEquipmentId : equipmentItemMap.keySet()) {
            setEquipmentImage(equipmentItemMap.get(configEquipmentId), configEquipmentId);
        }
    }

    public void makeNotEnoughDialog() {
        // Confirm opens the points store; cancel does nothing.
        ActivityUtils.showConfirmationDialog(this, getResources().getString(R.string.marketplace_no_ec_message),
            R.string.marketplace_no_ec_ok, R.string.marketplace_no_ec_cancel, this::openPointsStore, ViewRoomDetailActivity::ignoreClick);

    }

    private void openPointsStore(View view) {
        Intent intent = ActivityUtils.appIntent(PointsStoreCommonActivity.class);
        // Asks the points store to open its currency section and clears the activities above it.
        intent.putExtra("open_ec", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityLogged(this, intent);
    }

    private void OnApplyButtonClicked() {
        applyChanges();
    }

    public void onPetsButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showOwnPets(this);
    }

    public void onRoomButtonClicked(View button) {
        hamburgerMenuButtonClickEffect(button);
        showRoom(this);
    }

    /**
     * Caps the amount at what is left under the item's maximum. Example: maxCount 5 with 2 owned
     * caps the picker at 3. A maxCount of 0 means no cap.
     */
    public void showItemPicker(Item it) {
        Inventory inv = core.accountStore.getInventory();
        PlayerItem oldItem = inv.getItem(it.id);
        int alreadyPurchased = oldItem == null ? 0 : oldItem.getCount();
        Intent intent = null;
        // Limit the amount to what is left under the item's maximum
        if (it.maxCount > 0) {
            intent = ChooseItemAmountCommonActivity.createIntent(it.id,
                    it.maxCount - alreadyPurchased, true);
        } else {
            intent = ChooseItemAmountCommonActivity.createIntent(it.id, true);
        }

        startActivityForResultLogged(this, intent, BUY_AMOUNT_REQUEST);
    }

    /**
     * Buys the chosen amount. On success it stamps the inventory item with the server time,
     * redraws the edited slot's pin and refreshes the badge.
     */
    public void purchaseItem(final int itemId, int amount) {
        BankAccount account = core.accountStore.getBankAccount();
        final Item it = core.techTree.getItem(itemId);

        if (ActivityUtils.promptRestartIfItemInvalid(this, it)) {
            return;
        }

        // The not-enough dialog is shown, and the buy request is still sent.
        if (it.cost > account.getBalance() || it.pointsCost > account.getPoints()) {
            makeNotEnoughDialog();
        }

        core.purchaseManager.buyItem(it.id, amount, new ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
            @Override
            public void onResult(JSONObject ret) throws RemoteClient.FriendlyException {
                if (isFinishing() || isDestroyed) {
                    return;
                }

                // Update the last modified time
                PlayerItem obtainedItem = core.accountStore.getInventory().getItem(it.id);
                obtainedItem.lastModified = SquidApplication.sharedApplication.getCurrentServerTime();

                if (equipmentConfigIdToEdit != null) {
                    setTapAreaImage(equipmentConfigIdToEdit);
                }
                updateBadgeCount();
            }
        });
    }

    /**
     * Discard finishes the activity and drops the previews; Stay only closes the dialog. The texts
     * are set in the create callback because the views exist only after the dialog is built.
     */
    public void showLeaveCheckDialog(long totalGoldToBuy, long totalPointsToBuy) {
        final LayoutContainerDialog applyDialog = new LayoutContainerDialog(this,
                R.layout.apply_dialog_content);
        applyDialog.addButton("Discard", view -> finish(), ata.squid.common.R.drawable.bt_grey_normal);
        applyDialog.addButton("Stay", v -> applyDialog.dismiss(), ata.squid.common.R.drawable.bt_green_normal);

        applyDialog.setOnCreateCallback(new LayoutContainerDialog.OnCreateCallback() {
                @Override
                public void OnCreateCalled() {
                        // Constructed at this point
                        ((TextView)applyDialog.findViewById(R.id.apply_dialog_text))
                                .setText("Are you sure you want to leave?");
                        ((TextView)applyDialog.findViewById(R.id.apply_dialog_balance))
                                .setText(TunaUtility.formatDecimal(totalGoldToBuy));
                        ((TextView)applyDialog.findViewById(R.id.apply_dialog_points))
                                .setText(TunaUtility.formatDecimal(totalPointsToBuy));
                }
            });
        applyDialog.show();
    }

    public void showApplyDialog(final long finalGoldCost, final long finalPointsCost) {
        // Yes closes the dialog and starts purchaseAndEquipItems, which checks the credits again
        // before buying.
        final LayoutContainerDialog applyDialog = new LayoutContainerDialog(this,
                R.layout.apply_dialog_content);
        applyDialog.addButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyDialog.dismiss();
            }
        }, ata.squid.common.R.drawable.bt_grey_normal);
        applyDialog.addButton("Yes!", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyDialog.dismiss();
                purchaseAndEquipItems();
            }
        }, ata.squid.common.R.drawable.bt_green_normal);

        // This will get called while the view is being inflated
        applyDialog.setOnCreateCallback(new LayoutContainerDialog.OnCreateCallback(){
            @Override
            public void OnCreateCalled(){
                // Constructed at this point
                TextView balance = applyDialog.findViewById(R.id.apply_dialog_balance);
                balance.setText(TunaUtility.formatDecimal(finalGoldCost));

                TextView points = applyDialog.findViewById(R.id.apply_dialog_points);
                points.setText(TunaUtility.formatDecimal(finalPointsCost));
            }
        });

        applyDialog.show();
    }

    public void showApplyDialogNoPreviewItems() {
        purchaseAndEquipItems();
    }

    private void updateCurrencyText(Inventory inv) {
        // Owned count of the cost item for the next slot unlock, shown as 0 when none is owned.
        PlayerItem slotPlayerItem = inv.getItem(nextSlotItemId);
        currencyText.setText(TunaUtility.formatDecimal(slotPlayerItem == null ? 0L : slotPlayerItem.getCount()));
    }

    /**
     * Fills the grid with the owned items that fit the edited slot, one per base id: the highest
     * owned level when any copy is in the inventory, else the highest level. Items without a level
     * are listed as they are. The item equipped at this location replaces its base id's entry.
     * Example: base 7 at levels 1–3 with only level 2 in stock shows level 2, but if level 1 is
     * equipped here, level 1 is shown.
     */
    public void displayOwnedSelection() {
        // Don't show unless there's a equipment item selected
        if (equipmentConfigIdToEdit == null)
            return;

        shopTab.setBackgroundResource(ata.squid.common.R.drawable.room_tab_background_pressed);
        shopTabText.setTextColor(getResources().getColor(R.color.white));
        shopTabText.setStroke(contentScale * 3, getResources().getColor(R.color.black));

        equipmentListContainer.bringToFront();
        ownedTab.bringToFront();
        ownedTab.setBackgroundResource(ata.squid.common.R.drawable.room_tab_background);
        ownedTabText.setTextColor(getResources().getColor(R.color.black));
        ownedTabText.setStroke(0, 0);
        int locationId = getLocationFromEquipmentConfigId(equipmentConfigIdToEdit);

        // Go through everything, pick just one of each base item
        List<Item> validItems = core.accountStore.getInventory().getValidEquipmentItemsByLocation(
                locationId, true
        );
        List<Item> itemsWithoutLevel = new ArrayList<>();

        Map<Integer, Item> bestItemByBaseId = new HashMap<>();
        Map<Integer, Item> mostOwnedItemByBaseId = new HashMap<>();

        Item currentItem = null;
        for (Item item : validItems) {
            PlayerItem instance = core.accountStore.getInventory().getItem(item.id);

            // Find current equipped item by location so we can move it to front
            if (instance != null
                    && instance.getEquippedLocations().contains(locationId)) {
                currentItem = item;
            }

            if (item.level == null) {
                // items without levels are added directly
                itemsWithoutLevel.add(item);
                continue;
            }
            Integer baseId = item.baseId == null ? item.id : item.baseId;

            Item foundItem = bestItemByBaseId.get(baseId);

            // Keeps the highest level seen for each base id.
            if (foundItem == null || foundItem.level < item.level) {
                bestItemByBaseId.put(baseId, item);
            }

            // Only items with copies in the inventory compete for the most-owned entry.
            if (instance == null || instance.getInventoryCount() <= 0) {
                continue;
            }

            foundItem = mostOwnedItemByBaseId.get(baseId);

            if (foundItem == null || foundItem.level < item.level) {
                mostOwnedItemByBaseId.put(baseId, item);
            }
        }

        // Prefer the highest owned level over the highest level
        for (Integer baseId: mostOwnedItemByBaseId.keySet()) {
            bestItemByBaseId.put(baseId, mostOwnedItemByBaseId.get(baseId));
        }

        // The equipped item always represents its base id
        if (currentItem != null) {
            int baseId = currentItem.baseId == null ? currentItem.id : currentItem.baseId;

            bestItemByBaseId.remove(baseId);
            bestItemByBaseId.put(baseId, currentItem);
        }

        List<Item> itemsToShow = new ArrayList<>(bestItemByBaseId.values());
        itemsToShow.addAll(itemsWithoutLevel);

        // update the new equipment set if we're on a new equipment list location
        if (newEquipmentListLocation != equipmentConfigIdToEdit) {
            newEquipmentListLocation = equipmentConfigIdToEdit;
            // get the equipment set
            newEquipmentSet = core.accountStore.getInventory().getNewEquipmentForSlot(locationId, 1);
        }

        // Prioritize the new item to the front top of list
        for (int i = 0; i < itemsToShow.size(); i++) {
            if (itemsToShow.get(i).id == equipmentItemMap.get(equipmentConfigIdToEdit)) {

                // remove the item from the new items set, if they've already picked it
                newEquipmentSet.remove(itemsToShow.get(i).id);

                Collections.swap(itemsToShow, i, 0);
                break;
            }
        }

        // The item equipped at the edited slot sorts first, then the rest in reverse of Item's
        // natural order. The equipped item is looked up again from the inventory on every
        // comparison.
        Collections.sort(itemsToShow, (lhs, rhs) -> {
            int lhsPriority = 0;
            int rhsPriority = 0;

            PlayerItem playerItem = core.accountStore.getInventory().getEquippedEquipmentItemAtLocation(equipmentConfigIdToEdit);
            if (playerItem != null) {
                if (lhs.id == playerItem.id){
                    lhsPriority = 1;
                }
                if (rhs.id == playerItem.id) {
                    rhsPriority = 1;
                }
            }
            if (lhsPriority == 1 || rhsPriority == 1) {
                return rhsPriority - lhsPriority;
            }
            return rhs.compareTo(lhs);
        });

        // One adapter serves both tabs; switching tabs flips isOwned and replaces its contents.
        if (equipmentList.getAdapter() == null) {
            equipmentList.setAdapter(
                    new EquipmentItemsAdapter(
                            new ArrayList<>(), true));
        }
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).setIsOwned(true);
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).clearContents();
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).updateContents(itemsToShow);
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).notifyDataSetChanged();
        equipmentList.clearChoices();

        // Remembered so the owned tab reopens if the screen is set up again.
        showingStoreSelection = false;

        // Hide the badge container
        badgeContainer.setVisibility(View.GONE);

        // Mark the new equipment of this location as seen
        fakeUpdateLocationLatest(locationId);

        // Also sends the checked time of this location in world 1 to the server.
        core.userManager.updateEquipmentSisterLocationsCheckedTime(
                1, locationId, null
        );

        // update the image of the tap area
        boolean viewedItemHasChanged = previewEquipmentItemMap.containsKey(equipmentConfigIdToEdit);
        // The pin loses its new mark, since the items have now been seen.
        equipmentTappableMap.get(equipmentConfigIdToEdit).updatePin(
                equipmentConfigIdToEdit,
                viewedItemHasChanged,
                false,
                isRemote,
                false,
                0,
                0);

        // Make invisible this tutorial arrow
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == MiniTutorial.ENTRY) {
            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.FURNITURE, FurnitureQuestline.FURNITURE_FIRST_OWNED_TAB);
            tutorialArrow.clearAnimation();
            tutorialArrow.setVisibility(View.GONE);
        } else if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.EQUIP_FURNITURE) == MiniTutorial.ENTRY) {
            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.EQUIP_FURNITURE, EquipFurnitureQuestline.EQUIP_FURNITURE_FIRST_OWNED_TAB);
            tutorialArrow.clearAnimation();
            tutorialArrow.setVisibility(View.GONE);
        }


        // chat after this tab
        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == FurnitureQuestline.FURNITURE_FIRST_OWNED_TAB) {
            // Shows the tutorial guide's line for the owned tab once the furniture tutorial
            // reaches that step.
            tutorialDialogueView.setAvatar(ata.squid.common.R.drawable.npc_kiran_tuto_stroke);
            tutorialDialogueView.setSpeechTitle("Kiran");
            tutorialDialogueView.clearSpeechContent();
            tutorialDialogueView.addSpeechContent(getResources().getString(R.string.tutorial_furniture_kiran_owned_tab));

            // Listener with empty callbacks; the dialogue needs one to start.
            tutorialDialogueView.viewListener = new TutorialDialogueView.TutorialDialogueViewListener() {
                @Override
                public void beginningOfScreenClickAnimation() {
                }

                @Override
                public void introAnimationFinished() {
                }
            };
            tutorialDialogueView.start();
        }
    }

    /**
     * Sets the location's last-checked time in the local inventory to the newest equipment change
     * time for world 1, without a server call.
     */
    public void fakeUpdateLocationLatest(int location) {
        // Update the last checked time of the location locally
        long newTime = core.accountStore.inventory.getMostRecentModifiedEquipTime(
                1, location);

        EquipmentSlot locationSlot = new EquipmentSlot();
        locationSlot.lastChecked = newTime;
        locationSlot.world = 1;
        locationSlot.location = location;

        core.accountStore.getInventory().updateEquipmentLocationLatest(locationSlot);
    }

    /**
     * Kept in a field so onPause removes the same instance that onLogin added.
     */
    private final PropertyChangeListener roomViewsSetListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            onRoomViewsChanged(evt);
        }
    };

    private void onRoomViewsChanged(PropertyChangeEvent evt) {
        multiDormListAdapter.refreshRoomViews();
    }

    // for gridview cells
    public static class ViewHolder {
        @Injector.InjectView(R.id.equipment_cell_item_image) public ImageView image;
        @Injector.InjectView(R.id.equipment_cell_label) public ImageView label;
        @Injector.InjectView(R.id.equipment_cell_ribbon) public ImageView ribbon;
        @Injector.InjectView(R.id.equipment_cell_count) public TextView ribbonLabel;
        @Injector.InjectView(R.id.dotted_line_top) public ImageView topDottedLine;
        @Injector.InjectView(R.id.equipment_cell_cost_text) public MagicTextView costText;
        @Injector.InjectView(R.id.equipment_cell_cost_image) public ImageView costIcon;
        /**
         * Press-scale spring, created on the first bind of the cell's view.
         */
        Spring spring;
    }

    /**
     * Grid adapter used by both tabs; isOwned switches between the owned layout and the store
     * layout.
     */
    public class EquipmentItemsAdapter extends AmazingAdapter<ViewHolder, Item> {

        // We are either in the store or inventory context, we have the same adapter for both
        boolean isOwned;

        public EquipmentItemsAdapter(List<Item> items, boolean forOwnedItems) {
            super(
                ViewRoomDetailActivity.this,
                R.layout.room_change_equipment_item,
                ViewHolder.class,
                items);

            isOwned = forOwnedItems;
        }

        public List<Item> getContentList() {
            return contentList;
        }

        public boolean getIsOwned() {
            return isOwned;
        }

        public void setIsOwned(boolean iso) {
            isOwned = iso;
        }

        @Override
        public void bindView(int position, final Item item, final View view, final ViewGroup parent, final ViewHolder holder) {

            // Determine if this is the equipped or previewed item here
            boolean isSelected = false;
            int baseId = (item.baseId == null) ? item.id : item.baseId;

            // Example: base 7 is equipped in room 2 while room 1 is shown, so every owned cell of
            // base 7 here shows as in use.
            if (isOwned && itemsEquippedInOtherRooms.containsKey(baseId) && !itemsEquippedInOtherRooms.get(baseId).isEmpty()) {
                isSelected = true;
            } else if (isOwned && equipmentItemMap.get(equipmentConfigIdToEdit) == item.id
                    && !previewEquipmentItemMap.containsKey(equipmentConfigIdToEdit
                )) {
                // Only if it's equipped in your inventory
                isSelected = true;
            } else if (!isOwned && previewEquipmentItemMap.containsKey(equipmentConfigIdToEdit)
                    && previewEquipmentItemMap.get(equipmentConfigIdToEdit) == item.id) {
                // Previewed from the store
                isSelected = true;
            }

            if (isSelected) {
                // Only sets checked to true; clearChoices in the tab methods resets the others.
                equipmentList.setItemChecked(position, isSelected);
            }
            // The dotted line shows only on the first row, whose positions are below the column
            // count.
            holder.topDottedLine.setVisibility(
                    (equipmentList.getNumColumns() <= position) ? View.GONE : View.VISIBLE);

            // Cells show the base item's image, so every level shares one picture.
            if (item.baseId == null) {
                core.mediaStore.fetchItemImage(item.id, true, holder.image);
            } else {
                core.mediaStore.fetchItemImage(item.baseId, true, holder.image);
            }

            // Owned selected cells get the in-use label; new items get the exclamation mark, moved
            // down and right by 18; every other cell has no label.
            if (isSelected && isOwned) {
                holder.label.setTranslationY(0);
                holder.label.setTranslationX(0);
                holder.label.setImageResource(R.drawable.room_label_using);
            } else if (newEquipmentSet.contains(item.id)) {
                holder.label.setTranslationY(18);
                holder.label.setTranslationX(18);
                holder.label.setImageResource(ata.squid.common.R.drawable.icon_exclamation);
            } else {
                // Hide label for new equipment you already checked
                holder.label.setImageResource(0);
            }

            holder.costText.setVisibility(isOwned ? View.INVISIBLE : View.VISIBLE);
            holder.costIcon.setVisibility(isOwned ? View.INVISIBLE : View.VISIBLE);

            // hide the label unless you need to show it (same labels)
            holder.ribbon.setVisibility(View.INVISIBLE);
            holder.ribbonLabel.setTextColor(getResources().getColor(R.color.dorm_room_black));
            holder.ribbonLabel.setGravity(Gravity.RIGHT);

            // The owned count adds up the inventory counts of every level of the base. Example: 2
            // copies of level 1 and 1 of level 3 show "x3". Items without a base id show "x1".
            if (isOwned){

                // Sums up all of the owned items that are the same base type
                int count = 0;
                if (item.baseId == null) {
                    count = 1;
                } else {
                    for (Item it : core.techTree.getItemsWithBaseId(item.baseId)){

                        PlayerItem playerItem = core.accountStore.getInventory().getItem(it.id);

                        if (playerItem != null) {
                           count += playerItem.getCount();
                        }
                    }
                }

                holder.ribbonLabel.setText(String.format("x%d", count));
                holder.costText.setVisibility(View.VISIBLE);

                holder.costText.setTextColor(getResources().getColor(R.color.dorm_room_black));
                holder.costIcon.setVisibility(View.GONE);

                // A missing level shows as 1. The selected cell shows its level, and the others
                // "Max Level", since the list keeps the top level of each base.
                int level = item.level == null ? 1 : item.level;
                if (isSelected) {
                    holder.costText.setText("Level " + String.valueOf(level));
                    holder.costText.setTextColor(Color.WHITE);
                } else {
                    holder.costText.setText("Max Level " + String.valueOf(level));
                    holder.costText.setTextColor(getResources().getColor(R.color.gray_text_color));
                }
            } else {


                // show the remaining time label if applicable
                long endTime = item.activeEndDate != null ? item.activeEndDate -
                        SquidApplication.sharedApplication.getCurrentServerTime() : 0;

                // A recommendation takes the ribbon over a time limit; items with neither show no
                // ribbon.
                if (item.recommended) {
                    holder.ribbonLabel.setText("Top Pick");
                    holder.ribbonLabel.setGravity(Gravity.CENTER);
                    holder.ribbonLabel.setTextColor(Color.WHITE);
                    holder.ribbon.setImageResource(ata.squid.common.R.drawable.icon_orange_ribbon);
                    holder.ribbon.setVisibility(View.VISIBLE);
                }
                else if (endTime > 0) {
                    holder.ribbonLabel.setText(Utility.formatApproxTime(endTime));
                    holder.ribbonLabel.setGravity(Gravity.CENTER);
                    holder.ribbonLabel.setTextColor(Color.WHITE);
                    holder.ribbon.setImageResource(ata.squid.common.R.drawable.icon_ribbon);
                    holder.ribbon.setVisibility(View.VISIBLE);
                } else {
                    holder.ribbonLabel.setText("");
                    holder.ribbon.setVisibility(View.INVISIBLE);
                }
                // A gold price is shown when there is one; the points price only when the gold
                // cost is 0.
                if (item.cost > 0) {
                    
                    holder.costText.setText(TunaUtility.formatDecimal(item.cost));
                    holder.costText.setTextColor(getResources().getColor(R.color.green_text));
                    holder.costIcon.setImageResource(ata.squid.common.R.drawable.icon_cash_small);
                } else if (item.pointsCost > 0) {
                    
                    holder.costText.setText(TunaUtility.formatDecimal(item.pointsCost));
                    holder.costText.setTextColor(getResources().getColor(R.color.orange));
                    holder.costIcon.setImageResource(ata.squid.common.R.drawable.icon_ec_small);
                }
            }

            // Keep this consistent regardless of event
            holder.ribbonLabel.setVisibility(View.VISIBLE);

            view.setBackgroundResource(isOwned ? R.drawable.owned_furniture_item_background :
                    R.drawable.store_furniture_item_background);

            // Init the scale spring to be 0-1, and set the touch events
            if(holder.spring == null) {
                holder.spring = springSystem.createSpring()
                        .setSpringConfig(new SpringConfig(87, 5));

                holder.spring.addListener(new SimpleSpringListener() {

                    @Override
                    public void onSpringUpdate(Spring spring) {

                        // shrink the cell while pressed, but not below 90%
                        float horizontalScale = Math.max(0.9f, (float) SpringUtil.mapValueFromRangeToRange(
                                (float) spring.getCurrentValue(), 0, 1, 1, 0.8));

                        view.setScaleX(horizontalScale);
                        view.setScaleY(horizontalScale);
                    }
                });

                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Pressed
                                holder.spring.setEndValue(1);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Finger up
                                holder.spring.setEndValue(0);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                holder.spring.setEndValue(0);
                                break;
                        }
                        // Returns false, so click and long-click handling still run after the
                        // spring is moved.
                        return false;
                    }
                });
            }

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isOwned) {
                        // Owned rooms open the item list for variants of the item; items without a
                        // base id do nothing when long-pressed, apart from resetting the spring.
                        if (item.baseId != null) {
                            if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == FurnitureQuestline.FURNITURE_FIRST_OWNED_TAB) {
                                MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.FURNITURE, FurnitureQuestline.FURNITURE_FIRST_CRAFTING);
                            }

                            Intent launchIntent = new Intent(ViewRoomDetailActivity.this, EquipmentItemsListActivity.class);
                            launchIntent.putExtra("item_id", item.id);
                            launchIntent.putExtra("location", getLocationFromEquipmentConfigId(equipmentConfigIdToEdit));

                            // Lookup is by base id, so all variants share one list of items equipped in other
                            // rooms. An empty list is sent instead of null, so the extra is always present.
                            ArrayList<Integer> equippedIds = itemsEquippedInOtherRooms.get(item.baseId);
                            if (equippedIds == null) {
                                equippedIds = new ArrayList<Integer>();
                            }
                            launchIntent.putExtra("items_in_other_rooms", equippedIds);
                            startActivity(launchIntent);
                        }
                    } else {
                        // A store long-press opens the details dialog, whose buttons buy one copy
                        // or open the amount picker.
                        ItemDetailsDialogWithBuyButton.instance(
                                item.id,
                                v1 -> purchaseItem(item.id, 1),
                                v1 -> showItemPicker(item)
                        ).show(getSupportFragmentManager(), String.valueOf(item.id));
                    }
                    // Runs on both paths, resetting the press animation; returning true consumes the long-press.
                    holder.spring.setEndValue(0.0D);
                    return true;
                }
            });

            // Selection at bind time; the click flips the cell's checked state from it.
            final boolean isShowingEquipment = isSelected;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing unless a slot is being edited. On the owned tab, tapping
                    // the shown item empties the slot, and any other item is equipped if a copy is
                    // free; both go to the server at once through purchaseAndEquipItem. On the
                    // store tab the tap toggles the item's preview without buying it.
                    synchronized (lock) {
                        if (equipmentConfigIdToEdit != null) {
                            int insertId = item.id;

                            newEquipmentSet.remove(insertId);

                            int locationId = getLocationFromEquipmentConfigId(equipmentConfigIdToEdit);
                            PlayerItem playerItem = core.accountStore.getInventory().getEquippedEquipmentItemAtLocation(locationId);
                            if (isOwned) {
                                // owned items are equipped right away
                                previewEquipmentItemMap.remove(equipmentConfigIdToEdit);
                                if (equipmentItemMap.get(equipmentConfigIdToEdit) == insertId) {
                                    equipmentItemMap.put(equipmentConfigIdToEdit, 0);
                                } else {
                                    // The item that the inventory already has equipped here skips
                                    // the check; any other item without a free copy opens the swap
                                    // prompt and the click stops there.
                                    if (playerItem != null && insertId == playerItem.id) {
                                    } else if (!checkIfItemIsAvailableToEquip(insertId, locationId)) {
                                        return;
                                    }
                                    equipmentItemMap.put(equipmentConfigIdToEdit, insertId);
                                }
                                purchaseAndEquipItem(equipmentConfigIdToEdit);

                            } else {
                                // in purchase mode, toggle the preview
                                if (previewEquipmentItemMap.containsKey(equipmentConfigIdToEdit) &&
                                    previewEquipmentItemMap.get(equipmentConfigIdToEdit) == insertId) {
                                    previewEquipmentItemMap.remove(equipmentConfigIdToEdit);
                                    int itemIdAfterRemovingPreviewItem = 0;
                                    if (playerItem != null) {
                                        itemIdAfterRemovingPreviewItem = playerItem.id;
                                    }
                                    equipmentItemMap.put(equipmentConfigIdToEdit, itemIdAfterRemovingPreviewItem);
                                } else {
                                    previewEquipmentItemMap.put(equipmentConfigIdToEdit, insertId);
                                    equipmentItemMap.put(equipmentConfigIdToEdit, insertId);
                                }
                                updateEquipmentInfo();
                            }
                            updateVisiblePanels();
                            setEquipmentImage(equipmentItemMap.get(equipmentConfigIdToEdit), equipmentConfigIdToEdit);
                            equipmentList.setItemChecked(position, !isShowingEquipment);
                            notifyDataSetChanged();
                        }
                    }
                }

            });
        }

    }

    /**
     * Draggable room list that loads its rooms from a FetchRoomView, local or remote, on each
     * call. Room numbers serve as row ids, so a drag keeps each row tied to its room.
     */
    public class MultiDormListAdapter extends GenericDraggableItemAdapter<RoomView> {
        FetchRoomView roomViews;

        public MultiDormListAdapter(FetchRoomView roomViews) {
            // The first load fills the list; refreshRoomViews replaces it with a later load.
            super(roomViews.load(), R.layout.multidorm_list_cell);
            this.roomViews = roomViews;
        }

        @Override
        public long getUniqueItemId(int position) {
            return roomViews.load().get(position).roomNumber;
        }

        public void refreshRoomViews() {
            setItemList(roomViews.load());
        }
        /**
         * Example: a room with 6 locations, 2 locked and 3 equipped shows slots_used_info with (3,
         * 4). Rooms missing from the count map show 0 used.
         */
        public void updateDisplayedSlotCount(TextView numSlotsUsed, int position) {
            RoomView roomView = roomViews.load().get(position);
            Map<Integer, RoomLocation> allRoomLocations = core.techTree.getLocationsForRoom(roomView.roomNumber);
            int numLockedSlots = roomView.lockedLocations.size();
            int numFreeSlots = allRoomLocations.size() - numLockedSlots;
            int numSlotsInUse = numEquippedItemsPerRoom.containsKey(roomView.roomNumber) ?
                numEquippedItemsPerRoom.get(roomView.roomNumber) : 0;
            CharSequence slotsUsedString = ActivityUtils.tr(R.string.slots_used_info, numSlotsInUse, numFreeSlots);
                
            numSlotsUsed.setText(slotsUsedString);
        }

        @Override
        @CallSuper
        public void onBindViewHolder(@NonNull GenericDraggableItemAdapter.GenericDraggableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            View cellRoot = holder.getContentView();
            TextView displayNumberText = cellRoot.findViewById(R.id.display_number_text);
            TextView dormNameText = cellRoot.findViewById(R.id.dorm_name_text);
            TextView visitButton = cellRoot.findViewById(R.id.visit_button);
            TextView numSlotsUsed = cellRoot.findViewById(R.id.num_slots_text);
            View editNameButton = cellRoot.findViewById(R.id.edit_name_button);
            View mainDormBanner = cellRoot.findViewById(R.id.main_room_banner);
            RoomView roomView = roomViews.load().get(position);

            updateDisplayedSlotCount(numSlotsUsed, position);
            dormNameText.setText(roomView.roomName);

            // These are 1-indexed
            displayNumberText.setText(Integer.toString(position + 1));

            // The row of the room already shown cannot be visited; the name edit is hidden in
            // remote rooms.
            visitButton.setEnabled(userRoomIndex != position);
            editNameButton.setVisibility(isRemote ? View.GONE : View.VISIBLE);
            mainDormBanner.setVisibility(roomView.roomNumber == core.roomManager.getMainDormRoomNumber() ? View.VISIBLE : View.INVISIBLE);

            // Position when the row was bound; the handlers below use it even if the row moves
            // later.
            final int adapterPosition = holder.getBindingAdapterPosition();

            visitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pending order is committed before switching, so the index matches the
                    // order sent to the server; refreshing the list updates which visit button is
                    // disabled.
                    userRoomIndex = adapterPosition;
                    commitRoomOrderChange();
                    onUserRoomIndexUpdated();
                    refreshRoomViews();
                }
            });

            editNameButton.setOnClickListener(view -> editRoomName(adapterPosition));
        }

    }

    /**
     * Supplies the current room list to MultiDormListAdapter on each call.
     */
    public interface FetchRoomView {
        List<RoomView> load();
    }

    /**
     * Commits the pending order, then opens the rename screen for the room at this index; a remote
     * room does nothing.
     */
    public void editRoomName(int index) {
        if (isRemote) {
            return;
        }
        commitRoomOrderChange();
        RoomView roomView = getCurrentRoomView(index);

        Intent intent = new Intent(this, ChangeRoomNameActivity.class);
        intent.putExtra("room_number", roomView.roomNumber);
        startActivityLogged(this, intent);
    }

    public void equipItemHelper(final int configEquipmentId) {
        // Makes the server match equipmentItemMap for one slot. A 0 with an item equipped unequips
        // it; a different id equips the new item; the same id, or 0 with nothing equipped, sends
        // nothing. Each success updates the slot, the stats, the panels and the room's slot count
        // by ±1.
        int newItemId = equipmentItemMap.get(configEquipmentId);

        final int location = getLocationFromEquipmentConfigId(configEquipmentId);
        PlayerItem oldItem = core.accountStore.getInventory().getEquippedEquipmentItemAtLocation(location);

        // Selected nothing, it's a blank
        if (newItemId == 0 && oldItem != null) {
            // If unequipping, then make the cell label blank
            core.userManager.unequipItem(oldItem.id, 1,
                location, new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_unequipping)) {
                        @Override
                        public void onResult(InventoryUpdate ret) throws RemoteClient.FriendlyException {
                            if (isFinishing()||isDestroyed)
                                return;
                            equipmentItemMap.put(configEquipmentId, 0);
                            setEquipmentImage(0, configEquipmentId);
                            updateEquipmentInfo();
                            updateVisiblePanels();
                            modifyEquippedItemCountForRoom(-1);
                            multiDormListAdapter.refreshRoomViews();
                        }

                    });

        } else if (oldItem == null || oldItem.id != newItemId) {
            core.userManager.equipItem(newItemId, 0, 0, 1,
                location, new ProgressCallback<InventoryUpdate>(ActivityUtils.tr(R.string.equipment_equipping)) {
                    @Override
                    public void onResult(InventoryUpdate ret) throws RemoteClient.FriendlyException {
                        if (isFinishing()||isDestroyed)
                            return;
                        equipmentItemMap.put(configEquipmentId, newItemId);
                        setEquipmentImage(newItemId, configEquipmentId);
                        updateEquipmentInfo();
                        updateVisiblePanels();
                        modifyEquippedItemCountForRoom(1);
                        multiDormListAdapter.refreshRoomViews();
                    }
                });
        }
    }

    /**
     * Changes the equipped count of the shown room; rooms missing from the count map are left
     * alone.
     */
    private void modifyEquippedItemCountForRoom(int delta) {
        RoomView roomView = getCurrentRoomView(userRoomIndex);
        if (numEquippedItemsPerRoom.containsKey(roomView.roomNumber)) {
            int current = numEquippedItemsPerRoom.get(roomView.roomNumber);
            numEquippedItemsPerRoom.put(roomView.roomNumber, current + delta);
        }
    }

    /**
     * Fills the grid with the active, priced items for the edited slot's location and marks those
     * the recommender lists for it. It sorts them with recommended items first, then by end time.
     * The new-item set is emptied, so store cells never show the exclamation mark.
     * newEquipmentListLocation is reset, so the next owned tab loads the set again.
     */
    public void displayStoreSelection() {
        if (equipmentConfigIdToEdit == null)
            return;

        ownedTab.setBackgroundResource(ata.squid.common.R.drawable.room_tab_background_pressed);
        ownedTabText.setTextColor(getResources().getColor(R.color.white));
        ownedTabText.setStroke(contentScale * 3, getResources().getColor(R.color.black));

        equipmentListContainer.bringToFront();
        shopTab.bringToFront();
        shopTab.setBackgroundResource(ata.squid.common.R.drawable.room_tab_background);
        shopTabText.setTextColor(getResources().getColor(R.color.black));
        shopTabText.setStroke(0, 0);

        int locationId = getLocationFromEquipmentConfigId(equipmentConfigIdToEdit);
        ImmutableList<Item> items = core.techTree.getActiveEquipmentForLocation(locationId);

        // keep only active items that can be bought
        List<Item> validItems = new ArrayList<>(
            Collections2.filter(items, ViewRoomDetailActivity::isActiveAndPriced)
        );

        // mark the recommended items
        List<Integer> recommendedItems = null;
        if (core.recommenderStore.hasLoadedRecommendedEquipments()) {
            recommendedItems = core.recommenderStore.getRecommendedEquipments().get(locationId);
        }
        if (recommendedItems != null) {
            for (int i = 0; i < validItems.size(); i++) {
                Item item = validItems.get(i);

                int foundIndex = recommendedItems.indexOf(item.id);
                if (foundIndex >= 0) {
                    // Only sets the flag; items not in the list keep whatever flag they already
                    // had.
                    item.recommended = true;
                }
            }
        }

        // Recommended first, in recommendation order, then by end time
        final List<Integer> recommendedOrder = recommendedItems;
        // Example: recommendations [30, 10] with both items in the list put 30 before 10. Items
        // the sort finds equal in the other ways fall back to recommendation order only when both
        // are recommended.
        Collections.sort(validItems, (lhs, rhs) -> {
            int result = sortStoreItems(lhs, rhs);
            if (result == 0 && recommendedOrder != null && lhs.recommended && rhs.recommended) {
                result = Integer.compare(recommendedOrder.indexOf(lhs.id), recommendedOrder.indexOf(rhs.id));
            }
            return result;
        });

        if (equipmentList.getAdapter() == null) {
            equipmentList.setAdapter(
                new EquipmentItemsAdapter(
                    new ArrayList<>(), false)
            );
        }
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).setIsOwned(false);
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).clearContents();
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).updateContents(validItems);
        ((EquipmentItemsAdapter) equipmentList.getAdapter()).notifyDataSetChanged();
        equipmentList.clearChoices();

        showingStoreSelection = true;
        updateBadgeCount();

        // allows for updates to new equipment set when you enter the equipment dialog again
        newEquipmentListLocation = null;
        newEquipmentSet = new HashSet<>();
    }

    /**
     * Runs when a panel has slid up: it hides the view button and the room buttons, and shows the
     * bouncing arrow while an editor is open outside view mode and either furniture tutorial is at
     * its entry state.
     */
    private void showTutorialArrow() {
        viewButton.setVisibility(View.GONE);
        multiDormRoomsButtonsContainer.setVisibility(View.GONE);
        // tutorial arrow
        if (equipmentConfigIdToEdit != null && !viewMode &&
                (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.FURNITURE) == MiniTutorial.ENTRY ||
                MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.EQUIP_FURNITURE) == MiniTutorial.ENTRY)) {
            tutorialArrow.setVisibility(View.VISIBLE);
            tutorialArrow.bringToFront();
            ((View)tutorialArrow.getParent()).requestLayout();
            tutorialArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.tutorial_button_up_down));
        }
    }

    /**
     * A nonzero count outside view mode slides the apply button in and lifts the room buttons by
     * its height; otherwise the button slides down by its own height and the room buttons go back.
     */
    public void showApplyButton(int amount) {
        // If showing, create text and animate show
        if (amount != 0 && !viewMode) {
            applyButton.animate().translationY(0);
            applyAmountText.setText(Integer.toString(amount));
            multiDormRoomsButtonsContainer.setTranslationY(applyButton.getHeight() * -1);
        } else {
            applyButton.animate().translationY(applyButton.getHeight());
            multiDormRoomsButtonsContainer.setTranslationY(0);
        }
    }

    /**
     * Recommended items go first. Among the rest, two items that both have end dates sort by the
     * earlier end, then by the higher id. Any other pair uses the reverse of Item's natural order.
     * Example: ends 100 and 200 put the item ending at 100 first.
     */
    private static int sortStoreItems(Item lhs, Item rhs) {
        int lhsRecommended = lhs.recommended ? 1 : 0;
        int rhsRecommended = rhs.recommended ? 1 : 0;

        // Recommended go first
        if (lhsRecommended == 1 || rhsRecommended == 1) {
            return rhsRecommended - lhsRecommended;
        } else if (lhs.activeEndDate != null && rhs.activeEndDate != null) {
            // Whoever ends first goes first
            int timeCompare = lhs.activeEndDate.compareTo(rhs.activeEndDate);
            if (timeCompare != 0) {
                return timeCompare;
            } else {
                return Long.compare(rhs.id, lhs.id);
            }
        } else {
            return rhs.compareTo(lhs);
        }
    }

    /**
     * An item qualifies only while active and with a gold or points price above 0.
     */
    private static boolean isActiveAndPriced(Item it) {
        boolean active = it.isActive();
        return active && (it.cost > 0 || it.pointsCost > 0);
    }

    /**
     * Logs a debug line, then starts the activity for a result; a null intent is skipped.
     */
    public static void startActivityForResultLogged(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null){return;}
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Logs a debug line, then starts the activity; a null intent is skipped.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null){return;}
        context.startActivity(intent);
    }
}
