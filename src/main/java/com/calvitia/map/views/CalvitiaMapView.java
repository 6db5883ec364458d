package com.calvitia.map.views;

import android.content.Context;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.ui.MapView;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.utils.PlotHelper;

/** The SDK's map view: a Carto MapView that also takes the project's bounds and reports its camera as a status. */
public class CalvitiaMapView extends MapView {
    public CalvitiaMapView(Context context) {
        super(context);
    }

    /** Fits the bounds on screen, whichever way round their corners are given. */
    public void moveToFitBounds(CalvitiaMapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        MapPos a = PlotHelper.convert(bounds.getMin());
        MapPos b = PlotHelper.convert(bounds.getMax());
        MapBounds mapBounds = new MapBounds(new MapPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY())),
                new MapPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY())));
        moveToFitBounds(mapBounds, screenBounds, integerZoom, durationSeconds);
    }

    /** The camera now; the bounds are those of the view's four corners on the map. */
    public CalvitiaMapViewStatus getStatus() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        float[][] corners = {{0, 0}, {getWidth(), 0}, {0, getHeight()}, {getWidth(), getHeight()}};
        for (float[] corner : corners) {
            MapPos pos = screenToMap(new ScreenPos(corner[0], corner[1]));
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
        }
        CalvitiaMapBounds shown = new CalvitiaMapBounds(new Mercator(minX, minY), new Mercator(maxX, maxY));
        return new CalvitiaMapViewStatus(getZoom(), PlotHelper.convert(getFocusPos()), getMapRotation(), getTilt(), shown);
    }
}
