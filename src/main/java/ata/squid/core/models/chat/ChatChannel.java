/*
 * Describes one chat channel loaded from the server and decides whether the current player may use
 * it. activeAndSupported checks the active flag, the app version code and the item requirements.
 * For each item it calls hasItem, which reads the player's inventory, the tech tree and the server
 * clock from the shared SquidApplication. The other helpers turn asset names into image names with
 * fixed prefixes, and NonexistentItem builds an inactive global channel for a given id.
 */
package ata.squid.core.models.chat;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;
import ata.core.util.Utility;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.models.player.PlayerItem;
import ata.squid.core.models.tech_tree.Item;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;

public class ChatChannel extends Model implements Serializable {
    public static final int CHAT_SELECTION_TAB_ID = -1;

    public static class NonexistentItem extends ChatChannel {

        /**
         * Because active is false, activeAndSupported rejects this channel at its first check;
         * regionsMap gets an empty map rather than null.
         */
        public NonexistentItem(int chatChannelId) {
            this.chatChannelId = chatChannelId;
            name = "Unknown - Reopen Game";
            active = false;
            channelType = ChatChannelType.CHATCHANNEL_GLOBAL;
            regionsMap = ImmutableMap.of();
            showSystem = false;
            showGuildAds = false;
        }
    }

    public enum ChatChannelType {
        CHATCHANNEL_GLOBAL,
        CHATCHANNEL_GUILD,
        CHATCHANNEL_CLAN;

        /**
         * Maps by ordinal: 0 gives GLOBAL, 1 GUILD and 2 CLAN. A negative value, or 3 and above,
         * throws ArrayIndexOutOfBoundsException, which is caught here to return null.
         */
        public static ChatChannelType fromInt(int val) {
            try {
                return values()[val];
            } catch (IndexOutOfBoundsException ex) {
                return null;
            }
        }
    }

    public int chatChannelId;
    public String name;
    public boolean active;
    public Integer minAndroidVersion;
    public Integer requiredItemId;
    public ImmutableList<Integer> requiredOneOfItemIds;
    public ImmutableList<Integer> requiredAllOfItemIds;

    /**
     * Marked NotJson, so it is not taken from the channel JSON and stays null unless code sets it,
     * as NonexistentItem does.
     */
    @JsonModel.NotJson public ChatChannelType channelType;

    public String topic;
    public boolean defaultSubscribed;
    public boolean alwaysSubscribed;
    public int speakerCost;
    public String assetName;

    // the client should warn the user when they first join the chat
    public String warningMessage;
    public boolean warningHasInput;
    public String warningButtonAction;
    // might not exist
    public String warningButtonText;
    // might not exist
    public String warningAssetName;
    // for secondary image, if exists
    public String warningSecondAssetName;

    /**
     * Mapping of region key to integer id
     */
    public ImmutableMap<String, Integer> regionsMap;

    // display style per channel

    // use guild ads
    public boolean showGuildAds;
    // the sort order of the channels as displayed to the user
    public Integer sortOrder;
    // true if system msgs should be visible
    public boolean showSystem;

    /**
     * An item missing from the inventory never counts. An active transient item counts only while
     * its expireDate is set and not earlier than the server time: an item expiring at 1000 passes
     * at server time 1000 and fails at 1001. Any other item type counts when its inventory count
     * is above zero.
     */
    private boolean hasItem(int itemId) {
        final PlayerItem playerItem = SquidApplication.sharedApplication.accountStore.getInventory().getItem(itemId);
        if(playerItem == null) return false;

        if(SquidApplication.sharedApplication.techTree.getItem(itemId).getType() == Item.Type.ACTIVE_TRANSIENT){
            if(playerItem.expireDate == null) return false;
            // Active transient item
            final long currentServerTime = SquidApplication.sharedApplication.getCurrentServerTime();
            if(playerItem.expireDate < currentServerTime){
                // Subscription ended
                return false;
            }
        }else {
            if (playerItem.getCount() <= 0) {
                // User doesn't have item
                return false;
            }
        }

        return true;
    }

    public boolean activeAndSupported() {
        if (!active) {
            return false;
        }
        if (minAndroidVersion != null) {
            // Despite the field name, the bound is compared with the app's version code, so
            // minAndroidVersion 120 rejects a build whose version code is 118.
            int version = Utility.getAppVersionCode();

            if (minAndroidVersion > version) {
                return false;
            }
        }

        if (requiredItemId != null && !hasItem(requiredItemId)) {
            return false;
        }

        // An empty requiredOneOfItemIds list leaves hasAny false and rejects the channel, while an
        // empty requiredAllOfItemIds list passes; a null list skips its check entirely.
        if (requiredOneOfItemIds != null) {
            boolean hasAny = false;

            for (int i : requiredOneOfItemIds) {
                if (hasItem(i)) {
                    hasAny = true;
                    break;
                }
            }

            if (!hasAny) {
                return false;
            }
        }

        if (requiredAllOfItemIds != null) {
            for (int i: requiredAllOfItemIds) {
                if (!hasItem(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    public String backgroundImage() {
        // Gives null for a null or empty assetName and otherwise the prefixed name, so "forest"
        // becomes "bg_forest"; the warning image helpers below follow the same rule with their own
        // prefixes.
        return assetName != null && assetName.length() > 0 ? "bg_" + assetName : null;
    }

    public String secondWarningImage() {
        return warningSecondAssetName != null && warningSecondAssetName.length() > 0 ? "img_warning_" + warningSecondAssetName : null;
    }

    public boolean warnOnFirstLoad() {
        return warningMessage != null && !warningMessage.isEmpty();
    }

    /**
     * Built from the same warningAssetName as warningImage, differing only in prefix.
     */
    public String warningBackgroundImage() {
        return warningAssetName != null && warningAssetName.length() > 0 ? "bg_warning_" + warningAssetName : null;
    }

    public String warningImage() {
        return warningAssetName != null && warningAssetName.length() > 0 ? "img_warning_" + warningAssetName : null;
    }
}
