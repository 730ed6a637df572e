package ata.squid.core.notifications.metrics;

import android.content.Context;

import ata.core.util.Utility;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps the metric DAO. The read, insert and delete calls run on the caller's thread.
 * trackNotificationMetric instead queues an insert on one static single-thread executor shared by
 * every repository instance, so tracked events are written one at a time in the order they were
 * submitted.
 */
public class NotificationMetricsRepository {
    private Context context;
    private static final ExecutorService notificationEventExecutor = Executors.newSingleThreadExecutor();
    private NotificationMetricsDAO notificationMetricsDAO;

    public NotificationMetricsRepository(Context context) {
        this.context = context;
        NotificationMetricsDatabase db = NotificationMetricsDatabase.getInstance(context);
        notificationMetricsDAO = db.notificationMetricDAO();
    }

    /**
     * Blocking database call; the builder here does not enable main-thread queries, so Room throws
     * if this runs on the main thread.
     */
    public void deleteNotificationMetrics(List<NotificationMetric> notificationMetrics) {
        this.notificationMetricsDAO.deleteNotificationMetrics(notificationMetrics);
    }

    /**
     * Returns whatever the DAO query yields, which is an empty list for an unknown or null id.
     */
    public List<NotificationMetric> getAllNotificationMetricsForDevice(String androidId) {
        return this.notificationMetricsDAO.getAllNotificationMetricsForDevice(androidId);
    }

    public void insertNotificationMetric(NotificationMetric metric) {
        this.notificationMetricsDAO.insertNotificationMetric(metric);
    }

    public void trackNotificationMetric(final NotificationEventType notificationEventType, final int notificationType) {
        notificationEventExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The Android id and the timestamp are both taken on the executor thread. The
                // stored time therefore marks when the task ran, which may be later than when
                // tracking was requested.
                String androidId = Utility.getAndroidId(context);
                NotificationMetric eventMetric = new NotificationMetric(androidId, notificationEventType, notificationType);
                insertNotificationMetric(eventMetric);
            }
        });
    }
}
