/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. A Helpshift support message is
 * dropped when its category is disabled and otherwise rewritten into a regular payload; every
 * message then goes to Notification.fromMap. The result passes through the same metric,
 * unread-count, display and ping steps that IntentServiceUtils uses.
 */
package ata.squid.core.notifications.v2;

import androidx.annotation.NonNull;

import ata.core.notifications.FirebaseMessagingReceiverBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReceiver extends FirebaseMessagingReceiverBase {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (HelpshiftNotificationUtil.isHelpshiftNotification(remoteMessage)) {
            // Returning here skips parsing, both metrics and all unread counters for this message.
            if (!HelpshiftNotificationUtil.isNotificationEnabled(this)) {
                return;
            }
            // Must run before fromMap, which reads the type and message keys this call writes.
            remoteMessage = HelpshiftNotificationUtil.convertNotification(remoteMessage);
            HelpshiftNotificationUtil.incrementUnreadMessageCount(this);
        }
        LocalNotification localNotification = Notification.fromMap(remoteMessage.getData());

        NotificationMetricsRepository notificationMetricsRepository = new NotificationMetricsRepository(this);
        notificationMetricsRepository.trackNotificationMetric(NotificationEventType.RECEIVE,
                localNotification.getType());

        int unreadCount = NotificationUtils.incrementUnreadCountForType(this, localNotification.getType());
        // Set before generateNotification is called, so the object passed to it carries the
        // updated count.
        localNotification.unreadCount = unreadCount;

        NotificationUtils.generateNotification(this, localNotification);

        notificationMetricsRepository.trackNotificationMetric(NotificationEventType.IMPRESSION,
                localNotification.getType());

        SquidApplication.sharedApplication.metricsManager
                .pingEvent(localNotification.getType() + "-c2dm_receive");
    }

    @Override
    public void onNewToken(String token) {
        // The base class sees the token first; Helpshift is updated afterwards.
        super.onNewToken(token);

        HelpshiftNotificationUtil.handleNewToken(this, token);
    }
}
