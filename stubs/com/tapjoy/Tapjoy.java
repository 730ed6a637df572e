// Stand-in for com.tapjoy.Tapjoy (Tapjoy SDK, not served): no offer network is reached. connect()
// reports a failed connection and every placement fails its content request.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    public static void setUserID(String userId) {
    }

    public static void subjectToGDPR(boolean subject) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, String> connectFlags, TJConnectListener listener) {
        if (listener != null) {
            listener.onConnectFailure();
        }
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
