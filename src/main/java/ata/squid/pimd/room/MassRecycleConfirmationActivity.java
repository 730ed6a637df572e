/*
 * Shows the equipment units picked for mass recycling and the rewards they would give, then sends
 * the deconstruct request once the player confirms. onLogin reads the request list from the
 * launching intent and builds the views. It then runs loadInputEquipment before loadOutputRewards,
 * because the second reads the input items that the first puts into itemCache. The confirm button
 * opens a dialog whose accept action calls recycle. On success the activity sets RESULT_OK and
 * finishes; on failure it only shows a toast and stays open.
 */
package ata.squid.pimd.room;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.core.models.player.InventoryUpdateWithResult;
import ata.squid.core.models.quest.ShowcaseItem;
import ata.squid.core.models.tech_tree.Deconstruct;
import ata.squid.core.models.tech_tree.DeconstructItemRequest;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.pimd.R;
import ata.squid.pimd.common.ActivityNavigator;
import ata.squid.pimd.quest.QuestRewardsAdapter;

import com.qwerjk.better_text.SupportMagicTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MassRecycleConfirmationActivity extends BaseActivity implements ActivityNavigator {
    /**
     * Column count of the reward grid.
     */
    private static final int NUM_OUTPUT_COLUMNS = 4;

    private ArrayList<DeconstructItemRequest> inputs;
    private ArrayList<ShowcaseItem> outputs;
    /**
     * Item definitions by id. The input adapter reads this same map, and reward items are added to
     * it after the inputs.
     */
    private Map<Integer, Item> itemCache;
    private RecyclerView inputListView;
    private GridView outputGridView;

    private SupportMagicTextView inputTitle;
    private SupportMagicTextView confirmHint;
    /**
     * Sum of all request counts. loadInputEquipment sets it, and the dialog, the titles and the
     * success toast reuse it.
     */
    private int totalCount = 0;

    /**
     * Lists one row per request, showing the item's name and level and how many units of it will
     * be recycled.
     */
    public static class InputAdapter extends RecyclerView.Adapter<InputAdapter.InputViewHolder> {
        private final Context context;
        private final ArrayList<DeconstructItemRequest> requests;
        private final Map<Integer, Item> itemMap;

        public InputAdapter(Context context, ArrayList<DeconstructItemRequest> requests, Map<Integer, Item> itemMap) {
            this.context = context;
            this.requests = requests;
            this.itemMap = itemMap;
        }

        @Override
        public int getItemCount() {
            return requests.size();
        }

        @Override
        public void onBindViewHolder(@NonNull InputViewHolder holder, int position) {
            DeconstructItemRequest request = requests.get(position);
            // If the item id is absent from the map, the row is not rebound at all.
            Item item = itemMap.get(request.itemId);
            if (item == null) {
                return;
            }
            holder.updateWithRequest(request, item);
        }

        @NonNull
        @Override
        public InputViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.mass_recycle_confirm_input_item, parent, false);
            return new InputViewHolder(view);
        }

        public static class InputViewHolder extends RecyclerView.ViewHolder {
            SupportMagicTextView nameTextView;
            SupportMagicTextView countTextView;

            public InputViewHolder(@NonNull View itemView) {
                super(itemView);
                this.nameTextView = (SupportMagicTextView) itemView.findViewById(R.id.equipment_mass_recycle_input_name);
                this.countTextView = (SupportMagicTextView) itemView.findViewById(R.id.equipment_input_count);
            }

            public void updateWithRequest(DeconstructItemRequest request, Item item) {
                this.nameTextView.setText(ActivityUtils.tr(R.string.equipment_name_level_format, item.name, item.level));
                this.countTextView.setText(ActivityUtils.tr(R.string.equipment_count_format, request.count));
            }
        }
    }

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The key must match the one MassRecycleEquipmentActivity uses when it starts this screen.
        // The list must be read before both load methods run, since they iterate it.
        inputs = getIntent().getParcelableArrayListExtra("deconstruct_item_requests");
        outputs = new ArrayList<>();
        itemCache = new HashMap<>();

        setContentViewWithActionBarShell(R.layout.equipment_mass_recycle_confirm);

        inputTitle = (SupportMagicTextView) mContentView.findViewById(R.id.equipment_mass_recycle_input_name);
        confirmHint = (SupportMagicTextView) mContentView.findViewById(R.id.mass_recycle_confirm_hint_text);
        inputListView = (RecyclerView) mContentView.findViewById(R.id.equipment_mass_recycle_input_list);
        inputListView.setLayoutManager(new LinearLayoutManager(inputListView.getContext()));
        outputGridView = (GridView) mContentView.findViewById(R.id.equipment_mass_recycle_output_list);
        outputGridView.setNumColumns(NUM_OUTPUT_COLUMNS);
        mContentView.findViewById(R.id.mass_recycle_confirm_button).setOnClickListener(view -> confirmRecycle(view));

        // Must stay before loadOutputRewards: reward lookup skips any input whose item is not yet
        // in itemCache, so swapping them would leave the reward grid empty.
        loadInputEquipment();
        loadOutputRewards();
    }

    private void confirmRecycle(View v) {
        // The dialog message shows totalCount, and only accepting the dialog calls recycle, which
        // sends the server request.
        ActivityUtils.showConfirmationDialog(this,
                ActivityUtils.tr(R.string.mass_recycle_confirm_dialog_message, totalCount),
                view -> recycle(view));
    }

    /**
     * Counts units, resolves every input item in one tech-tree call, sorts the requests and binds
     * the list and both texts. For requests A×2 and B×3, totalCount becomes 5.
     */
    private void loadInputEquipment() {
        totalCount = 0;
        ArrayList<Integer> itemIds = new ArrayList<>();
        for (DeconstructItemRequest r : inputs) {
            itemIds.add(r.itemId);
            totalCount += r.count;
        }
        
        Collection<Item> items = core.techTree.getItems(itemIds);
        for (Item item : items) {
            itemCache.put(item.id, item);
        }
        // Sorting must follow the cache fill because the comparator looks items up in itemCache.
        // The adapter shows rows in this order, and recycle later sends this same sorted list.
        Collections.sort(inputs, new DeconstructItemRequest.RequestComparator(itemCache));
        
        InputAdapter adapter = new InputAdapter(this, inputs, itemCache);
        inputListView.setAdapter(adapter);
        inputTitle.setText(ActivityUtils.tr(R.string.mass_recycle_confirm_title, totalCount));
        confirmHint.setText(ActivityUtils.tr(R.string.mass_recycle_confirm_hint_text, totalCount));
    }

    /**
     * Sums each reward item across all inputs, multiplied by how many units of each input are
     * recycled. If A (count 2) yields {X:1} and B (count 3) yields {X:2, Y:1}, X gets 1·2 + 2·3 =
     * 8 and Y gets 3.
     */
    private void loadOutputRewards() {
        int userId = core.accountStore.getPlayer().userId;
        HashMap<Integer, Integer> map = new HashMap<>();
        ArrayList<Integer> itemIds;

        for (DeconstructItemRequest request : inputs) {
            Item item = itemCache.get(request.itemId);
            // Inputs with no cached item or no deconstruct definition add no rewards.
            if (item == null) continue;
            Deconstruct d = item.deconstruct;
            if (d == null) continue;
            for (Map.Entry<Integer, Integer> e : d.getRewardsForUser(userId).entrySet()) {
                Integer oldCount = map.get(e.getKey());
                if (oldCount == null) {
                    oldCount = 0;
                }
                map.put(e.getKey(), oldCount + e.getValue() * request.count);
            }
        }
        itemIds = new ArrayList<>(map.keySet());
        // Reward items are fetched in one call and stored in the same cache as the inputs.
        Collection<Item> items = core.techTree.getItems(itemIds);
        for (Item outputItem : items) {
            itemCache.put(outputItem.id, outputItem);
        }
        for (Map.Entry<Integer, Integer> e : map.entrySet()) {
            Item outputItem = itemCache.get(e.getKey());
            // Throws if the tech tree returned no item for a reward id, instead of adding an entry
            // with a null item.
            Objects.requireNonNull(outputItem);
            outputs.add(new ShowcaseItem(outputItem, e.getValue()));
        }
        outputGridView.setAdapter(new QuestRewardsAdapter(this, outputs));
    }

    /**
     * Sends the sorted inputs list; the success toast reuses totalCount.
     */
    private void recycle(final View v) {
        core.userManager.deconstructItems(inputs, new RemoteClient.Callback<InventoryUpdateWithResult>() {
            @Override
            public void onSuccess(InventoryUpdateWithResult result) {
                ActivityUtils.makeFragmentToast(MassRecycleConfirmationActivity.this,
                        ATAApplication.sharedApplication.getApplicationContext(),
                        ActivityUtils.tr(R.string.mass_recycle_confirm_success, totalCount), Toast.LENGTH_SHORT).show();
                // The selection screen that started this one finishes itself when it receives
                // RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
            
            @Override
            public void onFailure(RemoteClient.Failure failure) {
                ActivityUtils.makeToast(MassRecycleConfirmationActivity.this, ActivityUtils.tr(R.string.mass_recycle_confirm_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
