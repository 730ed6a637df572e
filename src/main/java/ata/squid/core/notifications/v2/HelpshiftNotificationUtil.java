/*
 * Helpers that detect Helpshift support pushes in Firebase messages and decide whether they may be
 * shown. They also rewrite such data into the keys Notification.fromMap reads, and pass refreshed
 * tokens and unread counts to HelpshiftManager. Each helper reaches app state through the
 * Service's Application. It does nothing, or falls back, when that is not a SquidApplication or
 * the member it needs is null.
 */
package ata.squid.core.notifications.v2;

import android.app.Application;
import android.app.Service;

import ata.squid.core.application.SquidApplication;
import ata.squid.core.managers.HelpshiftManager;
import ata.squid.core.notifications.v2.types.HelpshiftNotification;
import ata.squid.core.stores.AccountStore;
import ata.squid.core.stores.NotificationStore;

import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.core.HSContext;

import java.util.Map;

public class HelpshiftNotificationUtil {
    /***
     * Perform any required changes to convert a Helpshift messaging RemoteMessage into a standard Squid notification.
     */
    public static RemoteMessage convertNotification(RemoteMessage remoteMessage) {
            Map<String, String> data = remoteMessage.getData();
            String message = data.get("alert");

            // Strips the leading support label, e.g. "Support: Hi there" becomes "Hi there"; text
            // without that exact prefix is kept as is.
            if (message.startsWith("Support: ")) {
                message = message.substring("Support: ".length());
            }

            // Setting type to HELPSHIFT_UPDATE (351) makes fromMap build a HelpshiftNotification;
            // the value returned is the same RemoteMessage object that was passed in, not a new
            // one.
            data.put("type", String.valueOf(Notification.HELPSHIFT_UPDATE));
            data.put("message", message);
            return remoteMessage;
    }

    /***
     * Uses updated FCM messaging token to update Helpshift with player information.
     * Requires AccountStore to be non-null and a player found.
     */
    public static void handleNewToken(Service service, String token) {
        Application application = service.getApplication();
        if (application instanceof SquidApplication) {
            SquidApplication squidApplication = (SquidApplication) application;
            if (squidApplication.helpshiftManager != null) {
                AccountStore accountStore = squidApplication.accountStore;
                // Without a player in the account store the new token is not sent to Helpshift at
                // all, and nothing here retries later.
                if (accountStore != null && accountStore.getPlayer() != null) {
                    squidApplication.helpshiftManager.updatePlayerContext(squidApplication.accountStore.getPlayer(), token);
                }
            }
        }
    }

    /***
     * Increases unread Helpshift messages count.
     * Requires HelpshiftManager to be non-null.
     */
    public static void incrementUnreadMessageCount(Service service) {
        Application application = service.getApplication();
        if (application instanceof SquidApplication) {
            HelpshiftManager helpshiftManager = ((SquidApplication) application).helpshiftManager;
            if (helpshiftManager != null) {
                helpshiftManager.incrementUnreadMessageCount();
            }
        }
    }

    public static boolean isHelpshiftNotification(RemoteMessage remoteMessage) {
        String origin = remoteMessage.getData().get("origin");
        // Only the exact, case-sensitive value "helpshift" matches; a missing origin key yields
        // false.
        return (origin != null && origin.equals("helpshift"));
    }

    public static boolean isNotificationEnabled(Service service) {
        // While the Helpshift web chat UI is open, pushes are suppressed whatever the stored
        // setting says.
        if (HSContext.getInstance().isWebchatUIOpen()) {
            return false;
        }

        Application application = service.getApplication();
        NotificationStore notificationStore;
        if (application instanceof SquidApplication && ((SquidApplication) application).notificationStore != null) {
            notificationStore = ((SquidApplication) application).notificationStore;
        } else {
            // Falls back to a fresh store built from the service when the app-wide one is
            // unavailable, so the check can still answer from the cache.
            notificationStore = new NotificationStore(service);
        }
        return notificationStore.isNotificationCategoryEnabledFromCache(
                HelpshiftNotification.getNotificationCategory());
    }
}
