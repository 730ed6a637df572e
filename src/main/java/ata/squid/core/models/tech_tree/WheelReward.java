/*
 * Holds one wheel reward entry as a serializable model whose sort order, sub id and date fields
 * may be absent from the JSON, and defines a stable ordering for such entries: by sort order, then
 * by id.
 */
package ata.squid.core.models.tech_tree;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.io.Serializable;

public class WheelReward extends Model implements Comparable<WheelReward>, Serializable
{
    public enum Type
    {
        ITEM, BALANCE, POINTS;

        /**
         * Maps an ordinal to a Type, where 0 is ITEM, 1 is BALANCE and 2 is POINTS; any other int,
         * negatives included, returns null instead of throwing.
         */
        public static Type fromInt(int type)
        {
            int id = type;
            try {
                return Type.values()[id];
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
    }

    public int id;
    public String displayName;
    public boolean active;
    public int rewardType;
    @JsonModel.Optional
    public Integer rewardSubId;
    @JsonModel.Optional
    public Integer sortOrder;
    @JsonModel.Optional
    public Integer startDate;
    @JsonModel.Optional
    public Integer endDate;

    // Rewards without a sort order go last; ties are broken by id.
    @Override
    public int compareTo(WheelReward another) {
        Integer sortOrder1 = (sortOrder != null) ? sortOrder : Integer.MAX_VALUE;
        Integer sortOrder2 = (another.sortOrder != null) ? another.sortOrder : Integer.MAX_VALUE;

        if (sortOrder1.compareTo(sortOrder2) != 0) {
            return sortOrder1.compareTo(sortOrder2);
        } else {
            // Equal sort orders, including both missing, fall back to id, so two rewards compare
            // equal only when their ids also match.
            return ((Integer) id).compareTo(another.id);
        }
    }
}
