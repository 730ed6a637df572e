/*
 * Shows a popup for one running timer, either a timer box or a companion waiting for food, and
 * lists speed-up items that can shorten it: ones the player owns and ones that can be bought and
 * used at once. onLogin reads the intent extras and loads the timer from the inventory. It then
 * builds two adapters over lists filled by updateSpeedups and registers the activity with a
 * tickable timer, which onResume starts and onPause and onDestroy clear. Each tick refreshes the
 * timer header, the finish-now cost and the rows of the owned list. Purchase callbacks reload the
 * timer with updateView and refresh the affected row, and a row whose count reaches zero is
 * removed and both lists are rebuilt.
 */
package ata.squid.pimd.store;

import static ata.common.ActivityUtils.tr;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.activity.Injector.InjectView;
import ata.core.clients.RemoteClient;
import ata.squid.common.store.SpeedupPopupCommonActivity;
import ata.squid.common.widget.InfoAlertDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.models.companion.Companion;
import ata.squid.core.models.companion.UserCompanion;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.player.UserBuyItemCount;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.HomeActivity;
import ata.squid.pimd.R;
import ata.squid.pimd.tutorial.TutorialArrowHelper;

import com.google.common.collect.Collections2;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;

/**
 * Popup used to decide which Speedup items to use on an ongoing timer.
 *
 * Expects extra "item_id" set to the timer itemId being sped up
 */

public class SpeedupPopupActivity extends SpeedupPopupCommonActivity implements ObservableTickableTimer.TickableTimerObserver {
    /**
     * A result with this request code sends the player to the home screen with the activities
     * above it cleared, and closes this popup.
     */
    private final int CLEAR_ACTIVITY_RESULT_CODE = 10;
    /**
     * Full length of the timer, read in onLogin from the companion's next level track or from the
     * timer box item; it is the denominator of the progress fraction.
     */
    private int duration;
    @InjectView(R.id.container)
    private View dialogContent;
    @InjectView(R.id.main_container)
    private View mainContainer;
    @InjectView(R.id.close)
    private View closeButton;
    @InjectView(R.id.clock_padding)
    private ProgressBar clockPadding;
    @InjectView(R.id.speedup_items_list)
    private RecyclerView speedupItemsList;
    @InjectView(R.id.speedup_store_list)
    private RecyclerView speedupStoreList;
    @InjectView(R.id.store_header_title)
    private TextView speedupStoreHeader;
    @InjectView(R.id.item_image)
    private ImageView itemImage;
    @InjectView(R.id.item_icon)
    private ImageView itemIcon;
    @InjectView(R.id.item_name)
    private TextView itemName;
    @InjectView(R.id.item_time_left)
    private TextView timeLeft;
    @InjectView(R.id.item_progress_bar)
    private ProgressBar progressBar;
    @InjectView(R.id.item_progress_icon)
    private ImageView progressIcon;
    @InjectView(R.id.tutorial_arrow2)
    private ImageView tutorialUse1;
    @InjectView(R.id.speedup_finish_now)
    private View finishNowButton;
    @InjectView(R.id.speedup_finish_cost)
    private TextView finishCost;
    @InjectView(R.id.speedup_finish_text)
    private TextView finishNowText;
    @InjectView(R.id.cost_label)
    private View costLabel;
    /**
     * The timer being sped up; updateView replaces it after each purchase so that remaining time
     * reflects the new inventory.
     */
    TimerBox timerItem;
    int lastRefreshTime;
    /**
     * Slot passed to the inventory lookup and to every purchase call; -1 when the intent carries
     * no slot_number.
     */
    private int slotNumber;
    /**
     * Position copied from the loaded timer; it selects which speed-up types apply and is sent
     * with each purchase.
     */
    private int timerItemPosition;
    /**
     * Set once the timer is ready to open, after which tickTimerItem returns at once.
     */
    private boolean timerItemFinished;
    /**
     * Row whose suggestion button may be showing; choosing another row hides the previous row's
     * button first, so at most one shows.
     */
    private SpeedupViewHolder currentViewHolder;
    /**
     * Non-null only when the popup was opened for a companion; it picks the finished text and how
     * updateView reloads the timer.
     */
    private UserCompanion userCompanion;
    private SpeedupAdapter speedupItemsAdapter;
    private SpeedupAdapter speedupStoreAdapter;
    /**
     * Points needed to finish now, recomputed every tick; zero or less means finishing is free,
     * which disables the use buttons of ticking rows.
     */
    int costToFinish;
    /**
     * As a TreeMap comparator this makes type sets with the same number of positions count as one
     * key, so they share one group.
     */
    public static Comparator<Set<Integer>> sizeCompare = (set1, set2) -> set1.size() - set2.size();
    /**
     * Owned speed-ups grouped by speed-up type, groups ordered by type size and items within a
     * group by timeCompare.
     */
    private final SortedMap<Set<Integer>, SortedSet<Item>> ownedSpeedups = new TreeMap<Set<Integer>, SortedSet<Item>>(sizeCompare);
    /**
     * Store speed-ups grouped the same way, then flattened into storeSpeedupsList.
     */
    private final SortedMap<Set<Integer>, SortedSet<Item>> storeSpeedups = new TreeMap<Set<Integer>, SortedSet<Item>>(sizeCompare);
    /**
     * Backs the owned adapter; updateSpeedups clears and refills this same list object, so the
     * adapter keeps seeing its contents.
     */
    private final List<Item> ownedSpeedupsList = new ArrayList<>();
    private final List<Item> storeSpeedupsList = new ArrayList<>();
    /**
     * Created in the constructor so it exists before onLogin registers this activity as an
     * observer.
     */
    private final ObservableTickableTimer tickableTimer;
    /**
     * Sorts by speed-up duration; items with equal duration are ordered by id, so a TreeSet keeps
     * each of them.
     */
    public static Comparator<Item> timeCompare = (o1, o2) -> !o1.speedupDuration.equals(o2.speedupDuration)
            ? o1.speedupDuration - o2.speedupDuration : Long.compare(o1.id, o2.id);

