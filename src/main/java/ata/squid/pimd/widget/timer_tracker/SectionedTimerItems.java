/*
 * Shows the timer items of one item type in a vertical list of sections, each section a titled
 * nested grid. Normal sections have two parts: boxes counting down in timer slots and owned
 * inventory items. The multi-open collection-pack section has one part, the active opening job.
 * Arguments go in through newInstance and are read back in onCreateView. Each onResume registers
 * the store listener, rebuilds the adapter so every section re-reads its data, and starts one
 * shared tick timer. Pause and destroy clear that timer and remove the listener, and countdown
 * holders join and leave the timer as they are bound, finished or recycled.
 */
package ata.squid.pimd.widget.timer_tracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.common.timer.ObservableTickableTimer;
import ata.core.util.Utility;
import ata.squid.common.BaseFragment;
import ata.squid.common.profile.BoxKeyDetailsCommonActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.MiniTutorialStateManager;
import ata.squid.core.managers.MiniTutorialStateManager.MiniTutorial;
import ata.squid.core.managers.MiniTutorialStateManager.PetFoodQuestline;
import ata.squid.core.managers.MiniTutorialStateManager.PetsQuestline;
import ata.squid.core.models.collection_pack.CollectionPackJob;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.player.TimerBox;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.stores.CollectionPackStore;
import ata.squid.pimd.R;
import ata.squid.pimd.home.TimerSectionType;

