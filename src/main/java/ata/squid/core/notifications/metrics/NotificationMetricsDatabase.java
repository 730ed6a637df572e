/*
 * Room database holding the single metric table at schema version 1. It is exposed as a lazily
 * built process-wide instance, so every caller shares one database named by DB_NAME.
 */
package ata.squid.core.notifications.metrics;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = NotificationMetric.class, version = 1)
public abstract class NotificationMetricsDatabase extends RoomDatabase {

    private static final String DB_NAME = "notification_metrics";

    private static NotificationMetricsDatabase instance;

    public abstract NotificationMetricsDAO notificationMetricDAO();

    /**
     * Synchronized so that two threads cannot both see null and build two instances; the context
     * from the first call is the one used for the build.
     */
    public static synchronized NotificationMetricsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context, NotificationMetricsDatabase.class, DB_NAME).build();
        }
        return instance;
    }
}
