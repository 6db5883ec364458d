package com.calvitia.ui.map;

/** Hears the map style and perspective picked in the map themes popup. */
public interface MapThemesPopupListener {
    void onMapTypeSelected(int mapType);

    void onMapPerspectiveSelected(int perspective);
}
