package com.calvitia.map.views;

/** A row of the notification bar above the map: its type (BaseMapFragment.TOP_NOTIFICATION_TYPE_*), text and buttons. */
public class MapTopNotification {
    public final int notificationType;
    public final String notificationMessage;
    public final boolean isInfoAvailable;
    public final boolean isDismissible;

    public MapTopNotification(int notificationType, String notificationMessage, boolean isInfoAvailable, boolean isDismissible) {
        this.notificationType = notificationType;
        this.notificationMessage = notificationMessage;
        this.isInfoAvailable = isInfoAvailable;
        this.isDismissible = isDismissible;
    }

    /** The row described for a log. */
    public String getDebugMessage() {
        return "MapTopNotification{type=" + notificationType + ", message=" + notificationMessage
                + ", info=" + isInfoAvailable + ", dismissible=" + isDismissible + "}";
    }
}
