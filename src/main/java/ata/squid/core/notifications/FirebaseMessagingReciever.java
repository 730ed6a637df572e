package ata.squid.core.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import ata.core.notifications.FirebaseMessagingReceiverBase;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.v2.HelpshiftNotificationUtil;

import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingReciever extends FirebaseMessagingReceiverBase {
    private boolean isHelpshiftNotificationEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(LocalNotification.OTHER_PREFS, false);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (HelpshiftNotificationUtil.isHelpshiftNotification(remoteMessage)) {
            if (!isHelpshiftNotificationEnabled()) {
                return;
            }
            remoteMessage = HelpshiftNotificationUtil.convertNotification(remoteMessage);
            HelpshiftNotificationUtil.incrementUnreadMessageCount(this);
        }

        LocalNotification notification = LocalNotification.fromMap(remoteMessage.getData());
        notification.unreadCount = NotificationUtils.incrementUnreadCountForType(this, notification.getType());
        NotificationUtils.generateNotification(this, notification);
        SquidApplication
            .sharedApplication
            .metricsManager
            .pingEvent(notification.getType() + "-c2dm_receive");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        HelpshiftNotificationUtil.handleNewToken(this, token);
    }
}
