// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// the SDK's log, written to the Android log. The calls without a message (warn(), logError()) log
// only that a failure happened; the boolean of the two-argument forms is not used.
package com.brarinex.connectsdk;

import android.util.Log;

class SdkLog {
    private static final String TAG = "ConnectSDK";

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void info(String message) {
        Log.i(TAG, message);
    }

    static void info(String message, boolean always) {
        Log.i(TAG, message);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void warn(String message, boolean always) {
        Log.w(TAG, message);
    }

    static void warn() {
        Log.w(TAG, "warning");
    }

    static void logError() {
        Log.e(TAG, "error");
    }
}
