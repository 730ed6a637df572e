/*
 * Turns each push message into a notification. It builds a LocalNotification from the intent,
 * raises that type's unread count in NotificationUtils, posts the notification and pings a metrics
 * event.
 */
package ata.squid.core.notifications;

import android.content.Intent;

import ata.squid.core.application.SquidApplication;

/**
 * Handles the push messages {@link TunaGCMReceiver} hands over: each becomes a status bar
 * notification, counted as unread for its type, and its receipt is reported to metrics.
 */
public class TunaGCMIntentService extends ata.core.notifications.GCMIntentService {

	public TunaGCMIntentService() {
		super("TunaGCMIntentService");
	}

	@Override
	protected void onMessage(Intent intent) {
		// Everything below, including the type used for counting and for the metric name, comes
		// from this parsed notification.
		LocalNotification notif = LocalNotification.fromIntent(intent);

		// The count is incremented first so the notification shows the new count.
		notif.unreadCount = NotificationUtils.incrementUnreadCountForType(this, notif.getType());

		NotificationUtils.generateNotification(this, notif);

		// The event name is the notification type joined to a fixed suffix. For a type "x", the
		// event is "x-c2dm_receive".
		SquidApplication.sharedApplication.metricsManager.pingEvent(notif.getType() + "-" + "c2dm_receive");
	}
}
