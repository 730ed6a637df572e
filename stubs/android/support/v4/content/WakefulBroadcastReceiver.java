// Stand-in for android.support.v4.content.WakefulBroadcastReceiver (old support library; its res
// clash with androidx.core): startWakefulService starts the service; no wake lock is held, so
// completeWakefulIntent has nothing to release.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    public static ComponentName startWakefulService(Context context, Intent intent) {
        return context.startService(intent);
    }

    /**
     * This always returns true, even for an intent that never went through startWakefulService;
     * the support library returns false when the intent carries no wake lock.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        return true;
    }
}
