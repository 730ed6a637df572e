// Stand-in for com.singular.sdk.Singular (Singular SDK, not served): the SDK never starts and nothing
// is sent; properties and the user id are dropped.
package com.singular.sdk;

import android.content.Context;

public class Singular {
    public static void init(Context context, SingularConfig config) {
    }

    public static boolean isInitialized() {
        return false;
    }

    public static void setGlobalProperty(String key, String value) {
    }

    public static void unsetGlobalProperty(String key) {
    }

    public static void setCustomUserId(String customUserId) {
    }
}
