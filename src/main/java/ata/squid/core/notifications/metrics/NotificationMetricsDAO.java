/*
 * Declares the three operations on the metric table: read every row for one device id, insert one
 * row, and delete a list of rows, each matched on its full four-column key.
 */
package ata.squid.core.notifications.metrics;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public abstract class NotificationMetricsDAO {

    @Query("SELECT * FROM notificationmetric where device_id = ?")
    public abstract List<NotificationMetric> getAllNotificationMetricsForDevice(String androidId);

    @Insert
    public abstract void insertNotificationMetric(NotificationMetric metric);

    @Delete
    public abstract void deleteNotificationMetrics(List<NotificationMetric> metrics);

}