    /**
     * Row for one speed-up in either list; the adapter's isOwned flag decides whether it offers to
     * use an owned unit or to buy and use one.
     */
    public class SpeedupViewHolder extends RecyclerView.ViewHolder {
        private final SpeedupAdapter adapter;
        private final ImageView speedupAvatar;
        private final TextView speedupName;
        private final TextView amountLabel;
        private final TextView useSpeedupButton;
        private final TextView suggestButton;
        private final TextView cost;
        private final View costLabel;
        /**
         * Inventory entry for the item, looked up in populate and refreshed in updateViewHolder.
         */
        private PlayerItem playerItem;
        /**
         * Adapter position from the last bind, used to remove this row when its count reaches
         * zero.
         */
        private int position;

        public SpeedupViewHolder(View v, SpeedupAdapter adapter) {
            super(v);
            this.adapter = adapter;
            speedupAvatar = v.findViewById(R.id.speedup_avatar);
            speedupName = v.findViewById(R.id.speedup_name);
            amountLabel = v.findViewById(R.id.amount_owned);
            useSpeedupButton = v.findViewById(R.id.use_speedup);
            suggestButton = v.findViewById(R.id.use_x_amount);
            cost = v.findViewById(R.id.cost);
            costLabel = v.findViewById(R.id.cost_label);
        }

        /**
         * Uses one owned unit on the timer. On success, tutorial step 7 moves from state 1 to 2
         * and the arrows are redrawn, then the timer and this row's count reload.
         */
        private void buyAndUseSpeedup(final Item speedup) {
            core.purchaseManager.useSpeedups(timerItem.timerBoxItemId, speedup.id, 1, timerItemPosition, slotNumber, new ProgressCallback<JSONArray>("Using Speedup") {
                @Override
                public void onResult(JSONArray result) {
                    if (MiniTutorialStateManager.getInstance().getState(7) == 1) {
                        MiniTutorialStateManager.getInstance().incStateUpTo(7, 2);
                        updateArrowStates();
                    }
                    // updateView must run before updateViewHolder, because the suggestion it
                    // recomputes reads the newly loaded timer.
                    updateView();
                    updateViewHolder(speedup);
                }
            });
        }

