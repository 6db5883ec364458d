package com.calvitia.map.events;

import com.carto.ui.MapClickInfo;

/** Hears the map view's camera and click events. */
public interface ICalvitiaMapEventListener {
    void onMapIdle();

    void onMapMoved();

    void onMapStable();

    void onMapClicked(MapClickInfo mapClickInfo);
}
