/*
 * Title and message pair. isEmpty is true only when both are null.
 */
package ata.squid.core.models.trade;

import ata.core.meta.Model;

public class TradingWarning extends Model {

    public String title;

    public String message;

    public boolean isEmpty() {
        return title == null && message == null;
    }
}
