/*
 * A fragment that shows one item type as an outer vertical RecyclerView with exactly two rows: the
 * timer boxes currently unlocking, then the player's owned items. Each row holds its own grid
 * RecyclerView whose column count comes from the screen width and a cell-width dimension. Each
 * grid adapter shows a single placeholder cell with configured text when its list is empty. The
 * arguments packed by newInstance are read back in onCreateView, which must run before any binding
 * because the adapters read those fields and the shared timers list. Each unlocking cell starts a
 * java.util.Timer that refreshes its countdown once a second on the main thread, and every such
 * Timer is kept in the timers list so pause, view destruction and destroy can cancel it.
 */
package ata.squid.pimd.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.TunaUtility;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetFoodQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.PetsQuestline;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;

import com.qwerjk.better_text.MagicTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

// Shows two sections for an item type: the timer boxes currently unlocking, with live countdowns,
// and the owned items of that type as a grid of icons with counts
public class SectionedTimerItems extends BaseFragment{

    private String unlockingText;

    private String noItemsText;

    private String noUnlockingText;

    private RecyclerView.Adapter adapter;

    private RecyclerView.LayoutManager layoutManager;

    /**
     * Every countdown Timer started by unlocking cells. populateUnlocking adds to it and removes
     * from it, and destroyTimers cancels and empties it. It is created in onCreateView, so no cell
     * may bind before that runs.
     */
    private ArrayList<Timer> timers;

    /**
     * Decoded in onCreateView from the int that newInstance stored through Item.Type.toInt.
     */
    private Item.Type itemType;

    /**
     * The only route that sets the arguments onCreateView expects. The keys written here must
     * match the keys read there, and the item type travels as an int, so it must round-trip
     * through Item.Type.fromInt.
     */
    public static SectionedTimerItems newInstance(String headerText, String unlockingText, String noItemsText, String noUnlockingText, Item.Type itemType){
        Bundle b = new Bundle();
        b.putString("headerText", headerText);
        b.putString("unlockingText", unlockingText);
        b.putInt("itemType", Item.Type.toInt(itemType));
        b.putString("noItemsText", noItemsText);
        b.putString("noUnlockingText", noUnlockingText);
        SectionedTimerItems fragment = new SectionedTimerItems();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a fresh outer adapter so both rows rebind and query the inventory again. onPause
        // has cancelled every countdown by now, so this rebind is what starts new ones.
        adapter = new SectionedItemsAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the per-second countdown tasks while the fragment is not in the foreground;
        // onResume rebuilds them.
        destroyTimers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Repeated calls are harmless because the list is emptied after each pass, and a second
        // cancel on a Timer has no effect.
        destroyTimers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyTimers();
    }

    /**
     * Cancels every tracked Timer, skipping null entries, then clears the list so later calls do
     * nothing. Before onCreateView the list is null and the method does nothing.
     */
    public void destroyTimers(){
        if(timers != null){
            for(Timer timer : timers){
                if(timer != null){
                    timer.cancel();
                }
            }
            timers.clear();
        }
    }

