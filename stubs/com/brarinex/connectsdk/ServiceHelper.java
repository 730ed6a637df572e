// Stands in for a class missing from the project's partial copy of the brarinex connect push SDK (src/main/java/com/brarinex):
// what ConnectTrackerNotification needs while handling one message: the context, a running
// notification id, the app icon and the store of handled message ids.
package com.brarinex.connectsdk;

import android.content.Context;

class ServiceHelper {
    final Context context;
    int notificationCount;

    ServiceHelper(Context context) {
        this.context = context;
    }

    int getSmallIconResId() {
        return context.getApplicationInfo().icon;
    }

    NotificationStore getNotificationStore() {
        return new NotificationStore(context);
    }
}
