/*
 * Lets the player pick items from their inventory before an action. It lists attack items for an
 * attack and spy-attack items for any other action. Tapping a grid cell toggles it. The selected
 * flags, the selected count and a running bonus stay in step with the item list, and the bonus
 * sums each chosen item's tech-tree attack or spyAttack value. After each change, setMetaLabels is
 * called so subclasses can show the totals. Continue collects the chosen ids into a result intent
 * with the target user and action, then closes the screen.
 */
package ata.squid.common.fight;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import ata.common.ActivityUtils;
import ata.core.activity.Injector;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.player.Inventory;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemSelectCommonActivity extends BaseActivity {

    @Injector.InjectView(R.id.item_select_grid)
    protected GridView grid;

    /**
     * selected runs parallel to userItems: selected[i] tells whether userItems.get(i) is chosen.
     */
    protected List<PlayerItem> userItems;
    protected boolean[] selected;

    protected ItemSelectAdapter adapter;

    /**
     * Running sum of the chosen items' stat, kept in step by selectItem and reset by
     * setupUserItems.
     */
    protected long bonus = 0;
    protected int numSelected = 0;

    protected int currentAction;

    /**
     * The extras use the keys that BattleListCommonActivity.onActivityResult reads. The user id is
     * copied from the launching intent and defaults to 0.
     */
    public Intent generateResult(int[] selectedItemIds) {
        Intent intent = ActivityUtils.appIntent(BattleListCommonActivity.class);
        intent.putExtra("user_id", getIntent().getIntExtra("user_id", 0));
        intent.putExtra("action_id", currentAction);
        intent.putExtra("item_ids", selectedItemIds);
        return intent;
    }

    public void handleContinue(View view) {
        // numSelected equals the number of true flags, so the array fills exactly. For example,
        // flags {true, false, true} give numSelected 2 and the ids of items 0 and 2.
        int[] selectedItemIds = new int[numSelected];
        for (int i = 0, count = 0; i < selected.length; i++) {
            if (selected[i]) {
                selectedItemIds[count] = userItems.get(i).id;
                count++;
            }
        }

        setResult(Activity.RESULT_OK, generateResult(selectedItemIds));
        finish();
    }

    public void handleSelectAll(View view) {
        // An empty list leaves allSelected true, and the loop below then does nothing.
        boolean allSelected = true;
        for (boolean b : selected) {
            if (!b) {
                allSelected = false;
                break;
            }
        }
        for (int i = 0; i < selected.length; i++) {
            // If any item is unselected, every item is selected, and only the changed ones alter
            // the count and bonus. Otherwise every item is deselected. getChildAt can return null
            // here, and selectItem then updates only the state.
            selectItem(grid.getChildAt(i), i, !allSelected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.alternate_menu, menu);
        return true;
    }

    @Override
    public void onLogin() {
        setContentViewWithActionBarShell(R.layout.item_select);
        setTitle(R.string.item_selection_title);

        // A missing extra is treated as an attack.
        currentAction = getIntent().getIntExtra("action_id", FightDelegate.ATTACK);
        // Exactly one of the attack or spy-attack item sets is loaded. Defense items are never
        // shown here.
        setupUserItems(currentAction == FightDelegate.ATTACK, currentAction != FightDelegate.ATTACK, false);
    }

    public boolean useSpyStats() {
        return currentAction != FightDelegate.ATTACK;
    }

    public ItemSelectAdapter createItemSelectAdapter(List<PlayerItem> items) {
        return new ItemSelectAdapter(userItems);
    }

    /**
     * Override this to provide additional metadata on selected items.
     */
    public void setMetaLabels() {
    }

    /**
     * The background is applied even when the state is unchanged, because getView calls this to
     * restyle recycled cells.
     */
    public void selectItem(View view, final int position, boolean select) {
        if (view != null) {
            if (select) {
                view.findViewById(R.id.item_select_item_container).setBackgroundResource(R.color.selected_item_background);
            } else {
                view.findViewById(R.id.item_select_item_container).setBackgroundDrawable(null);
            }
        }
        // Returning early on an unchanged state keeps the count and bonus from being added twice.
        if (selected[position] == select) {
            return;
        }
        selected[position] = select;

        if (select) {
            numSelected++;
            if (useSpyStats()) {
                // For example, with bonus 0, selecting an item with spyAttack 5 makes the bonus 5
                // and the count 1. Deselecting it restores both to 0.
                bonus += core.techTree.getItem(adapter.getItem(position).id).spyAttack;
            } else {
                bonus += core.techTree.getItem(adapter.getItem(position).id).attack;
            }
        } else {
            numSelected--;
            if (useSpyStats()) {
                bonus -= core.techTree.getItem(adapter.getItem(position).id).spyAttack;
            } else {
                bonus -= core.techTree.getItem(adapter.getItem(position).id).attack;
            }
        }

        setMetaLabels();
    }

    public void setupUserItems(boolean includeAttack, boolean includeSpyAttack, boolean includeDefense) {
        userItems = new ArrayList<PlayerItem>();
        Inventory inv = core.accountStore.getInventory();
        if (includeAttack) {
            inv.addItemsToList(Item.Type.ATTACK, userItems);
        }
        if (includeSpyAttack) {
            inv.addItemsToList(Item.Type.SPY_ATTACK, userItems);
        }
        if (includeDefense) {
            // Defense includes both the defense and spy-defense types.
            inv.addItemsToList(Item.Type.DEFENSE, userItems);
            inv.addItemsToList(Item.Type.SPY_DEFENSE, userItems);
        }

        // The selection state is reset before the adapter is set, because getView reads selected.
        selected = new boolean[userItems.size()];
        numSelected = 0;
        bonus = 0L;

        grid.setAdapter(adapter = createItemSelectAdapter(userItems));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips the cell's current state.
                selectItem(view, position, !selected[position]);
            }
        });

        setMetaLabels();
    }

    public class ItemSelectAdapter extends BaseAdapter {
        private final List<PlayerItem> userItems;

        public ItemSelectAdapter(List<PlayerItem> userItems) {
            this.userItems = userItems;
        }

        @Override
        public int getCount() {
            return userItems.size();
        }

        @Override
        public PlayerItem getItem(int position) {
            return userItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_select_item, parent, false);
            }
            // Recycled cells are restyled from selected, so a reused cell doesn't keep another
            // item's highlight.
            selectItem(convertView, position, selected[position]);

            PlayerItem pi = getItem(position);

            // Set item icon and count on display
            core.mediaStore.fetchItemImage(pi.id, false, ((ImageView) convertView.findViewById(R.id.item_select_item_img)));
            ((TextView) convertView.findViewById(R.id.item_select_item_count)).setText(TunaUtility.formatDecimal(pi.getCount()));
            return convertView;
        }

    }

}
