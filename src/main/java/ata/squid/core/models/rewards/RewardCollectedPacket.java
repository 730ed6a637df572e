/*
 * Bundles the result of collecting a repeat reward: the updated bank account, changed player
 * items, the reward entry, and extra reward items as raw JSON.
 */
package ata.squid.core.models.rewards;

import ata.core.meta.Model;
import ata.squid.core.models.player.BankAccount;
import ata.squid.core.models.player.PlayerItem;

import com.google.common.collect.ImmutableList;

import org.json.JSONArray;

public class RewardCollectedPacket extends Model {
    public BankAccount bankAccount;
    public ImmutableList<PlayerItem> userItemUpdates;
    public UserRepeatRewardInbox reward;
    public JSONArray collectionRewardItems;
}