import com.qwerjk.better_text.MagicTextView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class SectionedTimerItems extends BaseFragment {

    private RecyclerView recyclerView;
    /**
     * The adapter is replaced on every resume and on every multi-open job change, so any holder or
     * reference kept from an earlier adapter goes stale.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private ImageView close;

    /**
     * One timer is shared by every countdown ItemViewHolder in every nested grid. onResume starts
     * it, and onPause, onDestroyView and onDestroy clear it, so no holder keeps getting ticks
     * while the fragment is not resumed.
     */
    private ObservableTickableTimer timer = new ObservableTickableTimer();

    private String headerText;
    private String unlockingText;
    private String noItemsText;
    private String noUnlockingText;
    private Item.Type itemType;

    private TimerSectionType sectionType;

    private MagicTextView title;

    /**
     * Bundles hold only primitives and strings, so both enums are stored as ints through
     * Item.Type.toInt and getValue, and onCreateView turns them back with fromInt. sectionType
     * must not be null because getValue is called on it here.
     */
    public static SectionedTimerItems newInstance(String headerText, String unlockingText,
                                                  String noItemsText, String noUnlockingText,
                                                  Item.Type itemType,
                                                  TimerSectionType sectionType){

        Bundle args = new Bundle();
        args.putString("headerText", headerText);
        args.putString("unlockingText", unlockingText);
        args.putInt("itemType", Item.Type.toInt(itemType));
        args.putString("noItemsText", noItemsText);
        args.putString("noUnlockingText", noUnlockingText);
        args.putInt("sectionType", sectionType.getValue());

        SectionedTimerItems fragment = new SectionedTimerItems();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.sectioned_timer_items, container, false);

        recyclerView = root.findViewById(R.id.timer_items_recycler_view);

        // This expects the arguments set by newInstance. Missing strings become "", except
        // headerText, which becomes null. Missing ints become -1 before they go through fromInt.
        Bundle args = getArguments();
        headerText = args.getString("headerText");
        unlockingText = args.getString("unlockingText", "");
        itemType = Item.Type.fromInt(args.getInt("itemType", -1));
        noItemsText = args.getString("noItemsText", "");
        noUnlockingText = args.getString("noUnlockingText", "");
        sectionType = TimerSectionType.fromInt(args.getInt("sectionType", -1));

        ((MagicTextView) root.findViewById(R.id.sectioned_timer_items_header_text)).setText(headerText);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // An adapter is set here so the list has one before the first resume. onResume replaces it
        // with a fresh one anyway.
        adapter = new SectionedItemsAdapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.clear();
        // onDestroyView does the same cleanup, so removal can run more than once per lifecycle. It
        // removes the same final listener instance each time.
        removePropertyChangeListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.clear();
        removePropertyChangeListeners();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with onResume, which registers again. Store callbacks and ticks reach this
        // fragment only between onResume and onPause.
        timer.clear();
        removePropertyChangeListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPropertyChangeListeners();
        // A new adapter rebinds every section, so the inventory, the timer boxes and the active
        // job are read again from the stores each time the fragment comes back.
        adapter = new SectionedItemsAdapter();
        recyclerView.setAdapter(adapter);
        // The timer starts after the new adapter is set. Holders bound from then on add themselves
        // as observers through populateUnlocking.
        timer.start();
    }

    private void registerPropertyChangeListeners(){
        // Only the multi-open section listens for store changes. Other section types refresh only
        // on resume or through their own ticks.
        if(sectionType == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
            CollectionPackStore cps = SquidApplication.sharedApplication.collectionPackStore;
            // When the collection pack store is null, no listener is added, and this section
            // updates only on resume.
            if (cps != null) {
                cps.addPropertyChangeListener(
                        CollectionPackStore.MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, multiOpenJobUpdateListener);
            }
        }
    }

    private void removePropertyChangeListeners(){
        if(sectionType == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
            CollectionPackStore cps = SquidApplication.sharedApplication.collectionPackStore;
            if (cps != null) {
                cps.removePropertyChangeListener(
                        CollectionPackStore.MULTI_OPEN_ACTIVE_JOB_PROPERTY_NAME, multiOpenJobUpdateListener);
            }
        }
    }

    /**
     * Because this is a single final instance, the same object reaches addPropertyChangeListener
     * and removePropertyChangeListener. A new listener each time would never be removed.
     */
    private final PropertyChangeListener multiOpenJobUpdateListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            onMultiOpenJobUpdate(event);
        }
    };
    /**
     * The event's values are ignored. The whole adapter is rebuilt, and bindForMultiBoxOpen reads
     * the current job straight from collectionPackMultiOpenManager.
     */
    private void onMultiOpenJobUpdate(PropertyChangeEvent event) {
        if(sectionType == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
            adapter = new SectionedItemsAdapter();
            recyclerView.setAdapter(adapter);
        }
    }

    //========== Adapters and ViewHolders ==========

    public class SectionedItemsAdapter extends RecyclerView.Adapter<ItemSectionViewHolder> {

        private SectionedItemsAdapter() {}

        @Override
        public int getItemCount() {
            // The multi-open view has one section, the active job. Every other section type has
            // two: position 0 for boxes counting down and position 1 for owned items.
            if(sectionType == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
                return 1;
            }else {
                return 2;
            }
        }

        @NonNull
        @Override
        public ItemSectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.individual_item_section, parent, false);
            return new ItemSectionViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemSectionViewHolder itemSectionViewHolder, int position) {
            if(sectionType == TimerSectionType.COLLECTION_PACK_MULTI_OPEN) {
                bindForMultiBoxOpen(itemSectionViewHolder, position);
            }else {
                bindForTimerBoxes(itemSectionViewHolder, position);
            }
        }

        private void bindForTimerBoxes(@NonNull ItemSectionViewHolder itemSectionViewHolder, int position){
            // Position 0 lists timer boxes of itemType that sit in timer slots. Position 1 lists
            // owned inventory items of the same type.
            if(position == 0) {
                itemSectionViewHolder.title.setText(unlockingText);
                Collection<TimerBox> userTimerItems = core.accountStore.getInventory().getAllTimerBoxesWithType(itemType);

                // The grid keeps one column when the list is empty, so the single placeholder row
                // spans the full width.
                int numColumns = 1;
                if(userTimerItems.size() > 0) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    float scale = getResources().getDisplayMetrics().density;
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
                    int itemWidthPx = (int) getResources().getDimension(R.dimen.timer_item_cell_width);
                    // cell width in pixels plus 20dp spacing converted to pixels
                    int columns = (int) Math.floor(outMetrics.widthPixels / (scale * 20.0F + itemWidthPx));
                    // For example, a screen 1080 px wide at density 2.0 with a 150 px cell gives
                    // floor(1080 / (40 + 150)) = floor(5.68) = 5 columns.
                    numColumns = columns;
                }

                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numColumns);
                itemSectionViewHolder.itemSection.setLayoutManager(layoutManager);

                // The collection is copied into a list because the grid adapter reads entries by
                // position.
                itemSectionViewHolder.itemSection.setAdapter(new UnlockingTimerItemGridAdapter(new ArrayList<>(userTimerItems)));
            }else if(position == 1) {
                itemSectionViewHolder.title.setText("OWNED");

                Collection<PlayerItem> items = core.accountStore.getInventory().getInventoryItemsNoDB(itemType).values();
                ArrayList<PlayerItem> inventoryTimerItems = new ArrayList<>(items);
                // The comparator compares item2's tech-tree item against item1's, so the list ends
                // up in the reverse of Item's natural order. Each comparison looks up both items
                // in the tech tree.
                Collections.sort(inventoryTimerItems, new Comparator<PlayerItem>() {
                    @Override
                    public int compare(PlayerItem item1, PlayerItem item2) {
                        Item a = core.techTree.getItem(item2.id);
                        Item b = core.techTree.getItem(item1.id);

                        return a.compareTo(b);
                    }
                });

                int numColumns = 1;
                if(inventoryTimerItems.size() > 0) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    float scale = getResources().getDisplayMetrics().density;
                    // This is the same sizing done in dp. With a 150 px cell at density 2.0, the
                    // cell is 75 dp plus 20 = 95 dp, and a 1080 px screen is 540 dp, so floor(540
                    // / 95) = 5. The cell dp is cut to an int before 20 is added, so the result
                    // can differ slightly from the pixel formula used at position 0.
                    int itemWidthDp = (int) (getResources().getDimension(R.dimen.timer_item_cell_width) / getResources().getDisplayMetrics().density) + 20;
                    float widthDp = outMetrics.widthPixels / scale;
                    int columns = (int) Math.floor(widthDp / itemWidthDp);
                    numColumns = columns;
                }
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), numColumns);
                itemSectionViewHolder.itemSection.setLayoutManager(layoutManager);
                itemSectionViewHolder.itemSection.setAdapter(new TimerItemGridAdapter(inventoryTimerItems));
            }
        }

        private void bindForMultiBoxOpen(@NonNull ItemSectionViewHolder itemSectionViewHolder, int position){

            // The multi-open section reuses unlockingText as its title, and its jobs are stacked
            // vertically rather than in a grid.
            itemSectionViewHolder.title.setText(unlockingText);

            itemSectionViewHolder.itemSection.setLayoutManager(new LinearLayoutManager(
                    getContext(), LinearLayoutManager.VERTICAL, false));

            // The list holds at most one job, the active one. It stays empty when there is no
            // active job.
            CollectionPackJob activeJob = core.collectionPackMultiOpenManager.getActiveJob();
            ArrayList<CollectionPackJob> jobs = new ArrayList<>();
            if(activeJob != null){
                jobs.add(activeJob);
            }

            MultiOpenJobItemGridAdapter jobItemAdapter = new MultiOpenJobItemGridAdapter(jobs, SectionedTimerItems.this);
            itemSectionViewHolder.itemSection.setAdapter(jobItemAdapter);

        }

    }

    public class UnlockingTimerItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<TimerBox> userTimerItems;
        public UnlockingTimerItemGridAdapter(ArrayList<TimerBox> userTimerItems) {
            this.userTimerItems = userTimerItems;
        }

        @Override
        public int getItemCount() {
            // An empty list still reports one row, which becomes the placeholder showing
            // noUnlockingText.
            if (userTimerItems.size() == 0) {
                return 1;
            }
            return userTimerItems.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The layout is chosen from the list size, not from viewType. This works because each
            // adapter's list stays fixed for its life, so every holder it creates is of the same
            // kind.
            if (userTimerItems.size() == 0) {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_item_section, parent, false);
                return new EmptyViewHolder(root);
            } else {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.timer_item_select, parent, false);
                return new ItemViewHolder(root);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) viewHolder).modifyText(noUnlockingText);
            } else if (viewHolder instanceof ItemViewHolder) {
                TimerBox timerItem = userTimerItems.get(position);
                ((ItemViewHolder) viewHolder).populateUnlocking(timerItem);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            // A recycled countdown holder must leave the shared timer. Otherwise it would keep
            // ticking for its old box after being bound to another position.
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).clearTimer();
            }
        }
    }

    public class TimerItemGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ArrayList<PlayerItem> timerItems;
        /**
         * The parameter is a raw ArrayList. Callers must pass PlayerItem elements, or
         * onBindViewHolder fails when it reads an entry.
         */
        public TimerItemGridAdapter(ArrayList timerItems) {
            this.timerItems = timerItems;
        }

        @Override
        public int getItemCount() {
            if (timerItems.size() == 0) {
                return 1;
            } else {
                return timerItems.size();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(timerItems.size() == 0) {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_item_section, parent, false);
                return new EmptyViewHolder(root);
            } else {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.timer_item_select, parent, false);
                return new ItemViewHolder(root);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

            if (viewHolder instanceof ItemViewHolder) {
                PlayerItem item = timerItems.get(position);
                Item techItem = core.techTree.getItem(item.id);

                // The holder is filled only when the tech-tree item passes
                // promptRestartIfItemInvalid. populateInventory repeats the check with its own
                // lookup.
                if (!ActivityUtils.promptRestartIfItemInvalid(getActivity(), techItem)) {
                    ((ItemViewHolder) viewHolder).populateInventory(item, techItem);
                }
            } else if (viewHolder instanceof EmptyViewHolder) {
                ((EmptyViewHolder) viewHolder).modifyText(noItemsText);
            }
        }

    }

    public class ItemViewHolder extends RecyclerView.ViewHolder implements ObservableTickableTimer.TickableTimerObserver {
        public ImageView itemImage;
        public MagicTextView topText;
        public MagicTextView bottomText;
        public MagicTextView itemCount;
        public FrameLayout timerItemBadge;
        public ImageView timerItemTopImage;
        public ImageView itemContainer;
        public ImageView tutorialArrow;

        /**
         * This is set only while a box is counting down and is null otherwise. onTick reads it, so
         * it must stay set for as long as the holder is registered with the timer.
         */
        private TimerBox timerBox;

        public ItemViewHolder(View root) {
            super(root);

            itemImage = root.findViewById(R.id.item_select_item_img);
            bottomText = root.findViewById(R.id.item_select_item_count);
            itemContainer = root.findViewById(R.id.item_select_item_container);
            topText = root.findViewById(R.id.timer_item_timer_text);
            itemCount = root.findViewById(R.id.timer_item_item_count);
            timerItemBadge = root.findViewById(R.id.timer_item_badge);
            timerItemTopImage = root.findViewById(R.id.timer_item_timer_image);
            tutorialArrow = root.findViewById(R.id.tutorial_arrow);
        }

        public void populateInventory(PlayerItem userItem, Item item) {
            // The image comes from a fresh lookup by userItem.id. The passed-in item supplies the
            // duration, the restrictions and the type.
            Item newItem = core.techTree.getItem(userItem.id);
            boolean invalidItem = ActivityUtils.promptRestartIfItemInvalid(getActivity(), newItem);
            if(!invalidItem) {
                core.mediaStore.fetchItemImage(newItem.id, true, itemImage, R.id.item_select_item_img);
                // Visibility is reset on every bind because holders are reused across items. Owned
                // items never show the timer image or the countdown text.
                timerItemTopImage.setVisibility(View.INVISIBLE);
                bottomText.setGravity(Gravity.CENTER);
                bottomText.setVisibility(View.INVISIBLE);
                // The bottom text shows the box's duration only when one is defined, formatted by
                // Utility.formatDuration with the arguments 2 and true.
                if(item.timerBoxDuration != null) {
                    bottomText.setVisibility(View.VISIBLE);
                    bottomText.setText(Utility.formatDuration(item.timerBoxDuration.intValue(), 2, true));
                }
                timerItemBadge.setVisibility(View.INVISIBLE);
                topText.setVisibility(View.INVISIBLE);
                itemCount.setVisibility(View.VISIBLE);
                itemCount.setText("x" + userItem.getInventoryCount());
                // The restrictions list must hold at least two entries. Entry 1's location picks
                // the timer slot position, and the badge appears when a slot of that type and
                // position is free.
                int location = item.restrictions.get(1).location;
                if (core.accountStore.getInventory().areThereAvailableTimerItemSlots(item.getType(), TimerBox.TimerBoxPosition.fromInt(location))) {
                    timerItemBadge.setVisibility(View.VISIBLE);
                }
                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps are gated by tutorial state, and the three gates are checked one
                        // after another. While the pets tutorial is not complete, only the first
                        // tutorial egg goes through. While the pet-food tutorial is not complete,
                        // only the second egg goes through. While the timer tutorial is at ENTRY,
                        // only the first tutorial timer box goes through.
                        if (MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS) < MiniTutorial.COMPLETED &&
                                (userItem.id != getResources().getInteger(R.integer.tutorial_pets_first_egg_id))) {
                            return;
                        }
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) < MiniTutorial.COMPLETED
                                && (userItem.id != getResources().getInteger(R.integer.tutorial_pets_second_egg_id))){
                            return;
                        }
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.TIMER) == MiniTutorial.ENTRY
                                && (userItem.id != getResources().getInteger(R.integer.tutorial_first_timer_box_id))){
                            return;
                        }
                        // The details screen receives only the item id here. Unlocking boxes also
                        // pass their slot.
                        Intent keyIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                        keyIntent.putExtra("item_id", userItem.id);
                        startActivity(keyIntent);
                    }
                });
            }
        }

        public void populateUnlocking(TimerBox timerBox){
            Item newItem = core.techTree.getItem(timerBox.timerBoxItemId);
            boolean invalidItem = ActivityUtils.promptRestartIfItemInvalid(getActivity(), newItem);
            if(!invalidItem) {
                core.mediaStore.fetchItemImage(newItem.id, true, itemImage, R.id.item_select_item_img);
                // A box that is ready to open shows OPEN at once and never joins the timer. Any
                // other box registers for ticks that refresh its countdown.
                if (timerBox.isReadyToOpen()) {
                    timerItemTopImage.setVisibility(View.INVISIBLE);
                    topText.setVisibility(View.INVISIBLE);
                    bottomText.setGravity(Gravity.CENTER);
                    bottomText.setText("OPEN");
                } else {
                    timerItemTopImage.setVisibility(View.VISIBLE);
                    topText.setVisibility(View.VISIBLE);
                    // timerBox is assigned before addObserver, so the first onTick already has a
                    // box to read.
                    this.timerBox = timerBox;
                    timer.addObserver(this);
                }
                itemContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The gates here use ranges. While the pets state is between ENTRY and
                        // PET_UNLOCKING inclusive, only the first tutorial egg proceeds. While pet
                        // food is at or below FOOD_OBTAINED, only the second egg proceeds.
                        int state = MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PETS);
                        if (state >= MiniTutorial.ENTRY && state <= PetsQuestline.PET_UNLOCKING &&
                                (timerBox.timerBoxItemId != getResources().getInteger(R.integer.tutorial_pets_first_egg_id))) {
                            return;
                        }
                        if(MiniTutorialStateManager.getInstance().getState(MiniTutorialStateManager.PET_FOOD) <= PetFoodQuestline.FOOD_OBTAINED
                                && (timerBox.timerBoxItemId != getResources().getInteger(R.integer.tutorial_pets_second_egg_id))){
                            return;
                        }
                        Intent keyIntent = ActivityUtils.appIntent(BoxKeyDetailsCommonActivity.class);
                        keyIntent.putExtra("item_id", timerBox.timerBoxItemId);
                        // Position and slot number tell the details screen which timer slot holds
                        // this box.
                        keyIntent.putExtra("position", timerBox.position);
                        keyIntent.putExtra("slot_number", timerBox.slotNumber);
                        startActivity(keyIntent);
                    }
                });
            }
        }

        @Override
        public void onTick() {
            String timeLeft = timerBox.getFormattedRemainingTime();
            // A points conversion of zero or less counts as finished. The holder then switches to
            // the OPEN state with its badge shown. Any positive value keeps the countdown and the
            // SPEED UP label.
            if (timerBox.getTimerItemPointsConversion(core.accountStore.timerItemPointsConversions) <= 0) {
                timerItemTopImage.setVisibility(View.INVISIBLE);
                topText.setVisibility(View.INVISIBLE);
                bottomText.setGravity(Gravity.CENTER);
                bottomText.setText("OPEN");
                timerItemBadge.setVisibility(View.VISIBLE);
                // clearTimer runs last because it nulls timerBox, and it unregisters so that no
                // later tick reads the null box.
                clearTimer();
            } else {
                timerItemBadge.setVisibility(View.INVISIBLE);
                topText.setText(timeLeft);
                bottomText.setGravity(Gravity.CENTER);
                bottomText.setText("SPEED UP");
            }
        }

        public void clearTimer() {
            timerBox = null;
            timer.removeObserver(this);
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {

        MagicTextView text;

        public EmptyViewHolder(View root) {
            super(root);
            text = root.findViewById(R.id.empty_item_section_text);
        }

        public void modifyText(String newText){
            text.setText(newText);
        }
    }

    public class ItemSectionViewHolder extends RecyclerView.ViewHolder{
        RecyclerView itemSection;
        MagicTextView title;

        public ItemSectionViewHolder(View root) {
            super(root);
            // Each section owns a nested RecyclerView, and every bind sets a new layout manager
            // and a new adapter on it.
            itemSection = root.findViewById(R.id.item_section_item_grid);
            title = root.findViewById(R.id.item_section_title);
        }
    }
}
