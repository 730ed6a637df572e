/*
 * Room entity for one notification event row. Its primary key spans device id, event type,
 * notification type and timestamp together, so two events that differ in any one of these four are
 * stored as separate rows.
 */
package ata.squid.core.notifications.metrics;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * deviceId holds the Android ID of the device the event was tracked on
 */
@Entity(primaryKeys = {"device_id", "event_type", "notification_type", "timestamp"})
public class NotificationMetric {

    @NonNull
    @ColumnInfo(name = "device_id")
    public String deviceId;
    @NonNull
    @ColumnInfo(name = "event_type")
    public int eventType;
    @NonNull
    @ColumnInfo(name = "notification_type")
    public int notificationType;
    @NonNull
    @ColumnInfo
    public long timestamp;


    // Stores the enum's numeric id rather than the enum and stamps the current wall-clock
    // milliseconds; for example, OPEN becomes event type 4.
    public NotificationMetric(String deviceId, NotificationEventType eventType, int notificationType) {
        this(deviceId, eventType.getId(), notificationType, System.currentTimeMillis());
    }

    public NotificationMetric(String deviceId, int eventType, int notificationType,
                              long timestamp) {
        this.deviceId = deviceId;
        this.eventType = eventType;
        this.notificationType = notificationType;
        this.timestamp = timestamp;
    }

}
