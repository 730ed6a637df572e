/*
 * JSON model of a status change on a trade, naming the trade, both users and the new status code.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class TradeUpdate extends Model {
	public int id;

    @JsonModel.JsonKey("trade_id")
	public int tradeId;

    @JsonModel.JsonKey("user_id")
    public int userId;

    @JsonModel.JsonKey("other_user_id")
    public int otherUserId;

    @JsonModel.JsonKey("new_status")
    public int newStatus;

}
