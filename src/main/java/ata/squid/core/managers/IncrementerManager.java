/*
 * Predicts when an incrementer hook next regenerates and asks the server to refresh that hook's
 * inventory. nextRegen measures time from a per-hook start time kept in lastUpdateTimeMap, and
 * updateInventory resets that start time whenever the server reports changed items. Both use the
 * server time from SquidApplication.
 */
package ata.squid.core.managers;

import android.os.Bundle;

import ata.core.clients.Client;
import ata.core.clients.RemoteClient;
import ata.core.managers.BaseRemoteManager;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.incrementer.IncrementerItem;
import ata.squid.core.models.tech_tree.TechTree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncrementerManager extends BaseRemoteManager {
    /**
     * Maps hook id to the server time from which regeneration intervals are counted.
     */
    private Map<Integer, Integer> lastUpdateTimeMap;
    private final TechTree techTree;
    public IncrementerManager(Client client, TechTree techTree) {
        super(client);
        lastUpdateTimeMap = new HashMap<>();
        this.techTree = techTree;
    }

    public int nextRegen(int hookId, int level) {
        IncrementerItem hookItem  = techTree.getIncrementerItem(hookId, level);
        if (hookItem == null) {
            // Returns 0 when the tech tree has no item for this hook and level.
            return 0;
        }
        int currTime = SquidApplication.sharedApplication.getCurrentServerTime();
        Integer offset = this.lastUpdateTimeMap.get(hookId);
        if (offset == null) {
            // The first query for a hook starts its clock now, so it returns now plus one
            // interval.
            lastUpdateTimeMap.put(hookId, currTime);
            offset = currTime;
        }
        int delta = currTime - offset;
        // Rounds up to the next interval boundary strictly after now; with interval 300, offset
        // 1000 and now 1750, delta is 750, 750 % 300 is 150, regen is 900 and the result is 1900.
        // The interval must be non-zero, or % throws ArithmeticException.
        int regen = hookItem.interval + delta - ((delta) % hookItem.interval);
        return offset + regen;
    }

    public void updateInventory(final int hookId, RemoteClient.Callback<JSONObject> callback) {
        Bundle bundle = new Bundle();
        bundle.putInt("hook_id", hookId);
        client.performRemoteCall("game/incrementer/update_inventory/", bundle, new ChainCallback<JSONObject>(callback) {
            @Override
            public JSONObject chain(JSONObject response) throws JSONException, ModelException {
                JSONObject items = response.getJSONObject("updated_user_items");
                for (Iterator<String> iter = items.keys(); iter.hasNext();) {
                    JSONObject item = items.getJSONObject(iter.next());
                    SquidApplication.sharedApplication.accountStore.getInventory().updateItem(item);
                }
                // An empty result leaves the clock alone, so nextRegen keeps counting from the
                // earlier time.
                if (items.length() != 0) {
                    lastUpdateTimeMap.put(hookId, SquidApplication.sharedApplication.getCurrentServerTime());
                }
                return response;
            }
        });
    }
}
