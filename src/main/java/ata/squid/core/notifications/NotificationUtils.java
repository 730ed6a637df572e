package ata.squid.core.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ata.common.ActivityUtils;
import ata.squid.common.HomeCommonActivity;
import ata.squid.common.NotificationProcessing;
import ata.squid.pimd.R;

import java.text.SimpleDateFormat;

/**
 * Builds, cancels and counts local notifications. The notification type doubles as the
 * notification id and the PendingIntent request code, so each type shows at most one notification
 * at a time.
 */
public class NotificationUtils {

    /**
     * Name of the private preferences file that holds the per-type unread counters, stored under
     * the key "type:" plus the type.
     */
    static final String PREFERENCE = "ata.squid.kaw.notification";

    public static void cancelType(Context context, int type) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(type);
    }

    /**
     * The tag and the type together identify the notification, so a notification posted without a
     * tag is not removed by this overload.
     */
    public static void cancelType(Context context, int type, String tag) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(tag, type);
    }

    /**
     * Uses commit(), so the zero is written synchronously before returning.
     */
    public static void clearUnreadCountForType(Context ctx, int type) {
        ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
            .edit()
            .putInt("type:" + type, 0)
            .commit();
    }

    public static void generateNotification(Context context, LocalNotification n) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // A notification with a preference key is suppressed only when that key is explicitly
        // false; a missing key counts as enabled.
        if (n.getPrefString() != null && !sp.getBoolean(n.getPrefString(), true)) {
            return;
        }

        int icon = n.getIconRes();
        long when = n.timestamp.getTime();

        // The intent to launch when the user clicks the expanded notification
        Intent intent = n.getIntent(context);
        // With no intent of its own, tapping the notification falls back to opening
        // HomeCommonActivity.
        if (intent == null) {
            intent = ActivityUtils.appIntent(HomeCommonActivity.class, context);
        }
        // NEW_TASK is required because the wrapped intent is started from outside an activity;
        // setFlags replaces any flags the notification set before CLEAR_TOP is added.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The contentIntent for the notification, that gets handled by HomeCommonActivity
        Intent contentIntent = ActivityUtils.appIntent(HomeCommonActivity.class, context);
        // The real target travels as an extra, so HomeCommonActivity handles every tap first and
        // then starts it.
        contentIntent.putExtra("intent", intent);
        contentIntent.putExtra("action", "ata.squid.CLEAR_THEN_START_ACTIVITY");
        contentIntent.putExtra(NotificationProcessing.class.getName(), "process");
        contentIntent.putExtra("type", n.getType());
        contentIntent.putExtra("batch_id", n.getBatchId());

        // Fires when the user dismisses the notification, so the unread count for this type can be
        // cleared.
        Intent deleteIntent = new Intent(context, NotificationIntentService.class);
        deleteIntent.setAction("ata.squid.CLEAR_UNREAD");
        deleteIntent.putExtra("type", n.getType());

        int defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        if (sp.getBoolean("vibrate", false)) {
            defaults = defaults | Notification.DEFAULT_VIBRATE;
        }

        // The request code is the type, so with FLAG_UPDATE_CURRENT a newer notification of the
        // same type replaces the extras of the earlier pending intents instead of adding new ones.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, n.getCustomChannel().getChannelId())
                .setContentIntent(PendingIntent.getActivity(context, n.getType(),
                        contentIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setWhen(when)
                .setDeleteIntent(PendingIntent.getService(context, n.getType(), deleteIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT).setDefaults(defaults)
                .setContentTitle(n.getTitle()).setAutoCancel(true);

        Notification notification = builder.build();

        // The custom layouts are set on the built Notification and replace the default views, so
        // title and text are filled in again here.
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        notification.contentView.setTextViewText(R.id.notification_title, n.getTitle());
        notification.contentView.setTextViewText(R.id.notification_text, n.getMessage());
        notification.contentView.setTextViewText(R.id.notification_timestamp, new SimpleDateFormat("h:mm a").format(n.timestamp));
        // A count of 1 hides the badge, and counts above 1 show it; a count of 0 or below leaves
        // the layout's default visibility.
        if (n.unreadCount == 1) {
            notification.contentView.setViewVisibility(R.id.notification_unread_count, View.INVISIBLE);
        } else if (n.unreadCount > 1) {
            notification.contentView.setViewVisibility(R.id.notification_unread_count, View.VISIBLE);
            notification.contentView.setTextViewText(R.id.notification_unread_count, n.unreadCount + "");
        }
        notification.contentView.setImageViewResource(R.id.notification_icon, n.getIconRes());

        notification.bigContentView = new RemoteViews(context.getPackageName(), R.layout.custom_big_notification);
        notification.bigContentView.setTextViewText(R.id.big_notification_title, n.getTitle());
        notification.bigContentView.setTextViewText(R.id.big_notification_text, n.getMessage());
        notification.bigContentView.setTextViewText(R.id.big_notification_timestamp, new SimpleDateFormat("h:mm a").format(n.timestamp));
        if (n.unreadCount == 1) {
            notification.bigContentView.setViewVisibility(R.id.big_notification_unread_count, View.INVISIBLE);
        } else if (n.unreadCount > 1) {
            notification.bigContentView.setViewVisibility(R.id.big_notification_unread_count, View.VISIBLE);
            notification.bigContentView.setTextViewText(R.id.big_notification_unread_count, n.unreadCount + "");
        }
        notification.bigContentView.setImageViewResource(R.id.big_notification_icon, n.getIconRes());

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Reposting with the same type replaces the notification already shown for that type.
        notificationManagerCompat.notify(n.getType(), notification);
    }

    public static boolean meetsNotificationChannelsAPILevel() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * The read and the write are not atomic, so two concurrent callers can both read the same
     * value and lose one increment. For example, a stored 2 becomes 3, and 3 is returned.
     */
    public static int incrementUnreadCountForType(Context ctx, int type) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        int count = prefs.getInt("type:" + type, 0);
        count++;
        prefs.edit()
                .putInt("type:" + type, count)
                .commit();
        return count;
    }

}
