/*
 * Lets the player pick individual equipment units at one location for recycling and hands the
 * picks to MassRecycleConfirmationActivity. onLogin reads the location from the intent, builds the
 * adapter once through createAdapter and binds it to a four-column sectioned grid. createAdapter
 * turns the inventory into one request object per unit, grouped into sections under a base item.
 * Tapping a cell toggles it in the adapter's per-section selection sets, capped at ten units
 * overall, and refreshes that section's header and the button text. The recycle button merges the
 * selections into counted requests and starts the confirmation screen for a result; a RESULT_OK
 * from it closes this screen as well.
 */
package ata.squid.pimd.room;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import ata.common.ActivityUtils;
import ata.common.SectionedRecyclerView;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.DeconstructItemRequest;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;

import com.qwerjk.better_text.MagicTextView;
import com.qwerjk.better_text.SupportMagicTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MassRecycleEquipmentActivity extends BaseActivity implements ActivityNavigator {
    /**
     * Marks an intent that carries no location extra.
     */
    private static final int NONE = -1;
    private static final int NUM_COLUMNS = 4;
    /**
     * Cap on the number of selected units across all sections together, not per section.
     */
    private static final int MAX_SELECTED_COUNT = 10;
    /**
     * Request code that onActivityResult checks for.
     */
    private static final int MASS_RECYCLE_REQUEST = 1001;

    private int location;
    private SectionedRecyclerView equipmentListView;
    private Adapter equipmentListAdapter;
    private Button recycleButton;

    /**
     * Sectioned grid adapter with one header and one cell per unit for each base item. It also
     * holds the selection state for the whole screen.
     */
    public static class Adapter extends SectionedRecyclerView.Adapter<ViewHolder> {

        public enum ViewType {
            HEADER,
            EQUIPMENT
        }

        final MassRecycleEquipmentActivity context;
        /**
         * Section order: entry i of this list is section i.
         */
        final List<Item> baseItems;
        final Map<Integer, Item> items;
        /**
         * For each base id, one request per unit, in the order the cells are shown.
         */
        final Map<Integer, List<DeconstructItemRequest>> baseIdToItemInstances;
        /**
         * For each base id, the unit requests currently ticked. The constructor puts an empty set
         * for every base item, so lookups for shown sections find a set.
         */
        final HashMap<Integer, HashSet<DeconstructItemRequest>> baseIdToSelectedInstances;

        public Adapter(MassRecycleEquipmentActivity context, List<Item> baseItems, Map<Integer, Item> items, Map<Integer, List<DeconstructItemRequest>> instances) {
            this.context = context;
            this.baseItems = baseItems;
            this.items = items;
            this.baseIdToItemInstances = instances;
            this.baseIdToSelectedInstances = new HashMap<>();
            for (Item baseItem : baseItems) {
                baseIdToSelectedInstances.put(baseItem.id, new HashSet<>());
            }
        }

        /**
         * Sums the set sizes, so the result counts units; both the cap and the button text use it.
         */
        public int getSelectedCount() {
            int selectedCount = 0;
            for (HashSet<DeconstructItemRequest> selected : baseIdToSelectedInstances.values()) {
                selectedCount += selected.size();
            }
            return selectedCount;
        }

        /**
         * Merges selected units that share item id, world and location into one request, whose
         * count grows by one for each further unit. For three ticked units of item 7 at world 1,
         * location 5, a request is built for the first and its count is raised by one for each of
         * the other two.
         */
        public Collection<DeconstructItemRequest> getAggregateSelections() {
            Map<String, DeconstructItemRequest> combined = new HashMap<>();
            for (HashSet<DeconstructItemRequest> selected : baseIdToSelectedInstances.values()) {
                for (DeconstructItemRequest request : selected) {
                    // The key keeps the same item held in different places apart, so each place
                    // gets its own request.
                    String key = request.itemId + "_" + request.world + "_" + request.location;
                    DeconstructItemRequest combinedRequest = combined.get(key);
                    if (combinedRequest == null) {
                        combined.put(key,
                                new DeconstructItemRequest(request.itemId, request.world, request.location));
                    } else {
                        combinedRequest.count += 1;
                    }
                }
            }
            return combined.values();
        }

        @Override
        public boolean hasHeaderForSection(int section) {
            return true;
        }

        @Override
        public int getHeaderViewTypeForSection(int section) {
            return ViewType.HEADER.ordinal();
        }

        @Override
        public void onBindHeaderViewHolderForSection(@NonNull ViewHolder holder, int section) {
            // The header shows the base item's name with the number of selected units and of all
            // units in the section.
            HeaderViewHolder baseViewHolder = (HeaderViewHolder) holder;
            Item baseItem = baseItems.get(section);
            List<DeconstructItemRequest> itemList = baseIdToItemInstances.get(baseItem.id);
            HashSet<DeconstructItemRequest> selected = baseIdToSelectedInstances.get(baseItem.id);
            if (itemList == null || selected == null) {
                return;
            }
            baseViewHolder.updateWithBaseItem(baseItem, selected.size(), itemList.size());
        }

        @Override
        public int getNumberOfSections() {
            return baseItems.size();
        }

        @Override
        public int getNumberOfRowsInSection(int section) {
            // One row per unit, so an item held three times gives three cells.
            Item baseItem = baseItems.get(section);
            List<DeconstructItemRequest> itemList = baseIdToItemInstances.get(baseItem.id);
            if (itemList == null) {
                return 0;
            }
            return itemList.size();
        }

        @Override
        public int getViewTypeForSectionAndRow(int section, int row) {
            return ViewType.EQUIPMENT.ordinal();
        }

        @Override
        public void onBindViewHolderForSectionAndRow(@NonNull ViewHolder holder, int section, int row) {
            EquipmentViewHolder itemViewHolder = (EquipmentViewHolder) holder;
            Item baseItem = baseItems.get(section);
            List<DeconstructItemRequest> itemList = baseIdToItemInstances.get(baseItem.id);
            HashSet<DeconstructItemRequest> selected = baseIdToSelectedInstances.get(baseItem.id);
            if (itemList == null || selected == null) {
                return;
            }
            DeconstructItemRequest request = itemList.get(row);
            Item item = items.get(request.itemId);
            if (item == null) {
                return;
            }

            // A tap toggles the unit. A successful remove unticks it. Otherwise the unit is added
            // only while fewer than MAX_SELECTED_COUNT units are selected in total, so the
            // eleventh pick does nothing. Any change refreshes this section's header and the
            // button text.
            itemViewHolder.updateWithInstance(item, request, view -> {
                if (selected.remove(request)) {
                    itemViewHolder.setChecked(false);
                } else {
                    if (getSelectedCount() >= MAX_SELECTED_COUNT) {
                        return;
                    } else if (selected.add(request)){
                        itemViewHolder.setChecked(true);
                    } else {
                        return;
                    }
                }
                // The header's counts depend on the selection, so it is rebound along with the
                // button.
                notifyItemChanged(getHeaderPositionForSection(section));
                context.setSelectedCount(getSelectedCount());
            },
            row < NUM_COLUMNS);
            // Set on every bind because holders are reused for units with a different selection
            // state.
            itemViewHolder.setChecked(selected.contains(request));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (viewType == ViewType.HEADER.ordinal()) {
                View view = inflater.inflate(R.layout.mass_recycle_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.room_change_equipment_item, parent, false);
                return new EquipmentViewHolder(view);
            }
        }

        public static class HeaderViewHolder extends  ViewHolder {

            View view;
            SupportMagicTextView textView;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                this.textView = (SupportMagicTextView) itemView.findViewById(R.id.header_text);
            }

            public void updateWithBaseItem(Item baseItem, int selectedCount, int totalCount) {

                this.textView.setText(ActivityUtils.tr(R.string.name_number_used_format, baseItem.name,
                        selectedCount, totalCount));
            }
        }

        /**
         * One equipment cell. updateWithInstance sets each of its views, so a reused holder keeps
         * nothing from a previous unit except the tick, which setChecked sets.
         */
        public static class EquipmentViewHolder extends ViewHolder {
            View view;
            ImageView image;
            MagicTextView costText;
            ImageView costIcon;
            ImageView label;
            ImageView ribbon;
            TextView ribbonLabel;
            ImageView topDottedLine;
            ImageView checkbox;

            public EquipmentViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                this.image = (ImageView) itemView.findViewById(R.id.equipment_cell_item_image);
                this.costText = (MagicTextView) itemView.findViewById(R.id.equipment_cell_cost_text);
                this.costIcon = (ImageView) itemView.findViewById(R.id.equipment_cell_cost_image);
                this.label = (ImageView) itemView.findViewById(R.id.equipment_cell_label);
                this.ribbon = (ImageView) itemView.findViewById(R.id.equipment_cell_ribbon);
                this.ribbonLabel = (TextView) itemView.findViewById(R.id.equipment_cell_count);
                this.topDottedLine = (ImageView) itemView.findViewById(R.id.dotted_line_top);
                this.checkbox = (ImageView) itemView.findViewById(R.id.equipment_cell_checkbox);
                // Make the cell fill its parent's width
                ViewGroup.LayoutParams params = this.view.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                this.view.setLayoutParams(params);
            }

            public void setChecked(boolean checked) {
                // Image level 1 draws the checkbox ticked and level 0 draws it plain.
                this.checkbox.setImageLevel(checked ? 1 : 0);
            }

            @SuppressLint("ClickableViewAccessibility")
            public void updateWithInstance(Item item, DeconstructItemRequest request,
                                           View.OnClickListener onclick, boolean renderTopDottedLine) {
                SquidApplication app = SquidApplication.sharedApplication;

                if (renderTopDottedLine) {
                    topDottedLine.setVisibility(View.VISIBLE);
                } else {
                    topDottedLine.setVisibility(View.GONE);
                }

                // Units of a derived item show their base item's image; items with no base id show
                // their own.
                if (item.baseId == null) {
                    app.mediaStore.fetchItemImage(item.id, true, image);
                } else {
                    app.mediaStore.fetchItemImage(item.baseId, true, image);
                }

                // World 1 gets the in-use label, with its offset reset, and the purple background.
                // The else branch clears the label image and sets the plain background, so a
                // reused cell does not keep them.
                if (request.world == 1) { // Is this in my room?
                    label.setTranslationY(0);
                    label.setTranslationX(0);
                    label.setImageResource(R.drawable.room_label_using);
                    view.setBackgroundResource(R.drawable.bg_items_purple_bottom_dotted);
                } else {
                    label.setImageResource(0);
                    view.setBackgroundResource(R.drawable.bg_items_bottom_dotted);
                }

                ribbon.setVisibility(View.GONE);
                ribbonLabel.setVisibility(View.GONE);

                costIcon.setVisibility(View.GONE);
                costText.setText(ActivityUtils.tr(R.string.kingdom_building_level, item.level));

                checkbox.setVisibility(View.VISIBLE);
                // The listener comes from the adapter, which owns the selection toggle.
                view.setOnClickListener(onclick);
            }
        }
    }

    private void setSelectedCount(int count) {
        // The button shows the selected unit count next to the cap.
        recycleButton.setText(ActivityUtils.tr(R.string.mass_recycle_button, count, MAX_SELECTED_COUNT));
    }

    /**
     * Builds the adapter's data from the account's inventory. Equipment items at this location
     * that have a deconstruct definition and a player record become cells, and each counted unit
     * becomes its own request.
     */
    private Adapter createAdapter() {
        Inventory inv = core.accountStore.getInventory();
        List<Item> baseItems;
        Map<Integer, Item> items = new HashMap<>();
        Map<Integer, PlayerItem> playerItems = inv.getItemsNoDB(Item.Type.EQUIPMENT);
        Map<Integer, List<DeconstructItemRequest>> baseIdToItems = new HashMap<>();

        // Get instances at current location with deconstruct prop
        for (Item instance : inv.getValidEquipmentItemsByLocation(location, true)) {
            if (instance.deconstruct == null) {
                continue;
            }
            PlayerItem playerInstance = playerItems.get(instance.id);
            if (playerInstance == null) {
                continue;
            }

            items.put(instance.id, instance);
            // Grouped by baseId. An instance with a null baseId is its own base item and is
            // grouped under its own id.
            Integer groupId = instance.baseId != null ? instance.baseId : instance.id;
            List<DeconstructItemRequest> itemList = baseIdToItems.get(groupId);
            if (itemList == null) {
                itemList = new ArrayList<>();
                baseIdToItems.put(groupId, itemList);
            }
            // The outer key is passed as the request's world and the inner key as its location. A
            // record {1: {5: 2}} yields two separate requests for world 1, location 5, so each
            // unit can be ticked on its own.
            for (Map.Entry<Integer, Map<Integer, Integer>> locationCounts : playerInstance.getCountsByLocation().entrySet()) {
                for (Map.Entry<Integer, Integer> count : locationCounts.getValue().entrySet()) {
                    for (int i = 0; i < count.getValue(); ++i) {
                        itemList.add(new DeconstructItemRequest(instance.id,
                                locationCounts.getKey(), count.getKey()));
                    }
                }
            }

        }

        for (List<DeconstructItemRequest> itemList : baseIdToItems.values()) {
            // Sorted with the same comparator the confirmation screen uses, fed with the instances
            // collected here.
            Collections.sort(itemList,  new DeconstructItemRequest.RequestComparator(items));
        }

        // Get base items for all instances
        baseItems = new ArrayList<>(core.techTree.getItems(new ArrayList<>(baseIdToItems.keySet())));
        // Sort base items in ascending sort order
        Collections.sort(baseItems, (a, b) -> a.sortRank - b.sortRank);

        // Wrapped read-only; after this only the selection sets inside the adapter change.
        return new Adapter(this, Collections.unmodifiableList(baseItems),
                Collections.unmodifiableMap(items), Collections.unmodifiableMap(baseIdToItems));
    }

    private void showConfirmView(View v) {
        // Selections are merged first, so the confirmation screen gets one entry per item and
        // place, with a count.
        ArrayList<DeconstructItemRequest> requests = new ArrayList<>(equipmentListAdapter.getAggregateSelections());
        // With nothing selected, an alert is shown instead of an empty confirmation screen.
        if (requests.isEmpty()) {
            ActivityUtils.showAlertDialog(this, ActivityUtils.tr(R.string.mass_recycle_none_selected));
            return;
        }
        Intent confirmation = new Intent(this, MassRecycleConfirmationActivity.class);
        confirmation.putExtra("deconstruct_item_requests", requests);
        startActivityForResult(confirmation, MASS_RECYCLE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The confirmation screen returns RESULT_OK only after a successful recycle; this screen
        // then closes too, so the player returns past both.
        if (requestCode == MASS_RECYCLE_REQUEST && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // Without a location extra, finish() is requested.
        location = getIntent().getIntExtra("location", NONE);
        if (location == NONE) {
            finish();
        }

        // Detaches the adapter from the previous list before the content view is replaced, because
        // the same adapter is attached to the new list below.
        if (equipmentListView != null) {
            equipmentListView.setAdapter(null);
        }

        setContentViewWithActionBarShell(R.layout.equipment_mass_recycle);

        // Built only once and kept across repeated onLogin calls, so the selections carry over.
        if (equipmentListAdapter == null) {
            equipmentListAdapter = createAdapter();
        }

        equipmentListView = (SectionedRecyclerView) mContentView.findViewById(R.id.equipment_list);
        equipmentListView.setLayoutGrid(NUM_COLUMNS);
        equipmentListView.setAdapter(equipmentListAdapter);
        recycleButton = (Button) mContentView.findViewById(R.id.equipment_recycle_button);
        recycleButton.setOnClickListener(v -> showConfirmView(v));
        // Sets the button text from the kept adapter's current selection.
        setSelectedCount(equipmentListAdapter.getSelectedCount());
    }
}
