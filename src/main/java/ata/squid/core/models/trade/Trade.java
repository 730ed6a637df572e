/*
 * Holds one trade between an initializer and a receiver: its status code and the items both sides
 * offer, each tagged with the user who owns it. Offer lists are split by comparing each item's
 * userId with the two party ids. The permission checks combine the asking user's role with the
 * status, so the pending status decides whose turn it is.
 */
package ata.squid.core.models.trade;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import java.util.ArrayList;
import java.util.List;

public class Trade extends Model {

    /**
     * Only codes 1 and 4 are pending, and isOpen treats every other code as closed.
     */
    public static final int STATUS_PENDING_RECEIVER_DECISION = 1;
    public static final int STATUS_CANCELED_BY_INITIALIZER = 2;
    public static final int STATUS_REJECTED_BY_RECEIVER = 3;
    public static final int STATUS_PENDING_INITIALIZER_ACCEPTANCE = 4;
    public static final int STATUS_REJECTED_BY_INITIALIZER = 5;
    public static final int STATUS_CANCELED_BY_RECEIVER = 6;
    public static final int STATUS_FAILED_MISSING_ITEMS = 7;
    public static final int STATUS_COMPLETED = 8;
    public static final int STATUS_FAILED_TIMEOUT = 9;
    public static final int STATUS_FAILED_NOT_ENOUGH_ROOM = 10;
    public static final int STATUS_FAILED_UNKNOWN = 11;

    public int id;

    @JsonModel.JsonKey("initializer_user_id")
    public int initializerId;

    @JsonModel.JsonKey("receiver_user_id")
    public int receiverId;

    public int status;

    /**
     * Items from both sides share this list. The getters below iterate it, so it must be non-null
     * before they are called.
     */
    public List<TradeItem> items;

    /**
     * Returns a new list of the initializer's items in list order. An item whose userId matches
     * neither party appears in neither list.
     */
    public List<TradeItem> getInitialOfferItems() {
        ArrayList<TradeItem> tradeList = new ArrayList<TradeItem>();
        for (TradeItem item : items) {
            if (item.userId == initializerId) {
                tradeList.add(item);
            }
        }
        return tradeList;
    }

    public List<TradeItem> getCounterofferItems() {
        ArrayList<TradeItem> tradeList = new ArrayList<TradeItem>();
        for (TradeItem item : items) {
            if (item.userId == receiverId) {
                tradeList.add(item);
            }
        }
        return tradeList;
    }

    public boolean isOpen() {
        return status == STATUS_PENDING_RECEIVER_DECISION || status == STATUS_PENDING_INITIALIZER_ACCEPTANCE;
    }

    /**
     * Only the receiver may make a counteroffer, and only while the trade awaits the receiver's
     * decision.
     */
    public boolean userCanMakeCounteroffer(int userId) {
        return receiverId == userId && status == STATUS_PENDING_RECEIVER_DECISION;
    }

    /**
     * The initializer may act only at status 4 and the receiver only at status 1, so a receiver
     * asking at status 4 gets false. If both party ids are equal, the initializer branch decides.
     */
    public boolean userCanAcceptOrReject(int userId) {
        if (initializerId == userId) {
            return status == STATUS_PENDING_INITIALIZER_ACCEPTANCE;
        }
        return receiverId == userId && status == STATUS_PENDING_RECEIVER_DECISION;
    }

    /**
     * Mirrors accept: the initializer may cancel while waiting on the receiver (status 1), and the
     * receiver may cancel while waiting on the initializer (status 4).
     */
    public boolean userCanCancel(int userId) {
        if (initializerId == userId) {
            return status == STATUS_PENDING_RECEIVER_DECISION;
        }
        return receiverId == userId && status == STATUS_PENDING_INITIALIZER_ACCEPTANCE;
    }
}
