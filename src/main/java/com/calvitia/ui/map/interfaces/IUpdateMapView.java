package com.calvitia.ui.map.interfaces;

/** Shows or hides the map's container view and the map UI's container view. */
public interface IUpdateMapView {
    void setMapViewVisibility(int visibility);

    void setMapUIViewVisibility(int visibility);
}
