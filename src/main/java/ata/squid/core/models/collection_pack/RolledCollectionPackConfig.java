/*
 * Reroll configuration model. The static create delegates to Model.create, and loadFromJSON then
 * maps the integer reroll_cost_type to an enum. A missing key passes -1.
 */
package ata.squid.core.models.collection_pack;

import ata.core.meta.Model;
import ata.core.meta.ModelException;

import org.json.JSONObject;

public class RolledCollectionPackConfig extends Model{
    public long collectionPackItemId;
    public long rerollCostId;
    public long rerollCostAmount;
    public RerollCostType rerollCostType;
    public String context;

    public static RolledCollectionPackConfig create(JSONObject obj) throws ModelException{
        return Model.create(RolledCollectionPackConfig.class, obj);
    }

    @Override
    public synchronized void loadFromJSON(JSONObject obj) throws ModelException {
        super.loadFromJSON(obj);
        this.rerollCostType = RerollCostType.fromInt(obj.optInt("reroll_cost_type", -1));
    }

    public enum RerollCostType {
        UNKNOWN(-1),
        ITEM(1),
        POINTS(2),
        BALANCE(3);

        public final int type;

        RerollCostType(int type) {
            this.type = type;
        }

        /**
         * Linear scan over the four constants. A missing key's -1 matches UNKNOWN directly, and
         * any unmatched code, such as 7, also returns UNKNOWN instead of throwing.
         */
        public static RerollCostType fromInt(int type){
            for (RerollCostType t : RerollCostType.values()) {
                if (t.type == type){
                    return t;
                }
            }
            return UNKNOWN;
        }
    }
}