        // Returns a suggestion for an amount of speedups that won't speed up too far past 0 seconds.
        public int calculateSuggestion(Item speedup, int availableToBuy) {
            // The conversion map is copied into a TreeMap so ceilingKey and getRemainingTimeToFree
            // can use it; freeTime is its smallest key not below zero.
            TreeMap<Integer, Integer> conversions = new TreeMap<>(core.accountStore.timerItemPointsConversions);
            int freeTime = conversions.ceilingKey(0);
            int suggestAmount;
            // Speed-ups no longer than freeTime count against the time left until finishing is
            // free, plus one to cross that point; longer ones count against the full remaining
            // time, rounded down. Example: freeTime 300 with a 300 s speed-up and 1000 s to free
            // gives 1000 / 300 + 1 = 4; a 600 s speed-up with 1900 s remaining gives 3. The cast
            // truncates the time before the integer division.
            if (speedup.speedupDuration <= freeTime) {
                suggestAmount = (int) timerItem.getRemainingTimeToFree(conversions) / speedup.speedupDuration + 1;
            } else {
                suggestAmount = (int) timerItem.getRemainingTime() / speedup.speedupDuration;
            }
            // Capped by the count the player holds; a result of 0 makes suggestAmount hide the
            // button.
            suggestAmount = Math.min(suggestAmount, availableToBuy);
            return suggestAmount;
        }

        /**
         * Uses the suggested number of units in one call, after making this row current and hiding
         * the previous row's button; the pressed background stays until the server replies.
         */
        void onSuggestClick(final Item speedup, final int availableToBuy, final View view) {
            if (currentViewHolder != null) {
                currentViewHolder.suggestButton.setVisibility(View.INVISIBLE);
            }
            currentViewHolder = this;
            suggestButton.setBackgroundResource(ata.squid.common.R.drawable.bt_bubble_green_pressed);

            int suggestAmount = this.calculateSuggestion(speedup, availableToBuy);
            core.purchaseManager.useSpeedups(timerItem.timerBoxItemId, speedup.id, suggestAmount, timerItemPosition, slotNumber, new ProgressCallback<JSONArray>("Using Speedup") {
                @Override
                public void onResult(JSONArray result) {
                    suggestButton.setBackgroundResource(ata.squid.common.R.drawable.bt_bubble_green_normal);
                    updateView();
                    updateViewHolder(speedup);
                }
            });
        }

        public void onTick() {
            // Once finishing costs nothing, the use button is drawn pressed in its list's colour
            // and disabled, and the suggestion is hidden.
            if (costToFinish <= 0) {
                if (adapter.isOwned) {
                    useSpeedupButton.setBackgroundResource(ata.squid.common.R.drawable.bt_green_pressed);
                } else {
                    useSpeedupButton.setBackgroundResource(ata.squid.common.R.drawable.bt_orange_pressed);
                }
                useSpeedupButton.setEnabled(false);
                suggestButton.setVisibility(View.INVISIBLE);

            }
        }

