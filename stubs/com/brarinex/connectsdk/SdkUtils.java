// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// resource and string checks.
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.res.Resources;

class SdkUtils {
    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static boolean hasResource(Context context, int resId) {
        try {
            context.getResources().getResourceName(resId);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** The launcher icon of the given package, or -1 if there is none. */
    static int getResourceId(Context context, String packageName) {
        try {
            int icon = context.getPackageManager().getApplicationInfo(packageName, 0).icon;
            return icon != 0 ? icon : -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
