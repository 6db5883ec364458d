package com.calvitia.map.listeners;

/** Hears the height of the notification bar above the map change. */
public interface MapTopNotificationBarHeightListener {
    /** The bar's new height in pixels, 0 when it is hidden. */
    void onMapTopNotificationBarHeightChange(int height);
}
