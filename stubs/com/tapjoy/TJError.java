// Stand-in for com.tapjoy.TJError (Tapjoy SDK, not served): carries the failure message.
package com.tapjoy;

public class TJError {
    /**
     * Only the message here; Tapjoy's TJError also carries a numeric code.
     */
    public final String message;

    TJError(String message) {
        this.message = message;
    }
}
