// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// notification channels exist from Android 8.0 (API 26) on.
package com.brarinex.connectsdk;

import android.os.Build;

class BuildChecks {
    static boolean supportsChannels() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
