package com.brarinex.connectsdk;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

/**
 * Helper for setting up push notifications with custom small icon, sound, etc..
 * This object is used to create an instance of NotificationCompat.Builder which
 * can be used by the developer for scheduling push notifications
 *
 *
 * Notifications send data message only like this:
 *
 * {
        "data": {
            "message": "Message goes here",
            "deep_link": "customdeeplink://",
            "message_id": "10",
            "is_ci_notification": "true"
        },
        "to":"{{REGISTRATION_TOKEN}}",
        "collapse_key": "update_status",
        "from": "{{SENDER_ID}}"
     }
 *
 */
public final class ConnectPushNotification {

    /**
     * Property to indicate the small icon for notifications
     */
    private int smallIconResId = -1;

    /**
     * The channel id given to builders on devices with channel support. This class never creates
     * the channel.
     */
    private static String CHANNEL_ID_KEY = "CONNECT_TRACKER_CHANNEL_ID";

    /**
     * Holds the reference to the application context for the purposes
     * to search into the resources for our icon
     */
    private Context context;

    /**
     *  Holds the Uri for the sound resource
     */
    private Uri sound = null;

    /**
     * Recorded only for logging.
     */
    private String className = null;

    /**
     * Constructor
     *
     * @param context Application context for resources search
     */
    public ConnectPushNotification(Context context) {

        // If it is enabled sandbox mode, then log and exit method.
        if (ConnectTracker._sandboxMode) {
            // In sandbox mode the constructor returns early, leaving context null, so build and
            // getNotificationIcon will then fail.
            ConnectTracker.SandboxLog("onResume");
            return;
        }

        this.context = context;
        className = context.getClass().getName();

        SdkLog.info(className);
    }

    /**
     * Method for setting the Resource Id of the small icon for notifications
     *
     * @param smallIconResId The Resource Id of the icon
     */
    public final void setSmallIcon(int smallIconResId) {
        this.smallIconResId = smallIconResId;
    }

    /**
     * Method to generate NotificationCompat.Builder instance to let developers
     * use it in order to schedule push notifications with custom options and
     * availability to be more flexible than the default method
     *
     * @return NotificationCompat.Builder instance
     */
    public final NotificationCompat.Builder build() {
        // The small icon is set only if it resolves. The sound falls back to the default
        // notification tone.
        NotificationCompat.Builder builder = getDefaulNotificationBuilder(context);

        int smallIconResId = getNotificationIcon();

        if (SdkUtils.hasResource(context, smallIconResId)) {
            builder.setSmallIcon(smallIconResId);
        }

        if(sound != null) {
            builder.setSound(sound);
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        }

        builder.setAutoCancel(true);

        return builder;
    }

    /**
     * It returns the resource id of a drawable resource to be used as small-icon for the notifications (Android 5.0+ = transparent only).
     * If there is no resource id available you will get -1, that means that no icon was found.
     *
     * @return An Integer that is the resource id of a drawable resource to be used as small-icon
     */
    public final int getNotificationIcon() {

        // -1 means no icon was ever set and is returned unchanged. An unresolvable id is replaced
        // with the launcher-derived id or a system info icon, and the replacement is stored.
        if (smallIconResId != -1) {
            if (SdkUtils.hasResource(context, smallIconResId)) {
                smallIconResId = smallIconResId;
            } else {
                //// check the icon of the launcher of the application
                int alternativeIconResId = SdkUtils.getResourceId(context, context.getPackageName());

                if (alternativeIconResId != -1 &&
                        SdkUtils.hasResource(context, alternativeIconResId)) {
                    smallIconResId = alternativeIconResId;
                } else if (SdkUtils.hasResource(context, android.R.drawable.ic_menu_info_details)) {
                    smallIconResId = android.R.drawable.ic_menu_info_details;
                }
            }
        }

        return smallIconResId;
    }

    /**
     * Method for generate a default NotificationBuilder instance in order to build
     * a notification with common properties
     * @param context Application context
     * @return A NotificationCompat.Builder instance
     */
    public static NotificationCompat.Builder getDefaulNotificationBuilder(Context context) {

        // Built without a channel first, so it stays the result if the channel check throws.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        try {
            if(BuildChecks.supportsChannels()){
                notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID_KEY);
            }
        }
        catch (Exception ex){
            SdkLog.logError();
        }



        return notificationBuilder;
    }

    /**
     * Getter method for the property that holds the smallIconResId value
     * @return The integer value which holds the smallIconResId value
     */
    public final int get_smallIcon() {
        return smallIconResId;
    }
}
