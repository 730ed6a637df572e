/*
 * Shows one item's details by reusing the marketplace selection layout with its buy, sell, spinner
 * and total controls hidden. The item comes from the tech tree by the required item_id extra.
 * Optional extras change the title, owned count, owner name and quantity label, and the stats,
 * costs and description are filled from the item's own fields.
 */
package ata.squid.common.profile;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ata.core.activity.Injector;
import ata.core.clients.RemoteClient;
import ata.squid.common.BaseActivity;
import ata.squid.common.R;
import ata.squid.core.TunaUtility;
import ata.squid.core.models.tech_tree.Item;

// View details about an item
public class ItemDetailsCommonActivity extends BaseActivity {
    @Injector.InjectView(R.id.marketplace_select_inventory_layout) protected ViewGroup inventoryLayout;
    @Injector.InjectView(R.id.marketplace_select_avatar) protected ImageView itemImage;
    @Injector.InjectView(R.id.marketplace_select_spinner) protected Spinner spinner;
    @Injector.InjectView(R.id.marketplace_select_attack) protected TextView attack;
    @Injector.InjectView(R.id.marketplace_select_spy_attack) protected TextView spyAttack;
    @Injector.InjectView(R.id.marketplace_select_cost) protected TextView cost;
    @Injector.InjectView(R.id.marketplace_select_points_cost) protected TextView pointsCost;
    @Injector.InjectView(R.id.marketplace_select_description) protected TextView description;
    @Injector.InjectView(R.id.marketplace_select_owner) protected TextView ownerUsername;
    @Injector.InjectView(R.id.marketplace_select_buy) protected View buyButton;
    @Injector.InjectView(R.id.marketplace_select_sell) protected View sellButton;
    @Injector.InjectView(R.id.marketplace_select_max_limit) protected TextView maxLimit;
    @Injector.InjectView(R.id.marketplace_select_inventory) protected TextView inventory;
    @Injector.InjectView(R.id.marketplace_select_name) protected TextView name;
    @Injector.InjectView(R.id.marketplace_select_total_container) protected View totalContainer;
    @Injector.InjectView(R.id.marketplace_select_cost_container) protected View costContainer;
    @Injector.InjectView(R.id.marketplace_select_points_cost_container) protected View pointsCostContainer;
    @Injector.InjectView(R.id.marketplace_select_stats_container) protected View statsContainer;

    /**
     * Looked up in onLogin; null until then.
     */
    protected Item item;
    /**
     * Suffix appended to the attack and spy attack values; it becomes "%" only for percentage
     * items.
     */
    protected String percent = "";

    @Override
    public void onLogin() throws RemoteClient.FriendlyException {
        // The content view must be set before the injected views below are touched.
        setContentViewWithActionBarShell(R.layout.marketplace_select);
        setTitle(R.string.item_details_title);

        // Hide things not needed on this activity
        spinner.setVisibility(View.GONE);
        totalContainer.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        sellButton.setVisibility(View.GONE);
        inventoryLayout.setVisibility(View.GONE);

        // getExtras() is dereferenced without a null check, so the activity must be started with
        // extras that include item_id.
        Bundle intentExtras = getIntent().getExtras();
        // An optional "title" extra replaces the default title that was already set above.
        CharSequence dialogTitle = intentExtras.getCharSequence("title");
        if (dialogTitle != null) {
            setTitle(dialogTitle);
        } else {
            setTitle(R.string.item_details_title);
        }

        item = core.techTree.getItem(intentExtras.getInt("item_id"));

        // With maxCount at zero or below, the limit view keeps whatever text the layout gives it.
        if(item.maxCount > 0){
            maxLimit.setText("Limit "+ item.maxCount);
        }

        // The owned count uses the first source available: an explicit item_count extra, then the
        // account inventory entry, then "0".
        if(intentExtras.containsKey("item_count")) {
            inventory.setText(TunaUtility.formatDecimal(intentExtras.getInt("item_count")
                    | intentExtras.getLong("item_count")));
        } else if (core.accountStore.getInventory().hasItem(item.id)) {
            inventory.setText(TunaUtility.formatDecimal(core.accountStore.getInventory().getItem(item.id).getCount()));
        } else {
            inventory.setText("0");
        }

        // This overrides the earlier GONE, so the inventory row reappears for every item type
        // except PERMANENT.
        if (item.getType().equals(Item.Type.PERMANENT)) {
            inventoryLayout.setVisibility(View.GONE);
        } else {
            inventoryLayout.setVisibility(View.VISIBLE);
        }
        core.mediaStore.fetchItemImage(item.id, false, itemImage);

        if (item.isPercentage) {
            percent = "%";
        }

        if(intentExtras.containsKey("owner_username")){
            ownerUsername.setText(intentExtras.getString("owner_username"));
        }

        // Non-reward items show a quantity label instead of the owner
        if(intentExtras.containsKey("reward_item")){
            if(!intentExtras.getBoolean("reward_item")){
                ownerUsername.setVisibility(View.GONE);
                ((TextView)findViewById(R.id.marketplace_select_owned)).setText("Quantity: ");
            }
        }

        // The stats block is hidden only when all four stats are zero; attack and spy attack are
        // the only two written out.
        if (item.attack == 0 && item.defense == 0 && item.spyAttack == 0 && item.spyDefense == 0) {
            statsContainer.setVisibility(View.GONE);
        }

        String descriptionText = item.getDescription();
        // An item with no description of its own borrows its base item's description; if both are
        // null the view gets null text.
        if (descriptionText == null && item.baseId != null) {
            descriptionText = core.techTree.getItem(item.baseId).getDescription();
        }
        description.setText(descriptionText);
        name.setText(item.name);
        attack.setText(TunaUtility.formatFloatDecimal(item.attack) + percent);
        spyAttack.setText(TunaUtility.formatFloatDecimal(item.spyAttack) + percent);
        cost.setText(TunaUtility.formatDecimal(item.cost));
        pointsCost.setText(TunaUtility.formatDecimal(item.pointsCost));
    }
}
