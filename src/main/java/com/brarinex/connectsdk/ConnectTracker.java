package com.brarinex.connectsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Entry point of the SDK; every public action is a no-op while _sandboxMode is true.
 */
public class ConnectTracker extends BroadcastReceiver {

    // Static Variables
    protected static boolean _sandboxMode = false;

    /**
     * Public Method to be used at the moment to enable all the Sdk funcionalities of the SDK
     * This method must be called once at a time to avoid issues
     *
     * @param context Application context for future requests and installed prefs initialization
     *
     * */
    public static void init(Context context) {

        // If it is enabled sandbox mode, then exit method.
        if (_sandboxMode) {
            return;
        }

        // Initialize and start the Tracker.
        TrackerCore tracker = TrackerCore.getInstance();
        // Starts the tracker on every call; repeated calls are not guarded here.
        tracker.start(context, false);
    }

    /**
     * Method to receive the Broadcast related with the GCM
     *
     * @param context The related context
     * @param intent The action to be processed
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // If it is enabled sandbox mode, then log and exit method.
        if (_sandboxMode) {
            SandboxLog("onReceive");
            return;
        }

        // Get Instance and pass the context and intent to process messages.
        TrackerCore tracker = TrackerCore.getInstance();
        tracker.onReceive(context, intent);
    }

    /**
     * Method to get the instance of the push notification helper
     *
     * @return The ConnectPushNotification instance held by the tracker
     */
    public static ConnectPushNotification getNotification() {

        // Get the singleton instance and return the instance of the notification.
        TrackerCore tracker = TrackerCore.getInstance();
        // May be null, and callers create their own instance in that case.
        return tracker.notification;
    }

    /**
     * Method to handle the token of the registration for firebase messages
     *
     * @param token The token of the for firebase messages
     */
    protected static void fcmRegister(final String token){

        // If it is enabled sandbox mode, then log and exit method.
        if (_sandboxMode) {
            SandboxLog("GCM Register token: [" + token + "]");
            return;
        }

        final TrackerCore tracker = TrackerCore.getInstance();
        // Posting device info does network work, so it runs on a new thread; nothing joins it or
        // reports failure.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                tracker.postDeviceInfo(tracker, token);
            }
        });
        thread.start();
    }

    /**
     * Static method to expose Sdk logging information on the Sandbox mode of the SDK
     *
     * @param message Message to be shown on the logcat console
     */
    public static void SandboxLog(String message) {
        SdkLog.debug(String.format("CONNECTSDK_SANDBOX - %s", message));
    }
}
