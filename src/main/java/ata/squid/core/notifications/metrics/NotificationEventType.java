package ata.squid.core.notifications.metrics;

/**
 * The ids are persisted in NotificationMetric.eventType, so changing an existing id changes how
 * rows that are already stored read back.
 */
public enum NotificationEventType {
    /**
     * Marks notifications sent to this device
     */
    SEND(1),
    /**
     * Marks notifications delivered to be displayed in OS
     */
    RECEIVE(2),
    /**
     * Marks notifications that generate an in-game tray notification
     */
    IMPRESSION(3),
    /**
     * Marks notifications that were opened after being received
     */
    OPEN(4),

    ;

    private final int id;

    NotificationEventType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
