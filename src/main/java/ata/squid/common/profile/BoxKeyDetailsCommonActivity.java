/*
 * Shows the details of a box or key item as a RecyclerView grid and handles opening boxes and
 * buying items from that screen, while subclasses supply the adapter, view holders, colors and
 * span sizes. reloadData works out how many of the item the player has and a minimum row count,
 * then passes both to setBoxKeyAdapter. The adapter's loadData reads either the collection pack's
 * possible rewards or the boxes a key fits, and queues a timed refresh on reloadDataHandler, which
 * onStop cancels. Cell clicks open another instance of this screen or an item details dialog, and
 * openBox sends timer, collection or player-choice open requests that end in
 * BoxOpenCommonActivity. State shared across these paths lives in itemId, lastRefreshTime,
 * showcaseItemCounts, userId, timerBox and isActivatedTimerBox.
 */
package ata.squid.common.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.core.activity.ObserverActivity;
import ata.core.clients.RemoteClient;
import ata.core.meta.Model;
import ata.core.util.ErrorMessage;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.common.store.SpeedupPopupCommonActivity;
import ata.squid.common.trade.ChooseItemAmountCommonActivity;
import ata.squid.common.widget.ItemDetailsCommonDialog;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetFoodQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.PetsQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.TimerQuestline;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.tech_tree.CollectionPack;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.user.Profile;

