/*
 * Reward roll model holding an amount and a reward id. After the base load, rewardType is set by
 * converting the integer reward_type key, passing 0 when the key is missing.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;
import ata.squid.core.models.tech_tree.CollectionPack;

import org.json.JSONObject;

public class CollectionPackRewardRoll extends Model {
    public long amount;
    public long rewardId;
    public CollectionPack.RewardType rewardType;

    @Override
    public synchronized void loadFromJSON(JSONObject obj) throws ModelException {
        super.loadFromJSON(obj);
        this.rewardType = CollectionPack.RewardType.fromInt(obj.optInt("reward_type", 0));
    }
}