        /**
         * Binds an item to this row and wires its use button; the owned branch runs only for the
         * owned list when the inventory still has the item, otherwise the row acts as a store row.
         */
        public void populate(final Item item, final int position) {
            this.position = position;

            speedupName.setText(item.name);
            playerItem = core.accountStore.getInventory().getItem(item.id);
            if (adapter.isOwned && playerItem != null) {
                // Item in user's inventory
                suggestButton.setVisibility(View.INVISIBLE);
                costLabel.setVisibility(View.GONE);
                amountLabel.setText(tr(R.string.speedup_owned, playerItem.getCount()));
                useSpeedupButton.setText(tr(R.string.speedup_use_one));
                useSpeedupButton.setBackgroundResource(R.drawable.bt_green_selector);

                useSpeedupButton.setOnClickListener(v -> {
                    if (currentViewHolder != null) {
                        currentViewHolder.suggestButton.setVisibility(View.INVISIBLE);
                    }
                    currentViewHolder = SpeedupViewHolder.this;

                    // Copied into a TreeMap for getRemainingTimeToFree, as in calculateSuggestion.
                    TreeMap<Integer, Integer> conversions = new TreeMap<>(core.accountStore.timerItemPointsConversions);
                    double remainingTimeToFree = timerItem.getRemainingTimeToFree(conversions);
                    // The overspend warning appears when the time left to free is under 90% of
                    // what one unit removes. Example: a 600 s speed-up gives a 540 s threshold, so
                    // 500 s left warns while 700 s uses it at once.
                    if (remainingTimeToFree < item.speedupDuration * 0.9) {
                        InfoAlertDialog dialog = new InfoAlertDialog(SpeedupPopupActivity.this);
                        dialog.setTitleText(tr(R.string.default_alert_title));
                        dialog.setMessage(tr(R.string.speedup_overspend_warning));
                        dialog.setOkButton(tr(R.string.speedup_warning_continue), view -> {
                            dialog.dismiss();
                            buyAndUseSpeedup(item);
                        });
                        dialog.setCancelable(true);
                        dialog.setCancelButton(tr(R.string.speedup_warning_cancel), view -> dialog.dismiss());
                        dialog.show();
                    } else {
                        buyAndUseSpeedup(item);
                    }
                });
            } else {
                // Consider user store
                suggestButton.setVisibility(View.GONE);
                amountLabel.setVisibility(View.GONE);
                cost.setText(Long.toString(item.pointsCost));
                useSpeedupButton.setText(tr(R.string.speedup_buy_and_use));
                useSpeedupButton.setBackgroundResource(R.drawable.bt_orange_selector);

                // Store rows always confirm, showing the point cost, before buying one unit and
                // using it in a single call.
                useSpeedupButton.setOnClickListener(v -> {
                    if (currentViewHolder != null) {
                        currentViewHolder.suggestButton.setVisibility(View.INVISIBLE);
                    }
                    currentViewHolder = SpeedupViewHolder.this;
                    InfoAlertDialog dialog = new InfoAlertDialog(SpeedupPopupActivity.this);
                    dialog.setTitleText(tr(R.string.speedup_buy_title));
                    dialog.setMessage(tr(R.string.speedup_buy_message, item.pointsCost));
                    dialog.setOkButton(tr(R.string.speedup_warning_continue), view -> {
                        dialog.dismiss();
                        core.purchaseManager.buyAndUseSpeedups(timerItem.timerBoxItemId, item.id, 1, timerItemPosition, slotNumber, new ProgressCallback<JSONArray>(tr(R.string.speedup_buy_progress)) {
                            @Override
                            public void onFailure(RemoteClient.Failure e) {
                                // On failure the progress indicator is completed and a dialog
                                // offers to open the marketplace.
                                super.onComplete();
                                buyMoreEC();
                            }

                            @Override
                            public void onResult(JSONArray result) {
                                // Only the timer is reloaded here; this row is not refreshed.
                                updateView();
                            }
                        });
                    });
                    dialog.setCancelable(true);
                    dialog.setCancelButton(tr(R.string.speedup_warning_cancel), view -> dialog.dismiss());
                    dialog.show();
                });
            }

            // Runs for both branches, loading the speed-up image into the row.
            core.mediaStore.fetchItemImage(item.getImageId(), false, speedupAvatar);
        }

