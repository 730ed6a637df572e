/*
 * Routes notification intents by the string in their "action" extra. A clear-then-start intent is
 * split into two steps, a clear-unread step and a start step, and both run through processMetrics.
 * A regen intent posts the attack notification and may schedule a later one through AlarmManager,
 * and an event intent posts the event notification. processMetrics either clears the unread count
 * for a notification type, or acknowledges the push batch, records an open metric and launches the
 * parcelled intent.
 */
package ata.squid.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import ata.common.ActivityUtils;
import ata.squid.core.application.SquidApplication;
import ata.squid.core.notifications.LocalNotification;
import ata.squid.core.notifications.NotificationUtils;
import ata.squid.core.notifications.metrics.NotificationEventType;
import ata.squid.core.notifications.metrics.NotificationMetricsRepository;

import java.util.Calendar;

public class NotificationProcessing {

    public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";
    public static final String SHOW_EVENT_NOTIFICATION = "ata.squid.SHOW_EVENT_NOTIFICATION";

    public static void onHandleIntent(
        Activity context,
        SquidApplication application,
        @Nullable Intent intent
    ) {
        // A null intent is ignored; every other intent is expected to carry a string "action"
        // extra, since each branch calls equals on it.
        if (intent == null) {
            return;
        }

        if (intent.getStringExtra("action").equals(CLEAR_THEN_START_ACTIVITY)) {
            // Clear unread count
            Intent intentClear = new Intent(CLEAR_UNREAD);
            intentClear.putExtra("action", CLEAR_UNREAD);
            // A missing "type" extra is read as 0, so the clear step then targets type 0.
            intentClear.putExtra("type", intent.getIntExtra("type", 0));
            processMetrics(context, application, intentClear);
            
            // Start the actual activity
            intent.putExtra("action", START_INTENT);
            // The incoming intent is reused with its action overwritten, so its batch id, type and
            // parcelled intent extras reach the start branch of processMetrics.
            processMetrics(context, application, intent);
        }
        else if (intent.getStringExtra("action").equals(SHOW_REGEN_NOTIFICATION)) {
            // Show the notification and schedule the next one
            NotificationUtils.generateNotification(context,
                LocalNotification.getAttackNotification());
            // Uses the "hours" extra of the intent that fired this notification, so the chain only
            // continues from the 24 and 48 hour stages.
            rescheduleIfNeeded(context, intent);
        }
        else if (intent.getStringExtra("action").equals(SHOW_EVENT_NOTIFICATION)) {
            NotificationUtils.generateNotification(context,
                LocalNotification.getEventNotification());
        }
    }

    public static void processMetrics(
        Activity context,
        SquidApplication application,
        Intent intent
    ) {
        if (intent == null) {
            return;
        }

        if (intent.getStringExtra("action").equals(CLEAR_UNREAD)) {
            NotificationUtils.clearUnreadCountForType(context, intent.getIntExtra("type", 0));
        }
        else if (intent.getStringExtra("action").equals(START_INTENT)) {
            String batchIdString = intent.getStringExtra("batch_id");
            // The batch id travels as a string and is parsed to int; a non-numeric value would
            // throw NumberFormatException.
            if (batchIdString != null) {
                SquidApplication.sharedApplication.pushNotificationManager.acknowledge(
                    Integer.parseInt(batchIdString), 1);
            }

            int type = intent.getIntExtra("type", 0);

            // Keep track of opened notifications
            NotificationMetricsRepository metricsManager =
                new NotificationMetricsRepository(context);
            metricsManager.trackNotificationMetric(NotificationEventType.OPEN, type);
            // The event name joins the type with a suffix, e.g. type 3 gives "3-c2dm_open".
            application.metricsManager.pingEvent(type + "-c2dm_open");

            // The activity to open travels as a Parcelable Intent under the "intent" extra.
            Intent actionIntent = (Intent)intent.getParcelableExtra("intent");
            ActivityUtils.startActivityFromParcelledIntent(context, actionIntent);
        }
    }

    public static final void rescheduleIfNeeded(Context context, Intent intent) {
        final int hours;

        // Backoff chain: a 24 hour alarm schedules the next one at 48 hours, and a 48 hour alarm
        // schedules the next at 168 hours (one week). Any other value ends the chain, including a
        // missing extra read as 0 and the 168 stage itself.
        switch (intent.getIntExtra("hours", 0)) {
            case 24:
                hours = 48;
                break;
            case 48:
                hours = 168;
                break;
            default:
                return;
        }

        Intent pendingIntent = new Intent(SHOW_REGEN_NOTIFICATION);
        pendingIntent.putExtra("hours", hours);
        pendingIntent.setPackage(context.getApplicationContext().getPackageName());
        // Same action, package and request code 0 give the same PendingIntent each time, so
        // FLAG_UPDATE_CURRENT refreshes its "hours" extra and setting the alarm again replaces any
        // pending one rather than adding a second.
        PendingIntent sender = PendingIntent.getService(
            context, 0, pendingIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The delay is counted from now, e.g. hours 48 fires two days after this call.
        calendar.add(Calendar.HOUR, hours);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so a due alarm is delivered when
        // the device next wakes.
        am.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
    }

    /**
     * Action values that select the branches of onHandleIntent and processMetrics.
     */
    public static final String CLEAR_THEN_START_ACTIVITY =
        "ata.squid.CLEAR_THEN_START_ACTIVITY";
    public static final String START_INTENT = "ata.squid.START_INTENT";
    public static final String CLEAR_UNREAD = "ata.squid.CLEAR_UNREAD";
}
