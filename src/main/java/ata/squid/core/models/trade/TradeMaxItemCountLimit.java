/*
 * Wraps a trade item count limit that may be absent.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class TradeMaxItemCountLimit extends Model {
    @JsonModel.JsonKey("max_limit")
    private Integer maxLimit;

    /**
     * Unboxing a null maxLimit throws NullPointerException, so call hasLimit first.
     */
    public int getLimit() {
        return maxLimit;
    }

    public boolean hasLimit() {
        return maxLimit != null;
    }
}