        /**
         * Shows the use-N button only on the current row and only for a positive suggestion; its
         * click reruns onSuggestClick with the same count limit.
         */
        public void suggestAmount(Item speedup, int availableToBuy) {
            final int suggestAmount = this.calculateSuggestion(speedup, availableToBuy);
            if (suggestAmount > 0 && this.equals(SpeedupPopupActivity.this.currentViewHolder)) {
                suggestButton.setVisibility(View.VISIBLE);
                suggestButton.setText(tr(R.string.speedup_use_n, Integer.toString(suggestAmount)));
                suggestButton.setOnClickListener(v -> {
                    SpeedupViewHolder.this.onSuggestClick(speedup, availableToBuy, v);
                });
            } else {
                suggestButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Re-reads the owned count after a use. A positive count updates the label and suggestion,
         * while zero or a missing entry removes the row through the adapter, which rebuilds both
         * lists.
         */
        public void updateViewHolder(Item item) {
            // Uses the id of the playerItem set in populate, not the item argument.
            PlayerItem updateItem = core.accountStore.getInventory().getItem(playerItem.id);
            playerItem = updateItem;
            int available = updateItem != null ? updateItem.getCount() : 0;
            if (available > 0) {
                amountLabel.setText(tr(R.string.speedup_owned, available));
                suggestAmount(item, available);
            } else {
                adapter.removeAt(position);
            }
        }
    }

    /**
     * Hides both tutorial arrows first so at most one shows afterwards. Step 7 at state 1 bounces
     * the second arrow; otherwise step 1 at state 1, step 2 at state 2 or step 7 at state 2 places
     * an arrow above the finish-now button.
     */
    final void updateArrowStates() {
        tutorialUse1.clearAnimation();
        tutorialUse1.setVisibility(View.GONE);
        findViewById(R.id.tutorial_arrow).setVisibility(View.GONE);

        int state_buy_again = MiniTutorialStateManager.getInstance().getState(2);
        int state_speedup = MiniTutorialStateManager.getInstance().getState(7);

        if (state_speedup == 1) {
            Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.tutorial_button_up_down);
            tutorialUse1.setVisibility(View.VISIBLE);
            tutorialUse1.startAnimation(anim);
        } else if (MiniTutorialStateManager.getInstance().getState(1) == 1
                || state_buy_again == 2
                || state_speedup == 2) {
            TutorialArrowHelper.setTutorialArrow(this, findViewById(R.id.tutorial_arrow), finishNowButton, findViewById(R.id.tutorial_arrow_space), "POSITION_TOP");
        }
    }

    public SpeedupPopupActivity() {
        tickableTimer = new ObservableTickableTimer();
    }

    // Static entry points for the shared synthetic click listeners.
    public static void runNoOpBuyMoreEc(View view) {
        noOpBuyMoreEc(view);
    }

    public static void runConsumeDialogContentClick(View view) {
        consumeDialogContentClick(view);
    }

    // Intentionally empty click handlers.
    private static void noOpBuyMoreEc(View unused) {}

    private static void consumeDialogContentClick(View unused) {}

