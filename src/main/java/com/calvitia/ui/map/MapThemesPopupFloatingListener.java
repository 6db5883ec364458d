package com.calvitia.ui.map;

/** Hears which item of a floating popup was clicked, by its view id. */
@FunctionalInterface
public interface MapThemesPopupFloatingListener {
    void onItemClicked(int viewId);
}
