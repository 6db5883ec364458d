/*
 * Turns a map overlay response item into a Carto polygon plus a text label at the polygon's
 * centre, or null when the shape is not a polygon or its geometry fails to parse. Coordinates pass
 * through toMapPosVector into Mercator positions. Colours come from hex strings combined with the
 * item's default opacities. Both elements get the same metadata except class_name, and that
 * metadata carries the dynamicOverlaySettings keys the dynamic setting processor reads to restyle
 * elements as the zoom changes.
 */
package com.calvitia.map.map_overlay;

import android.util.Pair;

import androidx.core.graphics.ColorUtils;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.PolygonGeometry;
import com.carto.graphics.Color;
import com.carto.styles.PolygonStyle;
import com.carto.styles.TextStyle;
import com.carto.styles.TextStyleBuilder;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.map_overlay.datasource.GeoJsonGeometryParser;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem;
import com.calvitia.map.utils.Colours;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.calcs.MapCalc;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the server response to Carto vector elements
 */
public class MapOverlayResponseConverter {

    static {
        // Asks the logger, once when the class loads, to drop verbose output for this class name.
        Logger.disableVerboseLogFromThisClass(MapOverlayResponseConverter.class.getName());
    }



    /**
     * Only the two spellings "polygon" and "Polygon" are converted; every other shape type falls
     * through to the final null.
     */
    static Pair<VectorElement, Text> toElements(MapOverlayResponseItem  item) {

        //  Create based on shape type, only Polygons are handled
        switch (item.shape.type) {
            case "polygon":
            case "Polygon":
                Logger.vv("convert: case Polygon ");

                try {
                    // Returns the rings as lists of coordinate pairs. Ring 0 is the outer boundary
                    // and any further rings become holes; a parse failure lands in the catch
                    // below.
                    ArrayList<ArrayList<ArrayList<Double>>> polygonCoordinates = item.shape.getAsPolygon();
                    if (polygonCoordinates == null) {return null;}

                    //---------------------------------------------------------------------------------------
                    //  Create the styles -
                    //---------------------------------------------------------------------------------------
                    Color colBG = createColorFromHexColor(item.lineColor, item.defaultBorderFillOpacity);
                    // The border uses the line colour with the border opacity, and the fill uses
                    // the fill colour with the fill opacity. For example, fillColor "#FF0000" with
                    // defaultFillOpacity 0.5 gives red with alpha 127.
                    Color colFG = createColorFromHexColor(item.fillColor, item.defaultFillOpacity);
                    // Border width is fixed at 2, whatever the response says.
                    float lineWidth = 2;
                    PolygonStyle polygonStyle = PlotHelper.getPolygonStyle(colFG, colBG, lineWidth);


                    //  Create the vector element (polygon)
                    MapPosVector outerRing = toMapPosVector(polygonCoordinates.get(0));



                    MapPosVectorVector holes = new MapPosVectorVector();
                    // With three rings, subList(1, 3) yields rings 1 and 2 as holes; a single ring
                    // leaves holes empty.
                    if (polygonCoordinates.size() > 1) {
                        List<ArrayList<ArrayList<Double>>> arrayLists = polygonCoordinates.subList(1, polygonCoordinates.size());
                        for (ArrayList<ArrayList<Double>> arrayList : arrayLists) {
                            holes.add(toMapPosVector(arrayList));
                        }
                    }


                    // The outer-ring-only constructor is used when there are no holes, instead of
                    // passing an empty hole vector.
                    PolygonGeometry polygonGeometry = holes.isEmpty() ?
                            new PolygonGeometry(outerRing) :
                            new PolygonGeometry(outerRing, holes);



                    Polygon polygon = new Polygon(polygonGeometry, polygonStyle);
                    // class_name records the concrete Carto class, so the polygon's metadata and
                    // the label's metadata differ only in this entry.
                    polygon.setMetaData(createMetaData(item, polygon.getClass().getName()));


                    //  Create the text label at the center of the geometry
                    String text = item.getLocalizedToolTipText();
                    // The label colour always comes from the shared default overlay text colour,
                    // combined with the item's text opacity.
                    Color defaultLabelColorHex = createColorFromHexColor(Colours.defaultOverlayTextColorHex(), item.defaultTextOpacity);

                    MapPos centerPos = polygon.getGeometry().getCenterPos();

                    //---------------------------------------------------------------------------------------
                    //  Text styler ...
                    //---------------------------------------------------------------------------------------
                    TextStyleBuilder builder = Defaults.defaultTextStyleBuilder();
                    builder.setColor(defaultLabelColorHex);
                    builder.setStrokeColor(defaultLabelColorHex);

                    builder.setBorderColor(defaultLabelColorHex);


                    TextStyle textToolTipStyle = builder.buildStyle();

                    // The label uses the localized tooltip text, not the name, and sits at the
                    // polygon geometry's centre.
                    Text toolTip = new Text(centerPos, textToolTipStyle, text);
                    toolTip.setMetaData(createMetaData(item, toolTip.getClass().getName()));
                    return new Pair<>(polygon, toolTip);

                } catch (GeoJsonGeometryParser.GeoJsonGeometryParserException e) {
                    //  Unsupported geometry is ignored
                    return null;
                }
        }
        return null;
    }


