package com.calvitia.map.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.BillboardScaling;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.styles.PolygonStyle;
import com.carto.styles.PolygonStyleBuilder;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.PropertyLayers;

/**
 * Plotting helpers: conversions between the core's Mercator points and the map's positions (both
 * are EPSG:3857 metres, so values carry over unchanged), marker and polygon styles, and clearing
 * the pin and routing layers of a property or building.
 */
public final class PlotHelper {
    private PlotHelper() {
    }

    public static MapPos convert(IMercator mercator) {
        return new MapPos(mercator.getX(), mercator.getY(), mercator.getZ());
    }

    public static Mercator convert(MapPos pos) {
        return new Mercator(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Empty for a null path. */
    public static MapPosVector convert(MercatorVector mercators) {
        MapPosVector poses = new MapPosVector();
        if (mercators != null) {
            for (Mercator mercator : mercators) {
                poses.add(convert(mercator));
            }
        }
        return poses;
    }

    /** The drawable drawn into a bitmap at its own size (at least 1 x 1 pixel). */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** A marker of the drawable, size pixels on screen, facing the camera. */
    public static MarkerStyle getMarkerStyle(Context context, int drawableId, int size) {
        return getMarkerStyleFromBitmap(getBitmapFromVectorDrawable(context, drawableId), size,
                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE, BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA);
    }

    public static MarkerStyle getMarkerStyleFromBitmap(Bitmap bitmap, float size, BillboardScaling scaling, BillboardOrientation orientation) {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(bitmap);
        builder.setSize(size);
        builder.setScalingMode(scaling);
        builder.setOrientationMode(orientation);
        return builder.buildStyle();
    }

    /** As above, with the bitmap scaled to width x height pixels first. */
    public static MarkerStyle getMarkerStyleFromBitmap(Bitmap bitmap, float size, BillboardScaling scaling, BillboardOrientation orientation,
                                                       int width, int height) {
        return getMarkerStyleFromBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true), size, scaling, orientation);
    }

    /** A fill colour with an outline of the given colour and width. */
    public static PolygonStyle getPolygonStyle(Color fillColor, Color lineColor, float lineWidth) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(lineColor);
        lineStyleBuilder.setWidth(lineWidth);
        PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
        polygonStyleBuilder.setColor(fillColor);
        polygonStyleBuilder.setLineStyle(lineStyleBuilder.buildStyle());
        return polygonStyleBuilder.buildStyle();
    }

    /** Does nothing for a property without layers. */
    public static void clearPropertyPinLayer(int propertyId, CalvitiaMapApi mapApi) {
        PropertyLayers layers = mapApi.getPropertyLayer(propertyId);
        if (layers != null) {
            layers.clearPinLayer();
        }
    }

    /** Clears the pins of every floor; does nothing for a building without layers. */
    public static void clearBuildingPinLayers(int buildingId, CalvitiaMapApi mapApi) {
        BuildingLayers layers = mapApi.getBuildingLayers(buildingId);
        if (layers != null) {
            layers.clearPinLayers();
        }
    }

    /** Clears the routes of every floor; does nothing for a building without layers. */
    public static void clearBuildingRoutes(int buildingId, CalvitiaMapApi mapApi) {
        BuildingLayers layers = mapApi.getBuildingLayers(buildingId);
        if (layers != null) {
            layers.clearRoutingLayers();
        }
    }

    /** Does nothing for a property without layers. */
    public static void clearPropertyRoutes(int propertyId, CalvitiaMapApi mapApi) {
        PropertyLayers layers = mapApi.getPropertyLayer(propertyId);
        if (layers != null) {
            layers.clearRoutingLayer();
        }
    }
}
