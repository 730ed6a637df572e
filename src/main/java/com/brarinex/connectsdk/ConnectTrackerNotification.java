/*
 * Shows system notifications from Firebase data messages, but only those whose is_ci_notification
 * value parses as true. It reads message, deep_link and message_id from the payload and uses the
 * app label as the title. A SQLite "notification" table is checked so that a message id already
 * recorded is not shown again. With a deep link, a tap opens that URI. Without one, the tap opens
 * an activity named in the SDK preferences or else the launcher activity. After a posting attempt
 * the message id is recorded, and every failure is logged rather than thrown.
 */
package com.brarinex.connectsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ConnectTrackerNotification extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Supplies the context, the notification store, the fallback icon id and a counter used as
        // the notification id.
        ServiceHelper serviceHelper = new ServiceHelper(this);

        String text = "";
        String deepLink = "";
        String messageId = "";
        String title = "";

        try {
            SdkLog.warn("Push notification received.", true);

            Map<String,String> data = message.getData();

            String isCiNotificationString = data.get("is_ci_notification");
            // Boolean.parseBoolean is true only for "true" in any letter case: "TRUE" gives true,
            // while "yes", "" and a missing key give false.
            boolean isCiNotification = (isCiNotificationString != null && !isCiNotificationString.equals(""))? Boolean.parseBoolean(isCiNotificationString): false;

            // Exit without handling the notification unless 'is_ci_notification' is true
            if (!isCiNotification) {
                SdkLog.warn("Notification will not be handled by the SDK.");
                return;
            }

            // Missing keys yield null values.
            deepLink = data.get("deep_link");
            text = data.get("message");
            messageId = data.get("message_id");

            // These two values are used only for the log line below.
            String datMessageId = message.getMessageId();
            long sentTime = message.getSentTime();

            // Log Message data
            SdkLog.debug(String.format("Push notification data: Message Id: %s, Message: %s, Deep Link: %s, MessageId: %s, Sent Time: %s", messageId, text, deepLink, datMessageId, sentTime));
        } catch (Exception ex) {
            // A payload that cannot be read is dropped without recording its id.
            SdkLog.warn("Not possible to show push notification.");
            SdkLog.logError();
            return;
        }

        try {
            // When the label is not a string resource, labelRes is 0, the lookup throws and the
            // title stays "".
            title = serviceHelper.context.getString(serviceHelper.context.getApplicationInfo().labelRes);
        } catch ( Exception ex){
            // Keep an empty title if the application label is not available
        }

        try {

            // Get notification dbstore to check if one with the same message id is stored already in the table
            NotificationStore dbStore = serviceHelper.getNotificationStore();

            String[] args = new String[] { messageId };
            // A count above zero means this message id was recorded by an earlier delivery.
            Cursor cursor = dbStore.getDbHelper().getReadableDatabase().query("notification", null,
                    "message_id = ?", args, null,null, null);

            boolean messageExits = cursor.getCount() > 0;

            //close db connection
            dbStore.getDbHelper().close();

            // Only unseen ids are posted and recorded, and a repeat is just logged.
            if (!messageExits) {

                // Taken when deep_link is non-empty: tapping opens an ACTION_VIEW intent on that
                // URI.
                if (!SdkUtils.isNullOrEmpty(deepLink)) {
                    // If deep link is empty we are going to send the user to the app

                    ConnectPushNotification connectNotification = ConnectTracker.getNotification();
                    // Used when the tracker holds no helper, with the icon taken from
                    // ServiceHelper.
                    if (connectNotification == null){
                        connectNotification = new ConnectPushNotification(serviceHelper.context);
                        connectNotification.setSmallIcon(serviceHelper.getSmallIconResId());
                        // Log Information if the entire ConnectPushNotification object is not defined.
                        SdkLog.info("ConnectPushNotification is not defined. Creating new instance.");
                    }

                    // Starts from the channel-aware default builder rather than
                    // connectNotification.build(), so sound comes only from DEFAULT_SOUND.
                    NotificationCompat.Builder n = ConnectPushNotification.getDefaulNotificationBuilder(serviceHelper.context)
                            .setAutoCancel(true)
                            .setSmallIcon(connectNotification.getNotificationIcon())
                            .setContentTitle(title)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setContentText(text);

                    NotificationManager notificationManager = (NotificationManager) serviceHelper.context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent resultIntent = new Intent(Intent.ACTION_VIEW);
                    resultIntent.putExtra("message_id", messageId);
                    resultIntent.setData(Uri.parse(deepLink));

                    // Intents with the same action and data URI share one PendingIntent, and
                    // FLAG_UPDATE_CURRENT replaces its message_id extra with the newest one.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(serviceHelper.context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    n.setContentIntent(resultPendingIntent);

                    // Without an existing icon resource nothing is posted, yet the id is still
                    // recorded below.
                    if (SdkUtils.hasResource(serviceHelper.context, connectNotification.get_smallIcon()))
                    {
                        // The tag is the message id and the id is the current time truncated to
                        // int, so posts rarely replace each other.
                        notificationManager.notify(messageId, (int) System.currentTimeMillis(), n.build());
                    }
                } else {

                    // Get the package of the application to get the correct package of the running application
                    SdkLog.info("this.getClass().getPackageName(): " + serviceHelper.context.getPackageName());
                    // Create Pending Intents.
                    PendingIntent resultPendingIntent = null;

                    String packageClassName = null;
                    Class packageClass = null;
                    Intent resultIntent;

                    // A stored class name is tried first. A null name makes Class.forName throw,
                    // which falls back to the launcher activity. If that also fails, both stay
                    // null and the notification gets no tap action.
                    try {

                        // Get package class by the global value of the settings
                        String packageName = "BrariNexPrefsFile_" +
                                serviceHelper.context.getPackageName();

                        SharedPreferences sharedPreferences = serviceHelper.context.getSharedPreferences(packageName,
                                Context.MODE_PRIVATE);
                        packageClassName = sharedPreferences.getString("notificationActivityClass", null);

                        packageClass = Class.forName(packageClassName);

                    } catch (Exception ex) {
                        SdkLog.logError();

                        try {
                            // Get application package class
                            PackageManager packageManager = serviceHelper.context.getPackageManager();
                            Intent launchIntent = packageManager.getLaunchIntentForPackage(serviceHelper.context.getPackageName());
                            String className = launchIntent.getComponent().getClassName();

                            packageClassName = className;
                            packageClass = Class.forName(packageClassName);
                        } catch(Exception ex2) {
                            SdkLog.logError();
                            packageClassName = null;
                            packageClass = null;
                        }
                    }

                    // if class is defined, then create intents.
                    if (packageClass != null) {
                        // Create intent with the resolved class for the notifications
                        resultIntent = new Intent();
                        resultIntent.setClassName(serviceHelper.context, packageClassName);
                        resultIntent.putExtra("message_id", messageId);
                        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(serviceHelper.context);
                        // Builds the back stack from the parent activity declared in the manifest
                        // for this class.
                        stackBuilder.addParentStack(packageClass);
                        stackBuilder.addNextIntent(resultIntent);
                        resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // Also hands the same intent to startService right away, before any tap.
                        serviceHelper.context.startService(resultIntent);
                    }

                    // Allow public access to the notification push notification
                    SdkLog.info("onMessageRecieved() message_id: " + messageId);

                    ConnectPushNotification connectNotification = ConnectTracker.getNotification();
                    if (connectNotification == null){
                        connectNotification = new ConnectPushNotification(serviceHelper.context);
                        connectNotification.setSmallIcon(serviceHelper.getSmallIconResId());
                        // Log Information if the entire ConnectPushNotification object is not defined.
                        SdkLog.info("ConnectPushNotification is not defined. Creating new instance.");
                    }

                    // build() supplies the icon, sound and auto-cancel, and the lines below
                    // override the sound with DEFAULT_SOUND.
                    NotificationCompat.Builder n = connectNotification.build();
                    n.setContentTitle(title);
                    n.setContentTitle(title);
                    n.setContentText(text);
                    n.setAutoCancel(true);
                    n.setDefaults(Notification.DEFAULT_SOUND);

                    if (resultPendingIntent != null) {
                        n.setContentIntent(resultPendingIntent);
                    }

                    NotificationManager notificationManager = (NotificationManager)
                            serviceHelper.context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (SdkUtils.hasResource(serviceHelper.context, connectNotification.get_smallIcon()))
                    {
                        // Uses the helper's counter as the id, then increments it.
                        notificationManager.notify(serviceHelper.notificationCount++, n.build());
                    }
                }

                // Get DbStore to store message_id.
                NotificationStore notificationStore = serviceHelper.getNotificationStore();

                // Recording the id after the posting attempt makes a later delivery with the same
                // message_id take the duplicate branch.
                ContentValues contentValues = new ContentValues();
                contentValues.put("message_id", messageId);

                SQLiteDatabase db = notificationStore.getDbHelper().getWritableDatabase();
                db.insert("notification", null, contentValues);

                //close db connection
                notificationStore.getDbHelper().close();

            } else {
                SdkLog.debug("Notification already exists in database.");
            }

        } catch (Exception ex) {
            // When this catch is reached before the insert, the id is not recorded, so a
            // redelivery can be shown again.
            SdkLog.warn("Not possible to show push notification.");
            SdkLog.logError();
        }
    }
}