    /**
     * Confirming opens the marketplace popup with the extra_credits flag set; declining runs an
     * empty handler.
     */
    public void buyMoreEC() {
        ActivityUtils.showConfirmationDialog(this, getResources().getString(R.string.marketplace_no_ec_message),
                R.string.marketplace_no_ec_ok, R.string.marketplace_no_ec_cancel, v -> {
                    Intent intent = new Intent(this, MarketplacePopUpActivity.class);
                    intent.putExtra("extra_credits", true);
                    startActivityLogged(this, intent);
                }, SpeedupPopupActivity::noOpBuyMoreEc);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are left to the parent's handling.
        if (requestCode == CLEAR_ACTIVITY_RESULT_CODE) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tickableTimer != null) {
            tickableTimer.clear();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Records the server time of this timer load.
        lastRefreshTime = SquidApplication.sharedApplication.getCurrentServerTime();
        setContentView(R.layout.speedup_popup);

        Bundle extra =  getIntent().getExtras();
        // item_id is read without a check, so the extras must carry it; position and slot_number
        // default to -1 when absent.
        int itemId = extra.getInt("item_id");
        int position = -1;
        if (extra.containsKey("position")) {
            position = extra.getInt("position");
        }
        slotNumber = -1;
        if (extra.containsKey("slot_number")) {
            slotNumber = extra.getInt("slot_number");
        }
        int imageResourceId;
        // Only the PET position loads a companion timer; any other position, including the -1
        // default, is treated as a timer box.
        if (TimerBox.TimerBoxPosition.fromInt(position) == TimerBox.TimerBoxPosition.PET) {
            // Pet needing food
            timerItem = core.accountStore.getInventory().getTimerPet(itemId);
            userCompanion = core.accountStore.getInventory().getPet(itemId);
            Companion companion = core.techTree.getCompanion(userCompanion.companion_id);
            // The duration is that of the level the companion is being fed toward, its current
            // level plus one.
            duration = (int) core.techTree.getCompanionLevelTrack(companion.levelTrackId, userCompanion.level + 1).duration;
            itemName.setText(tr(R.string.speedup_feeding_companion_title, userCompanion.getDisplayName(true), Integer.toString(userCompanion.level + 1)));
            core.mediaStore.fetchPetSkinImage(userCompanion.skinId, false, itemImage);
            imageResourceId = ata.squid.common.R.drawable.icon_type_petfood;
        } else {
            // Timer box
            timerItem = core.accountStore.getInventory().getTimerBox(itemId, position, slotNumber);
            Item item = core.techTree.getItem(itemId);
            duration = item.timerBoxDuration;
            itemName.setText(item.name);
            core.mediaStore.fetchItemImage(item.getImageId(), false, itemImage);
            imageResourceId = ata.squid.common.R.drawable.icon_type_timerbox;
            // Egg boxes get their own icon in place of the timer box icon.
            if (item.getType() == Item.Type.EGG_BOX) {
                imageResourceId = ata.squid.common.R.drawable.icon_type_egg;
            }
        }
        // Without a timer nothing can be shown, so the home screen opens with the activities above
        // it cleared and the popup closes; the return keeps later code from using the null timer.
        if (timerItem == null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityLogged(this, intent);
            finish();
            return;
        }
        // Must be set before updateSpeedups, which filters speed-ups by this position.
        timerItemPosition = timerItem.position;

        itemIcon.setImageDrawable(ContextCompat.getDrawable(core.getApplicationContext(), imageResourceId));

        speedupItemsList.setNestedScrollingEnabled(false);
        speedupStoreList.setNestedScrollingEnabled(false);
        speedupItemsList.setHasFixedSize(true);
        speedupStoreList.setHasFixedSize(true);

        LinearLayoutManager ownedLayout = new LinearLayoutManager(speedupItemsList.getContext());
        LinearLayoutManager storeLayout = new LinearLayoutManager(speedupStoreList.getContext());
        speedupItemsList.setLayoutManager(ownedLayout);
        speedupStoreList.setLayoutManager(storeLayout);
        // Both adapters must exist before updateSpeedups, which notifies each of them; they wrap
        // the list fields that it fills.
        speedupItemsAdapter = new SpeedupAdapter(ownedSpeedupsList, true);
        speedupStoreAdapter = new SpeedupAdapter(storeSpeedupsList, false);
        updateSpeedups();
        speedupItemsList.setAdapter(speedupItemsAdapter);
        speedupStoreList.setAdapter(speedupStoreAdapter);

        // The close button and the surrounding container both end the popup.
        closeButton.setOnClickListener(view -> {
            finish();
        });

        mainContainer.setOnClickListener(view -> {
            finish();
        });

        // A do-nothing listener makes the dialog body take its own taps.
        dialogContent.setOnClickListener(SpeedupPopupActivity::consumeDialogContentClick);

        finishNowButton.setOnClickListener(new FinishNowClickListener(this));

        // Dim the window behind the popup
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the content behind the popup by three quarters.
        params.dimAmount = 0.75f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(params);
        updateArrowStates();
        // Ticks reach onTick only after this registration; onResume starts the timer.
        tickableTimer.addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tickableTimer != null) {
            tickableTimer.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tickableTimer.start(true);
    }

    /**
     * Keeps the set of bound holders so that ticks reach only rows that are currently shown.
     */
    public class SpeedupAdapter extends RecyclerView.Adapter<SpeedupViewHolder> {
        public boolean isOwned;
        public List<Item> speedupList;
        private final HashSet<SpeedupViewHolder> tickingViewHolders = new HashSet<>();