    private RecyclerView recyclerView;
    private String headerText;
    private MagicTextView title;
    private ImageView close;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.sectioned_timer_items, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.timer_items_recycler_view);
        // Requires the bundle built by newInstance; the fragment reads all of its configuration
        // from it.
        Bundle args = getArguments();

        headerText = args.getString("headerText");
        unlockingText = args.getString("unlockingText");
        itemType = Item.Type.fromInt(args.getInt("itemType"));
        noItemsText = args.getString("noItemsText");
        noUnlockingText = args.getString("noUnlockingText");

        MagicTextView title = v.findViewById(R.id.sectioned_timer_items_header_text);
        title.setText(headerText);

        // Must exist before the adapter below binds any unlocking cell, since populateUnlocking
        // adds its Timer here.
        timers = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SectionedItemsAdapter();
        recyclerView.setAdapter(adapter);

        return v;
    }

    /**
     * Always reports two rows: position 0 is the unlocking section and position 1 is the owned
     * section. Each bind gives the row's nested grid a new GridLayoutManager and a new adapter
     * built from the current inventory.
     */
    private class SectionedItemsAdapter extends RecyclerView.Adapter<ItemSectionViewHolder> {

        @Override
        public ItemSectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.individual_item_section, parent, false);
            return new ItemSectionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ItemSectionViewHolder holder, int position) {
            if(position == 0){
                holder.title.setText(unlockingText);
                // Read fresh on every bind, so a rebind from onResume picks up boxes started or
                // finished elsewhere.
                Collection<TimerBox> userTimerItems = core.accountStore.getInventory().getAllTimerBoxesWithType(itemType);
                // Stays 1 when there are no boxes, so the single placeholder cell spans the whole
                // row.
                int columns = 1;
                if(userTimerItems.size() > 0) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);

                    float logicalDensity = getResources().getDisplayMetrics().density;
                    display = getActivity().getWindowManager().getDefaultDisplay();
                    metrics = new DisplayMetrics();
                    display.getMetrics(metrics);

                    int grid_item_image_size = (int) getResources().getDimension(R.dimen.timer_item_cell_width);
                    // Cell width plus 20dp of padding, in pixels
                    float itemWidthPx = grid_item_image_size + logicalDensity * 20.0F;
                    float widthPx = metrics.widthPixels;
                    // Example: with a 100px cell dimension at density 2.0, itemWidthPx is 100 + 40
                    // = 140, and a 1080px-wide screen gives floor(1080 / 140) = 7 columns.
                    columns = (int) Math.floor(widthPx / itemWidthPx);
                }
                GridLayoutManager innerManager = new GridLayoutManager(getContext(), columns);
                holder.itemSection.setLayoutManager(innerManager);
                // The collection is copied into a list because the grid adapter reads cells by
                // position.
                holder.itemSection.setAdapter(new UnlockingTimerItemGridAdapter(new ArrayList<TimerBox>(userTimerItems)));
            }
            else if(position == 1){
                holder.title.setText("OWNED");
                // Owned items of this type come from the inventory's item map; only its values are
                // shown.
                ArrayList<PlayerItem> playerItems = new ArrayList<>(core.accountStore.getInventory().getItems(itemType).values());
                // Sorts descending by the tech-tree Item order: rhs is compared against lhs, which
                // reverses Item.compareTo.
                Collections.sort(playerItems, new Comparator<PlayerItem>() {
                    @Override
                    public int compare(PlayerItem lhs, PlayerItem rhs) {
                        Item lhsItem = core.techTree.getItem(lhs.id);
                        Item rhsItem = core.techTree.getItem(rhs.id);
                        return rhsItem.compareTo(lhsItem);
                    }
                });
                int columns = 1;
                if(playerItems.size() > 0) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);

                    float logicalDensity = getResources().getDisplayMetrics().density;

                    // Works in dp rather than pixels. The cell dimension is divided by density and
                    // truncated to a whole dp before the 20dp padding is added.
                    int grid_item_image_size = (int) (getResources().getDimension(R.dimen.timer_item_cell_width) / logicalDensity);
                    // Cell width plus 20dp of padding, in dp
                    int itemWidth = grid_item_image_size + 20;
                    float widthDp = metrics.widthPixels / logicalDensity;
                    // Example: a 100px dimension at density 2.0 gives 50dp, so itemWidth is 70. A
                    // 1080px screen is 540dp wide, so floor(540 / 70) = 7 columns.
                    columns = (int) Math.floor(widthDp / itemWidth);
                }
                GridLayoutManager innerManager = new GridLayoutManager(getContext(), columns);
                holder.itemSection.setLayoutManager(innerManager);
                holder.itemSection.setAdapter(new TimerItemGridAdapter(playerItems));
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * The placeholder cell a grid shows when its list is empty. The caller supplies the text:
     * noItemsText for owned items and noUnlockingText for unlocking boxes.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder{

        MagicTextView text;

        public EmptyViewHolder(View v){
            super(v);
            text = v.findViewById(R.id.empty_item_section_text);
        }

        public void modifyText(String text){
            this.text.setText(text);
        }

    }

    /**
     * One outer row: a section title above a nested grid. The outer adapter replaces the nested
     * grid's layout manager and adapter on each bind.
     */
    private class ItemSectionViewHolder extends RecyclerView.ViewHolder{

        RecyclerView itemSection;
        MagicTextView title;

        public ItemSectionViewHolder(View v){
            super(v);
            itemSection = (RecyclerView) v.findViewById(R.id.item_section_item_grid);
            title = (MagicTextView) v.findViewById(R.id.item_section_title);
        }
    }

    /**
     * Cell used by both grids, filled either by populateInventory or by populateUnlocking. A
     * recycled cell may have shown the other mode, so each populate method resets the visibility
     * of the views it depends on.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView itemImage;
        public MagicTextView bottomText;
        public ImageView itemContainer;
        // Top card elements
        public MagicTextView topText;
        public MagicTextView itemCount;
        public ImageView timerItemTopImage;
        public FrameLayout timerItemBadge;
        public ImageView tutorialArrow;
        /**
         * The Timer from this cell's most recent populateUnlocking. It is kept so the next bind,
         * or onViewRecycled, can cancel it.
         */
        private Timer countdownTimer;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemImage = (ImageView) itemView.findViewById(R.id.item_select_item_img);
            bottomText = (MagicTextView) itemView.findViewById(R.id.item_select_item_count);
            itemContainer = (ImageView) itemView.findViewById(R.id.item_select_item_container);
            topText = (MagicTextView) itemView.findViewById(R.id.timer_item_timer_text);
            itemCount = (MagicTextView) itemView.findViewById(R.id.timer_item_item_count);
            timerItemBadge = (FrameLayout) itemView.findViewById(R.id.timer_item_badge);
            timerItemTopImage = (ImageView) itemView.findViewById(R.id.timer_item_timer_image);
            tutorialArrow = itemView.findViewById(R.id.tutorial_arrow);
        }

        /**
         * Fills a cell for an owned item. The image is fetched by id, the bottom text shows the
         * item's timerBoxDuration formatted by TunaUtility.formatDuration, and the count text
         * shows "x" plus the inventory count.
         */
        public void populateInventory(final PlayerItem playerItem, final Item item){
            Item techItem = core.techTree.getItem(playerItem.id);
            core.mediaStore.fetchItemImage(techItem.id, true, itemImage, R.id.item_select_item_img);
            int timePerDay = item.timerBoxDuration;
            timerItemTopImage.setVisibility(View.INVISIBLE);
            bottomText.setGravity(Gravity.CENTER);
            bottomText.setText(TunaUtility.formatDuration(timePerDay, 2, true));
            // Remove the badge here in case this viewholder was used to display a timer item that is able to open
            timerItemBadge.setVisibility(View.INVISIBLE);
            topText.setVisibility(View.INVISIBLE);
            itemCount.setVisibility(View.VISIBLE);
            itemCount.setText("x" + playerItem.getInventoryCount());
            // The location of the restriction at key 1 is read as a TimerBoxPosition. The badge is
            // shown only when the inventory reports a free timer slot of this item type at that
            // position.
            int slotcount = item.restrictions.get(1).location;
            if(core.accountStore.getInventory().areThereAvailableTimerItemSlots(item.getType(), TimerBox.TimerBoxPosition.fromInt(slotcount))){
                timerItemBadge.setVisibility(View.VISIBLE);
            }
            // The checks below run in order, and any one of them can stop the click before the
            // details screen opens.
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable clicking for this item if a player hasn't finished part 1 of pet tutorial
                    if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) < MiniTutorial.COMPLETED &&
                            playerItem.id != getResources().getInteger(R.integer.tutorial_pets_first_egg_id)){
                        return;
                    }

                    // Disable clicking for this item if a player hasn't finished part 2 of pet tutorial
                    if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) < MiniTutorial.COMPLETED &&
                            playerItem.id != getResources().getInteger(R.integer.tutorial_pets_second_egg_id)){
                        return;
                    }

                    // While the timer tutorial is exactly at ENTRY, only the first tutorial timer
                    // box opens its details.
                    if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER) == MiniTutorial.ENTRY &&
                            playerItem.id != getResources().getInteger(R.integer.tutorial_first_timer_box_id)){
                        return;
                    }

                    // Opens the shared box/key details screen with only the item id, so no slot
                    // position is sent for an owned item.
                    Intent details = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                    details.putExtra("item_id", playerItem.id);
                    startActivity(details);
                }
            });
        }

        /**
         * Fills a cell for a box in a slot. It either shows the box as ready to open, or starts a
         * one-second refresh that switches between a countdown with SPEED UP and OPEN.
         */
        public void populateUnlocking(final TimerBox timerBox){
            Item item = core.techTree.getItem(timerBox.timerBoxItemId);
            core.mediaStore.fetchItemImage(item.id, true, itemImage, R.id.item_select_item_img);

            // Each bind cancels the Timer left by this cell's previous bind before adding a new one.
            // The remaining timers stop in destroyTimers.
            if(countdownTimer != null){
                countdownTimer.cancel();
                timers.remove(countdownTimer);
            }
            Timer timer = new Timer();
            countdownTimer = timer;
            timers.add(timer);
            // Check if this item is ready to open the moment we add it
            if(timerBox.isReadyToOpen()){
                timerItemTopImage.setVisibility(View.INVISIBLE);
                topText.setVisibility(View.INVISIBLE);
                bottomText.setGravity(Gravity.CENTER);
                bottomText.setText("OPEN");
            }else{
                timerItemTopImage.setVisibility(View.VISIBLE);
                topText.setVisibility(View.VISIBLE);
                // The TimerTask fires immediately and then every 1000 ms on the Timer's own
                // background thread. It posts each update to the main looper because views may
                // only be touched on the main thread.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String formattedTime = timerBox.getFormattedRemainingTime();
                                // The cell switches to OPEN when the box's points conversion,
                                // taken from the account store's conversion table, is zero or
                                // less, rather than by asking isReadyToOpen. The task keeps firing
                                // after that and reapplies the OPEN state each second until its
                                // Timer is cancelled.
                                if(timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions) <= 0){
                                    timerItemTopImage.setVisibility(View.INVISIBLE);
                                    topText.setVisibility(View.INVISIBLE);
                                    bottomText.setGravity(Gravity.CENTER);
                                    bottomText.setText("OPEN");
                                    timerItemBadge.setVisibility(View.VISIBLE);
                                }else{
                                    // While time remains, the badge is hidden and the cell shows
                                    // the formatted remaining time with SPEED UP.
                                    timerItemBadge.setVisibility(View.INVISIBLE);
                                    topText.setText(formattedTime);
                                    bottomText.setGravity(Gravity.CENTER);
                                    bottomText.setText("SPEED UP");
                                }
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }, 0, 1000);
            }
            itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable clicking for this item if a player hasn't finished part 1 of pet tutorial
                    int petsState = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS);
                    // While the pets tutorial is between ENTRY and PET_UNLOCKING inclusive, only
                    // the first tutorial egg can be opened. The pets state is read once into a
                    // local because it is used in both bounds.
                    if(petsState >= MiniTutorial.ENTRY && petsState <= PetsQuestline.PET_UNLOCKING &&
                            timerBox.timerBoxItemId != getResources().getInteger(R.integer.tutorial_pets_first_egg_id)){
                        return;
                    }

                    // Disable clicking for this item if a player hasn't finished part 2 of pet tutorial
                    if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) <= PetFoodQuestline.FOOD_OBTAINED &&
                            timerBox.timerBoxItemId != getResources().getInteger(R.integer.tutorial_pets_second_egg_id)){
                        return;
                    }

                    Intent details = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                    details.putExtra("item_id", timerBox.timerBoxItemId);
                    // Unlike the owned-item click, this also sends the slot position and slot
                    // number, so the details screen can tell which running slot was tapped.
                    details.putExtra("position", timerBox.position);
                    details.putExtra("slot_number", timerBox.slotNumber);
                    startActivity(details);
                }
            });
        }
    }

    /**
     * Grid of owned items for the second row. An empty list still reports one cell, and
     * onCreateViewHolder then creates an EmptyViewHolder, so the row shows noItemsText instead of
     * collapsing. The list is not changed after construction, which keeps the holder type chosen
     * from its size in line with getItemCount.
     */
    private class TimerItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<PlayerItem> timerItems;

        /**
         * Accepts a raw ArrayList and stores it unchecked as a list of PlayerItem, so callers must
         * pass PlayerItem elements only.
         */
        public TimerItemGridAdapter(ArrayList tUserItems){
            timerItems = tUserItems;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (timerItems.size() == 0) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.empty_item_section, parent, false);
                holder = new EmptyViewHolder(v);
            }
            else {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View v = inflater.inflate(R.layout.timer_item_select, parent, false);
                holder = new ItemViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The holder's class decides how the cell is filled, matching the choice
            // onCreateViewHolder made from the list size.
            if (holder instanceof ItemViewHolder) {
                final PlayerItem playerItem = timerItems.get(position);

                //Populate cell with player item
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                // The tech-tree Item looked up here is passed in alongside the PlayerItem, because
                // populateInventory reads its duration, restrictions and type.
                Item item = core.techTree.getItem(playerItem.id);
                itemViewHolder.populateInventory(playerItem, item);
            }
            else if (holder instanceof  EmptyViewHolder){
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.modifyText(noItemsText);
            }
        }

        @Override
        public int getItemCount() {
            if(timerItems.size() == 0) return 1;
            return timerItems.size();
        }
    }

    /**
     * Grid of boxes being unlocked, for the first row. It has the same single-placeholder fallback
     * as the owned grid, shown here with noUnlockingText.
     */
    private class UnlockingTimerItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<TimerBox> userTimerItems;

        public UnlockingTimerItemGridAdapter(ArrayList<TimerBox> tUserItems){
            userTimerItems = tUserItems;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            if (userTimerItems.size() == 0) {
                View v = inflater.inflate(R.layout.empty_item_section, parent, false);
                holder = new EmptyViewHolder(v);
            }
            else {
                View v = inflater.inflate(R.layout.timer_item_select, parent, false);
                holder = new ItemViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof EmptyViewHolder){
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.modifyText(noUnlockingText);
            }else if (holder instanceof ItemViewHolder) {
                final TimerBox timerBox = userTimerItems.get(position);

                //Populate cell with timer item
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.populateUnlocking(timerBox);
            }
        }

        /**
         * Stops the countdown of a cell leaving the screen. Its Timer stays in the timers list
         * until that cell's next bind removes it or destroyTimers clears the list.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if(holder instanceof ItemViewHolder && ((ItemViewHolder) holder).countdownTimer != null){
                ((ItemViewHolder) holder).countdownTimer.cancel();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 1 for an empty list, so the placeholder cell is created and bound at
            // position 0.
            if(userTimerItems.size() == 0) return 1;
            return userTimerItems.size();
        }
    }
}
