package com.calvitia.map.utils;

import com.carto.geometry.FeatureVector;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.MapPoint;
import com.calvitia.positioning.coreObjects.MapPolygon;
import com.calvitia.positioning.coreObjects.MapPolyline;

import java.util.List;
import java.util.Map;

/** Turns the map data's geometry and labels into features of the CartoCSS entity layers, by style layer name. */
public final class CartoCssMapBuilder {
    private static volatile int densityDpi;

    private CartoCssMapBuilder() {
    }

    /** The screen density the features' sizes are given for. */
    public static void setDensityDpi(int densityDpi) {
        CartoCssMapBuilder.densityDpi = densityDpi;
    }

    public static void populatePolygon(CoreApi coreApi, MapPolygon polygon, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        throw new UnsupportedOperationException("drawing: CartoCSS polygon features");
    }

    public static void populatePolyline(CoreApi coreApi, MapPolyline polyline, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        throw new UnsupportedOperationException("drawing: CartoCSS line features");
    }

    public static void populatePoint(CoreApi coreApi, MapPoint point, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        throw new UnsupportedOperationException("drawing: CartoCSS point features");
    }

    public static void populateText(CoreApi coreApi, Entity entity, Map<String, FeatureVector> textFeatures) {
        throw new UnsupportedOperationException("drawing: CartoCSS text features");
    }
}
