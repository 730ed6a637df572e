// Stand-in for com.safedk.android.utils.Logger (SafeDK, injected by an ad build plugin; no artifact):
// d(String) writes the message to the Android debug log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
