package com.calvitia.map.views;

import com.carto.projections.Projection;

/** Gives layers the map view they go on and the projection their positions are in. */
public interface MapViewAndBaseProjectionProvider {
    CalvitiaMapView getMapView();

    Projection getBaseProjection();
}
