/*
 * Turns each incoming Google Cloud Messaging push into a local notification, raising an unread
 * count for its type and pinging a metrics event. Registration and unregistration pass the token
 * to the app's push notification manager only while a user is logged in.
 */
package ata.squid.core.notifications;

import android.content.Context;
import android.content.Intent;

import ata.common.DebugLog;
import ata.squid.core.application.SquidApplication;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
  public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

  public GCMIntentService() {
  }

  @Override
  protected void onMessage(Context context, Intent intent) {
    LocalNotification notif = LocalNotification.fromIntent(intent);

    // The raised unread count is saved on the notification before it is generated, so the
    // notification is built with the new count.
    notif.unreadCount = NotificationUtils.incrementUnreadCountForType(context, notif.getType());

    NotificationUtils.generateNotification(context, notif);

    // Successfully received the message
    SquidApplication app = (SquidApplication) getApplication();
    // The event name is the notification type followed by "-c2dm_receive".
    app.metricsManager
        .pingEvent(notif.getType() + "-" + "c2dm_receive");
  }

  @Override
  protected String[] getSenderIds(Context context) {
    return new String[] { SENDER_ID };
  }

  @Override
  protected void onError(Context context, String errorId) {
    DebugLog.d("gcm error: " + errorId);
  }

  @Override
  protected void onRegistered(Context context, String regId) {
    DebugLog.d("new gcm token received");
    // When no user is logged in, the new token is only logged and not passed on.
    if (SquidApplication.sharedApplication.isLoggedIn()) {
      SquidApplication.sharedApplication.pushNotificationManager.register(regId);
    }
  }

  @Override
  protected void onUnregistered(Context context, String regId) {
    DebugLog.d("removing gcm token");
    if (SquidApplication.sharedApplication.isLoggedIn()) {
      SquidApplication.sharedApplication.pushNotificationManager.unregister(regId);
    }
  }

}
