/*
 * Static helpers for the store screens: one joins a pack's product items with their tech-tree item
 * data to make bonus-box entries, and three open store activities with a flag extra set. All
 * launches go through a helper that logs a fixed line before starting the activity.
 */
package ata.squid.pimd.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ata.core.models.Product;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.models.tech_tree.TechTree;
import ata.squid.pimd.store.ec_dn.BonusBoxItem;
import ata.squid.pimd.store.ec_dn.EcDnTabActivity;

import com.google.common.collect.ImmutableList;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MarketplaceUtils {

    /**
     * Returns an empty list when the application, its tech tree or packItems is null.
     */
    public static List<BonusBoxItem> getBonusBoxesItems(ImmutableList<Product.ProductItem> packItems, int packId, boolean fromInventory) {
        TechTree techTree = SquidApplication.sharedApplication != null ?  SquidApplication.sharedApplication.techTree : null;
        List<BonusBoxItem> bonusBoxItems= new ArrayList<>();
        if (techTree != null && packItems != null) {
            //need to maintain order of items
            LinkedHashMap<Integer, BonusBoxItem> map = new LinkedHashMap<>();
            for (Product.ProductItem item : packItems) {
                BonusBoxItem bonusBoxItem = new BonusBoxItem(packId, item, null, fromInventory);
                map.put(item.itemId, bonusBoxItem);
            }
            // Item data for all ids is fetched in one call; entries whose id it does not return
            // are left as their constructor made them.
            List<Item> items = techTree.getItems(new ArrayList<>(map.keySet()));
            for (final Item item : items) {
                if (map.containsKey(item.id) && map.get(item.id) != null) {
                    map.get(item.id).item = item;
                }
            }
            bonusBoxItems = new ArrayList<>(map.values());
        }
        return bonusBoxItems;
    }

    public static void openDN(Context context) {
        Intent intent = new Intent(context, EcDnTabActivity.class);
        intent.putExtra("doctor_note", true);
        // The context must be an Activity, or the cast throws; the same holds for openEC and
        // openMrCash.
        startActivityLogged((Activity) context, intent);
    }

    public static void openEC(Context context) {
        Intent i = new Intent(context, EcDnTabActivity.class);
        i.putExtra("extra_credit", true);
        startActivityLogged((Activity) context, i);
    }

    public static void openMrCash(Context context) {
        Intent intent = new Intent(context, MarketplacePopUpActivity.class);
        intent.putExtra("mr_cash", true);
        startActivityLogged((Activity) context, intent);
    }

    /**
     * Logs a fixed debug line, then starts the activity; a null intent returns after logging.
     */
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
