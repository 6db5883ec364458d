package com.calvitia.map.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.carto.core.MapBounds;
import com.carto.projections.EPSG3857;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.map.views.CalvitiaMapBounds;

/** Camera helpers: the bounds that frame a shape, the zoom that fits bounds on screen, and the default tilt. */
public final class MapHelper {
    private MapHelper() {
    }

    /** Bounds around shapes and the zoom levels that show them. */
    public static final class Zooms {
        /** At zoom z one screen pixel spans (world width) / (TILE_SIZE * 2^z) map units, as in the map view. */
        private static final double TILE_SIZE = 256;

        private Zooms() {
        }

        /** The box of the boundary's points (south-west corner as min, north-east as max); null for no points. */
        public static CalvitiaMapBounds toMapBounds(MercatorVector boundary) {
            return toMapBounds(boundary, 0, 0, 0, 0);
        }

        /**
         * The box of the boundary's points with each side moved inwards, on its axis, by
         * max(ratio x size, limit); negative values move it outwards. So (-0.2, -0.2, -500, -500)
         * adds a margin of 20 % of the width (height), at most 500 units, on each side. A box
         * shrunk past its centre collapses onto the centre. Null for no points.
         */
        public static CalvitiaMapBounds toMapBounds(MercatorVector boundary, double ratioX, double ratioY, double limitX, double limitY) {
            if (boundary == null || boundary.isEmpty()) {
                return null;
            }
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (Mercator point : boundary) {
                minX = Math.min(minX, point.getX());
                minY = Math.min(minY, point.getY());
                maxX = Math.max(maxX, point.getX());
                maxY = Math.max(maxY, point.getY());
            }
            double insetX = Math.min(Math.max(ratioX * (maxX - minX), limitX), (maxX - minX) / 2);
            double insetY = Math.min(Math.max(ratioY * (maxY - minY), limitY), (maxY - minY) / 2);
            return new CalvitiaMapBounds(new Mercator(minX + insetX, minY + insetY), new Mercator(maxX - insetX, maxY - insetY));
        }

        /** The box of the boundary's points with no margin, so the shape fills the view; null for no points. */
        public static CalvitiaMapBounds toMapBoundsTightFit(MercatorVector boundary) {
            return toMapBounds(boundary);
        }

        /**
         * The zoom at which the bounds just fit on the device's screen (by the map view's scale);
         * null for null bounds or bounds without width and height.
         */
        public static Float getZoomByMapBounds(CalvitiaMapBounds bounds) {
            if (bounds == null) {
                return null;
            }
            double width = Math.abs(bounds.getDeltaX());
            double height = Math.abs(bounds.getDeltaY());
            if (width == 0 && height == 0) {
                return null;
            }
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            return (float) Math.min(zoomToSpan(width, screen.widthPixels), zoomToSpan(height, screen.heightPixels));
        }

        /** The zoom at which the given span of map units takes the given number of pixels. */
        static double zoomToSpan(double span, double pixels) {
            MapBounds world = new EPSG3857().getBounds();
            double worldWidth = world.getMax().getX() - world.getMin().getX();
            return Math.log(pixels * worldWidth / (TILE_SIZE * span)) / Math.log(2);
        }
    }

    /** Camera tilts. */
    public static final class Tilts {
        private Tilts() {
        }

        /** 90 degrees: the map seen from straight above. */
        public static float getDefault() {
            return 90f;
        }
    }
}
