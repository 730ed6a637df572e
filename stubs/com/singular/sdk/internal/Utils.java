// Stand-in for the Singular SDK's internal helper com.singular.sdk.internal.Utils (SDK not served):
// only the members the project's Singular copies call.
package com.singular.sdk.internal;

import android.util.Log;

public class Utils {
    public static final SingularLog logger = new SingularLog("Utils");

    public static boolean isEmptyOrNull(String value) {
        return value == null || value.isEmpty();
    }

    public static String formatException(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
