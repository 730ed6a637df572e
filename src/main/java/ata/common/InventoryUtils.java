package ata.common;

import android.content.Context;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.v2.types.ItemWillExpireNotification;

public class InventoryUtils {
    /**
     * Utility function to help with items that have a maximum active count
     * @param item The item to check
     * @return True if the item exists and has a max active count defined, and the given PlayerItem exceeds that value
     * <br/> False if the item doesn't have a max active count, or the item count is under the max active count
     * <br/> False if the item is null or has no expiry date
     */
    public static boolean atMaxActiveCount(PlayerItem item) {
        if (item == null) {
            return false;
        }

        if (item.expireDate == null) {
            return false;
        }

        // Look up the item's definition in the tech tree
        Item i = SquidApplication.sharedApplication.techTree.getItem(item.id);
        // A null or zero max active count means no limit.
        if (i.maxActiveCount == null || i.maxActiveCount == 0) {
            return false;
        }

        long expiryDate = item.expireDate;
        long currentDate = SquidApplication.sharedApplication.getCurrentServerTime();

        // Full when the remaining lifetime exceeds what maxActiveCount minus one stacked lifetimes
        // would give; for a max of 3 and lifetime L, expiry beyond now plus 2L.
        return expiryDate > currentDate + ((long) i.lifetime * (i.maxActiveCount - 1)) ;
    }

    public static void scheduleItemExpiryNotification(Context context, PlayerItem item) {
        // Cancels any earlier expiry notification for this item before scheduling a new one, so
        // only one stays pending.
        NotificationUtils.cancelType(context, 352, String.valueOf(item.id));
        NotificationUtils.generateNotification(context, ItemWillExpireNotification.fromPlayerItem(item));
    }
}
