// Stand-in for com.tapjoy.TJConnectListener (Tapjoy SDK, not served).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
