/*
 * Turns a push delivered as an Intent into a displayed notification, in the same order as
 * FirebaseMessagingReceiver. It records RECEIVE, bumps the per-type unread count and stores it on
 * the notification, shows it, records IMPRESSION, then pings a metrics event. The caller's source
 * string names the delivery path and is appended after a hyphen to the type in the pinged event
 * name.
 */
package ata.squid.core.notifications.v2;

import android.content.Context;
import android.content.Intent;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

public class IntentServiceUtils {
    public static void processPushNotificationMessage(Context context, Intent intent, String source) {
        NotificationMetricsRepository notificationMetricsRepository = new NotificationMetricsRepository(context);
        LocalNotification localNotification = Notification.fromIntent(intent);
        notificationMetricsRepository.trackNotificationMetric(NotificationEventType.RECEIVE,
                localNotification.getType());

        int unreadCount = NotificationUtils.incrementUnreadCountForType(context, localNotification.getType());
        localNotification.unreadCount = unreadCount;

        NotificationUtils.generateNotification(context, localNotification);

        notificationMetricsRepository.trackNotificationMetric(NotificationEventType.IMPRESSION,
                localNotification.getType());

        SquidApplication.sharedApplication.metricsManager.pingEvent(localNotification.getType() + "-" + source);
    }
}