        public SpeedupAdapter(List<Item> speedupList, boolean isOwned) {
            this.speedupList = speedupList;
            this.isOwned = isOwned;
        }

        @Override
        public int getItemCount() {
            return speedupList.size();
        }

        @NonNull
        @Override
        public SpeedupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.speedup_popup_item, parent, false);
            return new SpeedupViewHolder(v, this);
        }

        /**
         * Removes the entry from the backing list, then updateSpeedups rebuilds the list and
         * notifies both adapters.
         */
        public void removeAt(int position) {
            speedupList.remove(position);
            updateSpeedups();
        }

        public void tickViewHolders() {
            for (SpeedupViewHolder speedupViewHolder : tickingViewHolders) {
                speedupViewHolder.onTick();
            }
        }

        @Override
        public void onBindViewHolder(SpeedupViewHolder holder, int position) {
            holder.populate(speedupList.get(position), position);
            // A set, so a holder bound again is kept only once.
            tickingViewHolders.add(holder);
        }

        @Override
        public void onViewRecycled(@NonNull SpeedupViewHolder holder) {
            // Recycled holders stop receiving ticks.
            tickingViewHolders.remove(holder);
        }
    }

    @Override
    public void onTick() {
        tickTimerItem();
        // Only owned-list rows are ticked; store rows keep their bound state.
        speedupItemsAdapter.tickViewHolders();
    }

    private void tickTimerItem() {
        // After the timer finishes, the header and the cost below are no longer updated.
        if (timerItem == null || timerItemFinished) {
            return;
        }

        if (timerItem.isReadyToOpen()) {
            timeLeft.setText(tr(R.string.speedup_unlocked));
            // The animated setProgress overload exists only from API level 26.
            if (Build.VERSION.SDK_INT >= 26) {
                progressBar.setProgress(0, true);
            } else {
                progressBar.setProgress(0);
            }
            clockPadding.setVisibility(View.INVISIBLE);
            progressIcon.setImageResource(ata.squid.common.R.drawable.icon_clock_b_yellow);
            finishNowButton.setBackgroundResource(R.drawable.bt_green_selector);

            if (userCompanion == null) {
                finishNowText.setText(tr(R.string.speedup_finished_open));
            } else {
                finishNowText.setText(tr(R.string.speedup_finished_level_up));
            }
            costLabel.setVisibility(View.GONE);

            timerItemFinished = true;
        } else {
            timeLeft.setText(timerItem.getTimerFormattedRemainingTime());
            // progressPercent is the elapsed fraction and the bar shows what is left. Example:
            // duration 3600 with 900 s remaining gives 0.75, so the bar is set to 25.
            double progressPercent = ((double) duration - timerItem.getRemainingTime()) / duration;
            if (Build.VERSION.SDK_INT >= 26) {
                progressBar.setProgress(100 - (int) (progressPercent * 100), true);
            } else {
                progressBar.setProgress(100 - (int) (progressPercent * 100));
            }
        }

        // Derived from the remaining time through the points-conversion table; each row's onTick
        // also reads it.
        costToFinish = (int) timerItem.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions);
        // When finishing is free, the icon and button turn to the free style and both bars switch
        // to the free drawable.
        if (costToFinish <= 0) {
            finishCost.setText(tr(R.string.speedup_free));
            progressIcon.setImageResource(ata.squid.common.R.drawable.icon_clock_b_yellow);
            finishNowButton.setBackgroundResource(R.drawable.bt_green_selector);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.timer_free_progress_bar));
            clockPadding.setProgressDrawable(getResources().getDrawable(R.drawable.timer_free_progress_bar));
        } else {
            finishCost.setText(Integer.toString(costToFinish));
        }
    }

    /**
     * Updates the contents of the listview with all speedups in user's inventory.
     */
    public void updateSpeedups() {
        // Only speed-ups with an inventory entry are grouped: added when the count is positive,
        // removed when it is zero. A group left empty keeps its key.
        Collection<Item> itemList = core.accountStore.getInventory().getSpeedupsWithType(timerItemPosition);
        for (Item item : itemList) {
            PlayerItem playerItem = core.accountStore.getInventory().getItem(item.id);
            if (playerItem != null) {
                SortedSet<Item> speedupSet;
                if (ownedSpeedups.containsKey(item.getSpeedupType())) {
                    speedupSet = ownedSpeedups.get(item.getSpeedupType());
                } else {
                    speedupSet = new TreeSet<>(timeCompare);
                }
                if (playerItem.getCount() > 0) {
                    speedupSet.add(item);
                } else {
                    speedupSet.remove(item);
                }
                // The put stores newly created groups; for an existing group it rewrites the same
                // set.
                ownedSpeedups.put(item.getSpeedupType(), speedupSet);
            }
        }

        // Flattened in group order, smallest type first, each group ordered by duration.
        ownedSpeedupsList.clear();
        for (Set<Integer> ownedSet : ownedSpeedups.keySet()) {
            ownedSpeedupsList.addAll(new ArrayList<>(ownedSpeedups.get(ownedSet)));
        }

        Collection<Item> speedups = core.techTree.getItemsOfType(Item.Type.SPEEDUP);
        // Store candidates are active, have a type covering this position, are not already in the
        // owned list, and are below their daily limit when both a purchase count and a limit
        // exist. The filtered view is copied once into a list.
        Collection<Item> currentStoreSpeedups = new ArrayList<>(Collections2.filter(speedups, input -> {
            if (input.isActive()
                    && input.getSpeedupType() != null
                    && input.getSpeedupType().contains(timerItemPosition)
                    && !ownedSpeedupsList.contains(input)) {
                UserBuyItemCount buyItemCount = core.accountStore.getInventory().getUserBuyItemCounts().get(input.id);
                if (buyItemCount != null && input.dailyLimit != null) {
                    return buyItemCount.count < input.dailyLimit;
                }
                return true;
            }
            return false;
        }));

        for (Item item : currentStoreSpeedups) {
            SortedSet<Item> speedupSet;
            if (storeSpeedups.containsKey(item.getSpeedupType())) {
                speedupSet = storeSpeedups.get(item.getSpeedupType());
            } else {
                speedupSet = new TreeSet<>(timeCompare);
            }
            speedupSet.add(item);
            storeSpeedups.put(item.getSpeedupType(), speedupSet);
        }

        storeSpeedupsList.clear();
        // With no store groups, both the store header and the store list are hidden.
        if (storeSpeedups.isEmpty()) {
            speedupStoreHeader.setVisibility(View.GONE);
            speedupStoreList.setVisibility(View.GONE);
        } else {
            // With more than one group, the group whose type set is smallest is dropped before
            // flattening; a single group is kept.
            if (storeSpeedups.size() > 1) {
                storeSpeedups.remove(storeSpeedups.firstKey());
            }
            for (Set<Integer> speedupSet : storeSpeedups.keySet()) {
                storeSpeedupsList.addAll(new ArrayList<>(storeSpeedups.get(speedupSet)));
            }
            speedupStoreHeader.setVisibility(View.VISIBLE);
            speedupStoreList.setVisibility(View.VISIBLE);
        }
        // Both adapters are notified because either list may have changed.
        speedupStoreAdapter.notifyDataSetChanged();
        speedupItemsAdapter.notifyDataSetChanged();
    }

    // Reloads the timer item from the inventory after purchases or speedups.
    public void updateView() {
        // A companion timer is reloaded by id, a timer box by id, position and slot.
        lastRefreshTime = SquidApplication.sharedApplication.getCurrentServerTime();
        if (userCompanion != null) {
            timerItem = core.accountStore.getInventory().getTimerPet(timerItem.timerBoxItemId);
        } else {
            timerItem = core.accountStore.getInventory().getTimerBox(timerItem.timerBoxItemId, timerItem.position, timerItem.slotNumber);
        }
    }

    /**
     * Logs a debug line, then starts the activity; a null intent is ignored after the log.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