import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BoxKeyDetailsCommonActivity extends BaseActivity {
    public static final String USE_QUANTITY_KEY = "use_quantity";
    /**
     * Request code that showItemDialog uses to start the amount chooser; onActivityResult only
     * buys something when it sees this code.
     */
    protected final static int BUY_AMOUNT_REQUEST = 2302;

    protected Profile profile;
    /**
     * Holds the toast from the last onItemBought call, so the next purchase can cancel it instead
     * of stacking toasts on screen.
     */
    protected Toast itemBoughtToast;

    /**
     * Id of the item this screen shows; open requests send it as the box id, and inventory lookups
     * use it for the remaining count.
     */
    protected int itemId;
    /**
     * When false, reloadData takes the count from the launching intent's "item_count" extra; when
     * true, it reads the player's inventory.
     */
    protected boolean isOwnItem;
    /**
     * Server time recorded at the end of each loadData; openCollectionBox and openTimerBox send it
     * along with the request.
     */
    protected int lastRefreshTime;
    /**
     * Maps item id to count in the profile showcase. It stays null until onProfileChange sees a
     * presentable profile, and until then the first click-listener variant ignores clicks.
     */
    protected SparseIntArray showcaseItemCounts;

    @Injector.InjectView(R.id.box_key_recycler_view)
    protected RecyclerView boxKeyRecyclerView;

    /**
     * Chooses which branch openBox takes; when true, timerBox must already be set, because that
     * branch reads it without a check.
     */
    public boolean isActivatedTimerBox;
    /**
     * When non-null, clicks forward it as the "user_id" extra and use the dialog overload that
     * takes a user id.
     */
    protected Integer userId;
    protected TimerBox timerBox;

    @Injector.InjectView(R.id.open_box_button)
    protected View openBoxButton;

    /**
     * Color choices that subclasses apply to the open button through BoxKeyAdapter.setButtonColor.
     */
    public enum ButtonColor {
        BLUE,
        RED,
        GREEN,
        ORANGE,
        GRAY,
        NO_COLOR
    }

    /**
     * Holder for the item summary cell; it only looks up its five child views by id.
     */
    public class BoxKeyInfoViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView itemImage;
        protected final TextView itemName;
        protected final TextView itemDesc;
        protected final TextView maxCount;
        protected final TextView ownCount;

        public BoxKeyInfoViewHolder(View v) {
            super(v);
            itemImage = (ImageView) v.findViewById(R.id.box_key_item_image);
            itemName = (TextView) v.findViewById(R.id.box_key_item_name);
            itemDesc = (TextView) v.findViewById(R.id.box_key_item_desc);
            maxCount = (TextView) v.findViewById(R.id.box_key_max_count);
            ownCount = (TextView) v.findViewById(R.id.box_key_own_count);
        }

        /**
         * Empty here, so the base holder binds nothing; a subclass must override it to fill the
         * views.
         */
        public void populate(Item actual, int itemCount, boolean isOwnItem) {}
    }

    public abstract class BoxKeyRarityViewHolder extends RecyclerView.ViewHolder {

        /**
         * One cell per rarity, keyed by enum; the constructor fills the entries for ULTRA, SUPER,
         * RARE and COMMON from their fixed view ids.
         */
        protected final EnumMap<CollectionPack.Rarity, BoxKeyRarityCell> rarityViews = new EnumMap<CollectionPack.Rarity, BoxKeyRarityCell>(CollectionPack.Rarity.class);

        public BoxKeyRarityViewHolder(View v) {
            super(v);
            View ultraView = v.findViewById(R.id.box_ultra_rare);
            rarityViews.put(CollectionPack.Rarity.ULTRA, new BoxKeyRarityCell(ultraView));
            View superView = v.findViewById(R.id.box_super_rare);
            rarityViews.put(CollectionPack.Rarity.SUPER, new BoxKeyRarityCell(superView));
            View rareView = v.findViewById(R.id.box_rare);
            rarityViews.put(CollectionPack.Rarity.RARE, new BoxKeyRarityCell(rareView));
            View commonView = v.findViewById(R.id.box_common);
            rarityViews.put(CollectionPack.Rarity.COMMON, new BoxKeyRarityCell(commonView));
        }

        /**
         * Hides the cell of any rarity missing from rarityCounts and shows the rest with a count
         * tinted by getColorForRarity. For example, {RARE: 3} leaves only the rare cell visible,
         * with 3 formatted through box_rarity_cell_count.
         */
        public void populate(EnumMap<CollectionPack.Rarity, Integer> rarityCounts) {
            for (CollectionPack.Rarity rarity : CollectionPack.Rarity.values()) {
                View cellView = rarityViews.get(rarity).cellView;
                if (!rarityCounts.containsKey(rarity)) {
                    cellView.setVisibility(View.GONE);
                } else {
                    cellView.setVisibility(View.VISIBLE);

                    TextView rarityCountText = rarityViews.get(rarity).rarityCountText;
                    rarityCountText.setTextColor(getColorForRarity(rarity));
                    rarityCountText.setText(getString(R.string.box_rarity_cell_count, rarityCounts.get(rarity)));
                }
            }
        }

        /**
         * Each subclass picks the text color for a rarity's count.
         */
        public abstract int getColorForRarity(CollectionPack.Rarity rarity);
    }

    /**
     * Holds a rarity cell's root view and its text, count and image children; populate toggles the
     * root's visibility and writes the count.
     */
    public class BoxKeyRarityCell {
        View cellView;
        public TextView rarityText;
        TextView rarityCountText;
        public ImageView rarityImage;

        public BoxKeyRarityCell(View v) {
            cellView = v;
            rarityText = (TextView) v.findViewById(R.id.rarity_text);
            rarityCountText = (TextView) v.findViewById(R.id.rarity_count_text);
            rarityImage = (ImageView) v.findViewById(R.id.rarity_image);
        }
    }

    public abstract class BoxKeyHeaderViewHolder extends RecyclerView.ViewHolder {
        public BoxKeyHeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Holder for one grid cell. Its abstract populate overloads cover plain items and pack
     * rewards, and its setupOnClickListener variants decide what a tap opens.
     */
    public abstract class BoxKeyItemViewHolder extends RecyclerView.ViewHolder {
        public BoxKeyItemViewHolder(View v) {
            super(v);
        }

        public abstract void loadItemImage(Item item);
        public abstract void populate(Item item, boolean isBackground);
        public abstract void populate(Item item, boolean isBackground, int count);
        public abstract void populate(CollectionPack.RewardType rewardType, int itemId, int color, CollectionPack.Rarity rarity, int itemCount);
        public abstract void populate(CollectionPack.RewardType rewardType, int itemId, int color, CollectionPack.Rarity rarity, int itemCount, boolean toOpenCollectionBox);
        public abstract void clear();

        /**
         * Uses canBeZero false and boxItemId 0, so a box or key item opens another details screen.
         */
        public void setupOnClickListener(final Item item) {
            setupOnClickListener(item, false, 0);
        }

        /**
         * Picks the target once, at setup. Only box or key items with canBeZero false get a
         * details-screen intent, and everything else gets the dialog.
         */
        public void setupOnClickListener(final Item item, final boolean canBeZero, final int boxItemId) {
            final Intent viewItem;
            if (item.isBox() || item.isKey()) {
                if (canBeZero) {
                    viewItem = null;
                } else {
                    viewItem = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                }
            } else {
                viewItem = null;
            }

            final BoxKeyDetailsCommonActivity activity = BoxKeyDetailsCommonActivity.this;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing until onProfileChange has built the showcase counts.
                    if (activity.showcaseItemCounts == null)
                        return;
                    if (viewItem != null) {
                        // Extras are added at tap time, so the count comes from the latest
                        // showcase map. Later taps overwrite the same keys on the reused intent.
                        viewItem.putExtra("item_id", item.id);
                        viewItem.putExtra("item_count", activity.showcaseItemCounts.get(item.id));
                        if (activity.userId != null)
                            viewItem.putExtra("user_id", activity.userId);
                        startActivity(viewItem);
                    } else {
                        if (activity.userId != null) {
                            // With a user id, the dialog's getOne opens box boxItemId with the
                            // chosen amount and then dismisses the dialog; getMore and sell do
                            // nothing here.
                            final ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.showItemDetails(item.id, activity.userId, activity.showcaseItemCounts.get(item.id), false, getSupportFragmentManager(), canBeZero);
                            dialog.setDialogResult(new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
                                @Override
                                public void getOne(int amount) {
                                    BoxKeyDetailsCommonActivity.this.getOne(amount, boxItemId);
                                    dialog.dismiss();
                                }

                                @Override
                                public void getMore(int amount) {}

                                @Override
                                public void sell(int amount) {}
                            });
                        } else {
                            // Without a user id, this overload is called with no result listener
                            // attached, so no action comes back from the dialog.
                            ItemDetailsCommonDialog.showItemDetails(item.id, activity.showcaseItemCounts.get(item.id), false, false, getSupportFragmentManager());
                        }
                    }
                }
            });
        }

        /**
         * Uses boxItemId 0 and toggleOneItem false, so box and key items navigate to another
         * details screen.
         */
        public void setupOnClickListener(final Item item, final int itemCount){
            setupOnClickListener(item, itemCount, 0, false);
        }

        public void setupOnClickListener(final Item item, final int itemCount, final int boxItemId) {
            // toggleOneItem follows boxItemId. With 0, a box or key navigates; with any non-zero
            // id, the cell always shows the dialog, where one item can be picked.
            setupOnClickListener(item, itemCount, boxItemId, boxItemId != 0);
        }

        /**
         * Unlike the profile-based variant, the count is fixed here at setup from itemCount, and
         * the intent extras are filled right away.
         */
        public void setupOnClickListener(final Item item, final int itemCount, final int boxItemId, final boolean toggleOneItem) {
            final Intent viewItem;
            if (item.isBox() || item.isKey()) {
                if (toggleOneItem) {
                    viewItem = null;
                } else {
                    viewItem = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                    viewItem.putExtra("item_id", item.id);
                    viewItem.putExtra("item_count", itemCount);
                }
            } else {
                viewItem = null;
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewItem != null) {
                        startActivity(viewItem);
                    } else {
                        // The dialog receives boxItemId and toggleOneItem, and its getOne result
                        // goes to the outer getOne.
                        final ItemDetailsCommonDialog dialog = ItemDetailsCommonDialog.showItemDetails(item.id, itemCount, false, false, getSupportFragmentManager(), boxItemId, toggleOneItem);
                        dialog.setDialogResult(new ItemDetailsCommonDialog.OnItemDetailsCommonDialogResult() {
                            @Override
                            public void getOne(int amount) {
                                BoxKeyDetailsCommonActivity.this.getOne(amount, boxItemId);
                                dialog.dismiss();
                            }

                            @Override
                            public void getMore(int amount) {}

                            @Override
                            public void sell(int amount) {}
                        });
                    }
                }
            });
        }
    }

    /**
     * Asks the purchase manager to open player-choice box boxItemId with the chosen amount. On
     * success it starts BoxOpenCommonActivity with box_id set to this screen's itemId and the
     * reward_items array as a JSON string. If reward_items is missing, the failure is reported as
     * an invalid response and no screen starts.
     */
    private void getOne(int amount, final int boxItemId) {
        core.purchaseManager.openPlayerChoiceBox(boxItemId, amount, new BaseActivity.ProgressCallback<JSONObject>(getString(R.string.opening_box)) {
            @Override
            public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                final Intent openBoxIntent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                openBoxIntent.putExtra("box_id", itemId);

                try {
                    openBoxIntent.putExtra("reward_items", result.getJSONArray("reward_items").toString());
                } catch (JSONException e) {
                    onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                    return;
                }

                startActivity(openBoxIntent);

                // After the open screen starts, a missing inventory entry counts as 0, and any
                // count of 0 or less closes this screen.
                PlayerItem remainingBoxes = core.accountStore.getInventory().getItem(itemId);
                int remainingBoxCount = (remainingBoxes != null ? remainingBoxes.getCount() : 0);
                if (remainingBoxCount <= 0) {
                    BoxKeyDetailsCommonActivity.this.finish();
                }
            }
        });
    }

    public class BoxKeySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        protected boolean shouldShowRarityCounts = false;

        public BoxKeySpanSizeLookup(Boolean shouldShowRarityCounts) {
            this.shouldShowRarityCounts = shouldShowRarityCounts;

            // Caching lets GridLayoutManager reuse span indexes it has already computed instead of
            // recomputing them on each layout pass.
            setSpanIndexCacheEnabled(true);
        }

        @Override
        public int getSpanSize(int position) {
            return 0;
        }
    }

    /**
     * The constructor calls loadData, and through it setupOpenBoxButton, before any subclass
     * constructor body or field initializer runs, so those overrides must not depend on subclass
     * fields.
     */
    public abstract class BoxKeyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected final Item item;
        protected final int itemCount;
        protected final boolean isOwnItem;
        protected final int minimumItemRows;
        /**
         * Filled only for a non-box item: each box id in item.boxIds paired with how many the
         * player holds.
         */
        protected ArrayList<Pair<Item, Integer>> boxes;

        /**
         * Set only when the item is a box; for a key they stay null.
         */
        protected EnumMap<CollectionPack.Rarity, Integer> rarityCounts;
        protected ArrayList<CollectionPack.CollectionReward> possibleRewards;

        public BoxKeyAdapter(int itemId, int myItemCount, boolean isOwnItem, int minimumItemRows) {
            item = core.techTree.getItem(itemId);
            itemCount = myItemCount;
            this.isOwnItem = isOwnItem;
            this.minimumItemRows = minimumItemRows;

            loadData();
        }

        /**
         * Clears any pending refresh first, so at most one delayed reload is queued. For a box,
         * the pack's minimum reward info gives whether it can be opened plus the rarity counts,
         * and a reload is scheduled when the rewards change. For a key, it builds the box list
         * with a count of 0 for boxes not in the inventory.
         */
        public void loadData() {
            reloadDataHandler.removeCallbacksAndMessages(null);

            boolean canOpenCollectionPack = false;
            if (item.isBox()) {
                CollectionPack pack = core.techTree.getCollectionPack(item.collectionPackId);
                possibleRewards = pack.getPossibleRewards();

                canOpenCollectionPack = pack.getMinimumRewardInfo().first;
                rarityCounts = pack.getMinimumRewardInfo().second;

                preloadRewardImages();
                setupOpenBoxButton(item.id, isOwnItem, canOpenCollectionPack);

                final Long secondsUntilRefresh = pack.getSecondsToPossibleRewardsUpdate();
                if (secondsUntilRefresh != null) {
                    reloadDataHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadData();
                        }
                    }, secondsUntilRefresh.longValue() * 1000);
                }
            } else {
                boxes = new ArrayList<Pair<Item, Integer>>();
                for (int boxId : item.boxIds) {
                    Item box = core.techTree.getItem(boxId);
                    PlayerItem pi = core.accountStore.getInventory().getItem(boxId);
                    int count = pi == null ? 0 : pi.getCount();

                    boxes.add(Pair.create(box, count));
                }
            }

            // Runs for both kinds of item; for a key, canOpenCollectionPack stays false.
            setupOpenBoxButton(item.id, isOwnItem, canOpenCollectionPack);
            lastRefreshTime = SquidApplication.sharedApplication.getCurrentServerTime();
        }

        /**
         * True only for an item with a pack id and at least one rarity count; for a key,
         * rarityCounts is null, so the result is false.
         */
        public boolean shouldShowRarityCounts() {
            return item.collectionPackId != null && rarityCounts != null && rarityCounts.size() > 0;
        }

        private void preloadRewardImages() {}

        public abstract void setupOpenBoxButton(int itemId, boolean isOwnItem, boolean canOpenCollectionPack);
        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);
        public abstract void setButtonColor(ButtonColor color);
        public abstract int getItemCount();
        public abstract int getItemViewType(int position);
    }

    /**
     * Bound to the looper of the thread that creates the activity. loadData queues refreshes on
     * it, and onStop clears them.
     */
    final Handler reloadDataHandler = new Handler();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BUY_AMOUNT_REQUEST is handled here, and every other code goes to super. A result
        // other than RESULT_OK, or an amount of 0 or less, sends no purchase.
        switch (requestCode) {
            case BUY_AMOUNT_REQUEST:
                if (resultCode != RESULT_OK)
                    break;

                final int itemId = ChooseItemAmountCommonActivity.getItemId(data);
                int amount = ChooseItemAmountCommonActivity.getPickedAmount(data);

                if (amount > 0) {
                    // On success it shows a confirmation toast, and onItemBought then reloads the
                    // grid.
                    core.purchaseManager.buyItem(itemId, amount, new BaseActivity.ProgressCallbackPointsStoreFailure<JSONObject>(getString(R.string.store_buying_item)) {
                        @Override
                        public void onResult(JSONObject result) {
                            ActivityUtils.makeToast(BoxKeyDetailsCommonActivity.this, R.string.marketplace_bought, Toast.LENGTH_SHORT).show();
                            onItemBought();
                        }
                    });
                }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    /**
     * Rebuilds the adapter with fresh counts, then replaces any toast still showing.
     */
    public void onItemBought() {
        reloadData();

        // Cancel previous one
        if (itemBoughtToast != null) {
            itemBoughtToast.cancel();
        }
        itemBoughtToast = ActivityUtils.makeToast(this, ActivityUtils.tr(R.string.marketplace_bought), Toast.LENGTH_SHORT);
        itemBoughtToast.show();
    }

    /**
     * Passes each profile update to onProfileChange.
     */
    protected final ObserverActivity.Observes<Profile> profileChanged = new BaseObserves<Profile>() {
        @Override
        public void onUpdate(Profile model, Object index) {
            onProfileChange(model);
        }
    };

    /**
     * Builds a new map on every qualifying update. While the profile is loading or not
     * presentable, the previous map, possibly null, is kept.
     */
    public void onProfileChange(Profile model) {
        // Make sure the profile is loaded & we aren't loading more
        if (model.isPresentable() && !model.isLoading()) {
            showcaseItemCounts = new SparseIntArray();
            for (PlayerItem item : model.showcase) {
                showcaseItemCounts.put(item.id, item.getCount());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the queued refresh so it cannot fire while the screen is stopped; nothing requeues
        // it until loadData runs again.
        reloadDataHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes one of three paths. An inactive timer box is unlocked and reopened as a fresh screen.
     * An activated timer box is opened if it is ready, otherwise the speedup popup appears.
     * Anything else is opened as a collection box.
     */
    public void openBox(Item item) {
        if (item.isTimerBox() && !isActivatedTimerBox) {
            core.purchaseManager.unlockTimerBox(item.id, new ProgressCallback<JSONObject>() {
                @Override
                public void onFailure(RemoteClient.Failure e) {
                    super.onFailure(e);
                }

                @Override
                public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                    ActivityUtils.makePrettyToast(BoxKeyDetailsCommonActivity.this, getString(R.string.result_start_unlock_timer_box), Toast.LENGTH_LONG).show();
                    try {
                        JSONArray timerBoxRes = result.getJSONArray("user_timer_box_individual");
                        // Only the first entry of user_timer_box_individual is read, and its
                        // position and slot go to the new screen.
                        TimerBox timerBox = Model.create(TimerBox.class, timerBoxRes.getJSONObject(0));

                        // Advances the pets and pet-food tutorials only when each is at its entry
                        // state for this step.
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) == PetsQuestline.CAPSULE_TAB_ENTERED)
                            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PETS, PetsQuestline.PET_UNLOCKING);
                        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) == MiniTutorial.ENTRY)
                            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PET_FOOD, PetFoodQuestline.FOOD_UNLOCKING);

                        // Starts a new instance of this screen for the unlocked timer box and
                        // finishes this one, so the back stack holds one copy.
                        final Intent timerBoxIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                        timerBoxIntent.putExtra("item_id", timerBox.timerBoxItemId);
                        timerBoxIntent.putExtra("position", timerBox.position);
                        timerBoxIntent.putExtra("slot_number", timerBox.slotNumber);
                        startActivity(timerBoxIntent);
                        BoxKeyDetailsCommonActivity.this.finish();
                    } catch (JSONException e) {
                        this.onFailure(new RemoteClient.Failure(e.getMessage()));
                    }
                }
            });
        } else if (isActivatedTimerBox) {
            // A conversion rate of 0 or less is treated like a ready box, so the open request goes
            // out instead of the speedup popup.
            int points_per_minute = timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions);
            if (timerBox.isReadyToOpen() || points_per_minute <= 0) {
                // Passes whether the box is ready, together with its position and slot, so the
                // request names the exact timer slot.
                core.purchaseManager.openTimerBox(itemId, lastRefreshTime, timerBox.position, timerBox.slotNumber, timerBox.isReadyToOpen(), new ProgressCallback<JSONObject>() {
                    @Override
                    public void onFailure(RemoteClient.Failure e) {
                        super.onFailure(e);
                    }

                    @Override
                    public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                        final Intent openBoxIntent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                        openBoxIntent.putExtra("box_id", itemId);

                        try {
                            // reward_items and reward_companions are required and abort the open
                            // on failure; skins are added only when present and non-empty.
                            openBoxIntent.putExtra("reward_items", result.getJSONArray("reward_items").toString());
                            openBoxIntent.putExtra("reward_companions", result.getJSONArray("reward_companions").toString());
                            if (!result.isNull("reward_companion_skins")
                                    && result.getJSONArray("reward_companion_skins").length() > 0) {
                                openBoxIntent.putExtra("reward_companion_skins", result.getJSONArray("reward_companion_skins").toString());
                            }
                        } catch (JSONException e) {
                            onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                            return;
                        }

                        // The timer tutorial completes only from its first-box-opening state. The
                        // pets and pet-food checks use <=, so any earlier state jumps straight to
                        // obtained.
                        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER) == TimerQuestline.TIMER_FIRST_BOX_OPENING){
                            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.TIMER, MiniTutorial.COMPLETED);
                            MiniTutorialStateManager.getInstance().completeTutorial(MiniTutorialStateManager.TIMER, core.accountStore, null);
                        }
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) <= PetsQuestline.PET_UNLOCKING)
                            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PETS, PetsQuestline.PET_OBTAINED);
                        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) <= PetFoodQuestline.FOOD_SPEED_UP_USED)
                            MiniTutorialStateManager.getInstance().incStateUpTo(MiniTutorialStateManager.PET_FOOD, PetFoodQuestline.FOOD_OBTAINED);

                        startActivity(openBoxIntent);
                        // This path always closes the screen, whatever the player has left.
                        BoxKeyDetailsCommonActivity.this.finish();
                    }
                });
            } else {
                // The popup gets the timer box's id, position and slot as extras, and this screen
                // stays open behind it.
                Intent speedupIntent = ActivityUtils.appIntent(SpeedupPopupCommonActivity.class);
                Bundle args = new Bundle();
                args.putInt("item_id", timerBox.timerBoxItemId);
                args.putInt("position", timerBox.position);
                args.putInt("slot_number", timerBox.slotNumber);
                speedupIntent.putExtras(args);
                startActivity(speedupIntent);
            }
        } else {
            // Sends itemId and the time of the last data load, then handles the same reward
            // parsing as the timer path.
            core.purchaseManager.openCollectionBox(itemId, lastRefreshTime, new BaseActivity.ProgressCallback<JSONObject>(getString(R.string.opening_box)) {
                @Override
                public void onFailure(RemoteClient.Failure e) {
                    super.onFailure(e);
                }

                @Override
                public void onResult(JSONObject result) throws RemoteClient.FriendlyException {
                    final Intent openBoxIntent = ActivityUtils.appIntent(BoxOpenCommonActivity.class);
                    openBoxIntent.putExtra("box_id", itemId);

                    try {
                        openBoxIntent.putExtra("reward_items", result.getJSONArray("reward_items").toString());
                        openBoxIntent.putExtra("reward_companions", result.getJSONArray("reward_companions").toString());
                        if (!result.isNull("reward_companion_skins")
                                && result.getJSONArray("reward_companion_skins").length() > 0) {
                            openBoxIntent.putExtra("reward_companion_skins", result.getJSONArray("reward_companion_skins").toString());
                        }
                    } catch (JSONException e) {
                        onFailure(new RemoteClient.Failure(ErrorMessage.INVALID_RESPONSE.getMessage(), e));
                        return;
                    }

                    startActivity(openBoxIntent);

                    // This screen stays open while the player still holds at least one of this
                    // box.
                    PlayerItem remainingBoxes = core.accountStore.getInventory().getItem(itemId);
                    int remainingBoxCount = (remainingBoxes != null ? remainingBoxes.getCount() : 0);
                    if (remainingBoxCount <= 0) {
                        BoxKeyDetailsCommonActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * For someone else's item, the count is the "item_count" extra, which getInt gives as 0 when
     * absent. For the player's own item, it is the inventory count, or 0 when there is no entry.
     */
    public void reloadData() {
        final Bundle extras = getIntent().getExtras();
        int myItemCount;
        if (!isOwnItem) {
            myItemCount = extras.getInt("item_count");
        } else {
            PlayerItem myItem = core.accountStore.getInventory().getItem(itemId);
            Item actual = core.techTree.getItem(itemId);
            myItemCount = myItem != null ? myItem.getInventoryCount() : 0;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen height in dp divided by 100 and rounded; for example, 2000 px at density 2.5 is
        // 800 dp, giving 8 rows.
        int minRows = Math.round(((metrics.heightPixels / metrics.density) / 100));

        setBoxKeyAdapter(myItemCount, minRows);
    }

    /**
     * Each subclass builds and installs its adapter from the count and minimum rows.
     */
    public abstract void setBoxKeyAdapter(int itemCount, int minRows);

    public void showItemDialog(Item item) {
        // The picked amount returns through onActivityResult under BUY_AMOUNT_REQUEST, which
        // performs the purchase.
        startActivityForResult(ChooseItemAmountCommonActivity.createIntent(item.id, true), BUY_AMOUNT_REQUEST);
    }
}
