// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// the tracker core. Nothing is sent: starting, receiving broadcasts, token refreshes and device
// info posts only log; no notification helper is set, so callers make their own.
package com.brarinex.connectsdk;

import android.content.Context;
import android.content.Intent;

class TrackerCore {
    private static final TrackerCore instance = new TrackerCore();

    ConnectPushNotification notification;

    static TrackerCore getInstance() {
        return instance;
    }

    static void refreshToken(Context context) {
        SdkLog.debug("TrackerCore - token refresh not sent");
    }

    void start(Context context, boolean restart) {
        SdkLog.debug("TrackerCore - start");
    }

    void onReceive(Context context, Intent intent) {
        SdkLog.debug("TrackerCore - onReceive " + intent.getAction());
    }

    void postDeviceInfo(TrackerCore tracker, String token) {
        SdkLog.debug("TrackerCore - device info not sent");
    }
}
