// Stand-in for the Singular SDK's internal logger com.singular.sdk.internal.SingularLog (SDK not served):
// only the members the project's Singular copies call; writes to the Android log under the given tag.
package com.singular.sdk.internal;

import android.util.Log;

public class SingularLog {
    private static final String TAG = "Singular";

    private final String tag;

    public SingularLog(String tag) {
        this.tag = tag;
    }

    public static boolean shouldLog(int level) {
        return Log.isLoggable(TAG, level);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public void debug(String message) {
        Log.d(TAG, tag + ": " + message);
    }

    public void error(String message) {
        Log.e(TAG, tag + ": " + message);
    }

    public void error(String message, Throwable throwable) {
        Log.e(TAG, tag + ": " + message, throwable);
    }
}
