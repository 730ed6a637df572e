package ata.squid.core.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.Calendar;

public class NotificationBroadcastReceiver extends IntentService {

    public static final String CLEAR_THEN_START_ACTIVITY = "ata.squid.CLEAR_THEN_START_ACTIVITY";
    public static final String SHOW_EVENT_NOTIFICATION = "ata.squid.SHOW_EVENT_NOTIFICATION";
    public static final String SHOW_REGEN_NOTIFICATION = "ata.squid.SHOW_REGEN_NOTIFICATION";

    public NotificationBroadcastReceiver() {
        super("NotificationBroadcastReceiver");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getAction().equals(CLEAR_THEN_START_ACTIVITY)) {
            Intent clearUnreadIntent = new Intent("ata.squid.CLEAR_UNREAD");
            clearUnreadIntent.putExtra("type", intent.getIntExtra("type", 0));
            NotificationIntentService.runIntentInService(this, clearUnreadIntent);

            intent.setAction("ata.squid.START_INTENT");
            NotificationIntentService.runIntentInService(this, intent);
        } else if (intent.getAction().equals(SHOW_REGEN_NOTIFICATION)) {
            NotificationUtils.generateNotification(this, LocalNotification.getAttackNotification());
            rescheduleIfNeeded(this, intent);
        } else if (intent.getAction().equals(SHOW_EVENT_NOTIFICATION)) {
            NotificationUtils.generateNotification(this, LocalNotification.getEventNotification());
        }
    }

    public final void rescheduleIfNeeded(Context context, Intent intent) {
        int hours;
        switch (intent.getIntExtra("hours", 0)) {
            case 24:
                hours = 48;
                break;
            case 48:
                hours = 168; // One week.
                break;
            default:
                return; // Don't reschedule.
        }

        Intent actionIntent = new Intent(SHOW_REGEN_NOTIFICATION);
        actionIntent.putExtra("hours", hours);
        actionIntent.setPackage(context.getApplicationContext().getPackageName());
        actionIntent.setClass(context, NotificationBroadcastReceiver.class);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);

        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        time.add(Calendar.HOUR, hours);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, time.getTimeInMillis(), pendingIntent);
    }
}
