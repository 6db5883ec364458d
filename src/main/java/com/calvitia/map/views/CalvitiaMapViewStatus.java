package com.calvitia.map.views;

import com.calvitia.corepositioning.cppObjects.swig.Mercator;

/** The map camera at one moment: zoom, focus position, rotation, tilt and the bounds shown on screen. */
public class CalvitiaMapViewStatus {
    private final float zoom;
    private final Mercator focusPosition;
    private final float mapRotation;
    private final float tilt;
    private final CalvitiaMapBounds mapBounds;

    public CalvitiaMapViewStatus(float zoom, Mercator focusPosition, float mapRotation, float tilt, CalvitiaMapBounds mapBounds) {
        this.zoom = zoom;
        this.focusPosition = focusPosition;
        this.mapRotation = mapRotation;
        this.tilt = tilt;
        this.mapBounds = mapBounds;
    }

    public float getZoom() {
        return zoom;
    }

    public Mercator getFocusPosition() {
        return focusPosition;
    }

    public float getMapRotation() {
        return mapRotation;
    }

    public float getTilt() {
        return tilt;
    }

    /** The box holding everything on screen (south-west corner as min, north-east as max). */
    public CalvitiaMapBounds getMapBounds() {
        return mapBounds;
    }
}