    private static StringVariantMap createMetaData(MapOverlayResponseItem mapOverlay, String className) {

        Logger.vv("createStringVariantMap: mapOverlay=%s, className=%s,  ", mapOverlay, className);
        String name = mapOverlay.getLocalizedName();

        StringVariantMap metaData = new StringVariantMap();
        metaData.set("IS_SELECTABLE", new Variant(false));
        metaData.set("class_name", new Variant(className));
        metaData.set("PROPERTY_ID", new Variant(mapOverlay.propertyId));
        metaData.set("BUILDING_ID", new Variant(mapOverlay.buildingId));
        metaData.set("FLOOR_ID", new Variant(mapOverlay.floorId));

        // The enabled flag is always written, true or false. The zooms JSON is written only when
        // the flag is enabled and at least one zoom level exists. The processor skips elements
        // whose flag is false before it reads the zooms.
        boolean enabled = mapOverlay.dynamicOverlaySettings.isEnabled();
        metaData.set("dynamicOverlaySettings.enabled", new Variant(enabled));
        if (enabled) {
            if (mapOverlay.dynamicOverlaySettings.zoomLevels != null && !mapOverlay.dynamicOverlaySettings.zoomLevels.isEmpty()) {
                //  1. Dynamic overlay enabled set on the metadata and  2. Dynamic overlay settings put into metadata
                String zoomLevelsJson = mapOverlay.dynamicOverlaySettings.toJson();
                metaData.set("dynamicOverlaySettings.zooms", new Variant(zoomLevelsJson));
            }
        }
        return metaData;
    }

    /**
     * Each coordinate's entry at index 1 is passed as the first toMercator argument and index 0 as
     * the second, so [a, b] becomes toMercator(b, a). Further entries are ignored, and the
     * Mercator z is dropped when the MapPos is built.
     */
    private static MapPosVector toMapPosVector(ArrayList<ArrayList<Double>> coordinates) {


        MapPosVector mapPosVector = new MapPosVector();
        for (ArrayList<Double> coordinate : coordinates) {
            double longitude = coordinate.get(1);
            double latitude = coordinate.get(0);
            Mercator calculatePoint2dFromLatLng = MapCalc.toMercator(longitude, latitude);
            mapPosVector.add(new MapPos(calculatePoint2dFromLatLng.getX(), calculatePoint2dFromLatLng.getY()));
        }
        return mapPosVector;
    }


    /**
     * Creates a Carto colour from a hex colour string and an alpha between 0.0f and 1.0f
     */
    public static Color createColorFromHexColor(String hexColor, float alpha) {
        Logger.vv("createColorFromHexColor: hexColor=%s, alpha=%s,  ", hexColor, alpha);
        // parseColor accepts Android colour strings such as #RRGGBB and throws
        // IllegalArgumentException for strings it cannot parse. Any alpha already in the hex is
        // replaced below.
        int colorInt = android.graphics.Color.parseColor(hexColor);
        // The cast truncates toward zero, so 0.5 gives 127 and 1.0 gives 255. setAlphaComponent
        // rejects results outside 0 to 255, so alpha must lie between 0.0f and 1.0f.
        int alphaInt = (int) (255.0f * alpha);
        Logger.vv("createColorFromHexColor: hexColor=%s, alpha=%s, colorInt=%s, alphaInt=%s", hexColor, alpha, colorInt, alphaInt);
        int colorWithAlpha = ColorUtils.setAlphaComponent(colorInt, alphaInt);
        // The channels are split back out of the packed ARGB int into the 0 to 255 shorts that the
        // Carto Color constructor takes.
        return new Color((short) android.graphics.Color.red(colorWithAlpha),
                (short) android.graphics.Color.green(colorWithAlpha),
                (short) android.graphics.Color.blue(colorWithAlpha),
                (short) android.graphics.Color.alpha(colorWithAlpha));
    }
}
