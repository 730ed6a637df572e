/*
 * Keeps two values from the login packet, a booster unlock item id and an ordered list of
 * transient item ids, and finds which of those items the player's inventory holds as valid at the
 * current server time.
 */
package ata.squid.core.stores;

import ata.core.meta.JSONObjects;
import ata.core.meta.ModelException;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardedVideoTransientItemStore {
    private static final String BOOSTER_UNLOCK_ITEM_ID_KEY = "rewarded_video_booster_unlock_item_id";
    private static final String TRANSIENT_ITEM_IDS_KEY = "rewarded_video_transient_item_ids";

    private final SquidApplication core;
    private int boosterUnlockItemId;
    private ImmutableList<Integer> transientItemIdList;

    public RewardedVideoTransientItemStore(SquidApplication core) {
        this.core = core;
    }

    public String friendlyName() {
        return "rewardedVideoTransientItem";
    }

    /**
     * Returns the first id in list order whose inventory item exists at the current server time,
     * so earlier ids win when several are active; null for a missing or empty list or no match.
     */
    public PlayerItem getActiveTransientPlayerItem() {
        if (transientItemIdList == null || transientItemIdList.isEmpty()) {
            return null;
        }
        int serverTime = core.getCurrentServerTime();
        for (Integer itemId: transientItemIdList) {
            PlayerItem item = core.accountStore.inventory.getItem(itemId);
            if (item != null && item.existsAt(serverTime)) {
                return  item;
            }
        }
        return null;
    }

    public int getBoosterUnlockItemId() {
        return boosterUnlockItemId;
    }

    public ImmutableList<Integer> getTransientItemIdList() {
        return transientItemIdList;
    }

    public void updateWithLoginPacket(JSONObject json) throws JSONException, ModelException {
        // Defaults to 0 when absent, but a missing id array throws from getJSONArray after this
        // assignment, leaving the new booster id paired with the old list.
        boosterUnlockItemId = json.optInt(BOOSTER_UNLOCK_ITEM_ID_KEY, 0);
        transientItemIdList = JSONObjects.buildImmutableList(json.getJSONArray(TRANSIENT_ITEM_IDS_KEY),
                null, Integer.class);
    }
}
