/*
 * Describes one overlay as Gson reads it from the server and from the cache, and as it is written
 * back into the cache. Text fields are maps from language code to text, resolved through
 * getLocalized. shape keeps its GeoJSON coordinates raw until one of its getAs methods parses them
 * with GeoJsonGeometryParser, and dynamicOverlaySettings holds per-zoom opacities. Field
 * initializers act as defaults when a key is missing from the JSON.
 */
package com.calvitia.map.map_overlay.datasource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapOverlayResponseItem {
    @Expose
    public String _id;
    @Expose
    public String syncId;
    /**
     * The JSON key is color in both the server data and the cached rows, because the repository
     * serializes with the same mapping.
     */
    @Expose
    @SerializedName("color")
    public String fillColor = "#ffffff";

    @Expose
    public float defaultFillOpacity = 1f;
    @Expose
    public float defaultTextOpacity = 1f;
    @Expose
    public int buildingId;
    @Expose
    public int floorId;
    @Expose
    public int propertyId;
    @Expose
    public String lineColor = "#ffffff";
    @Expose
    public float defaultBorderFillOpacity = 1f;
    /**
     * Keyed by language code, such as en, as looked up by getLocalized.
     */
    @Expose
    public Map<String, String> name = new HashMap<>();
    @Expose
    private Map<String, String> toolTipText = new HashMap<>();
    @Expose
    public Shape shape;
    @Expose
    public DynamicOverlaySettings dynamicOverlaySettings = new DynamicOverlaySettings();

    public String getLocalizedName() {
        return getLocalized(name);
    }

    /**
     * Tries the device language, then en, and otherwise returns an empty string. For example, on a
     * device set to French where only en maps to Lobby, the result is Lobby.
     */
    private static String getLocalized(Map<String, String> map) {
        String result = map.get(Locale.getDefault().getLanguage());

        if (result == null)
            result = map.get("en");

        return result != null ? result : "";
    }

    public String getLocalizedToolTipText() {
        return getLocalized(toolTipText);
    }

    @Override
    public String toString() {
        return "MapOverlayResponseItem{" +
                "_id='" + _id + '\'' +
                ", name=" + getLocalizedName() +
                ", toolTipText=" + getLocalizedToolTipText() +
                '}';
    }

    public static class DynamicOverlaySettings {
        /**
         * Holds the values for one entry of zoomLevels; textLabel is a language-keyed map like
         * name.
         */
        public static class Zoom {
            @Expose
            public Map<String, String> textLabel = new HashMap<>();
            @Expose
            public float value;
            @Expose
            protected boolean overrideGlobalTextLabel;
            @Expose
            public float fillOpacity;
            @Expose
            public float borderFillOpacity;
            @Expose
            public float textOpacity;

            /**
             * toJson and fromJson round-trip a Zoom through a plain Gson instance.
             */
            public String toJson() {
                return new Gson().toJson(this);
            }

            public static Zoom fromJson(String json) {
                return new Gson().fromJson(json, Zoom.class);
            }

            @Override
            public String toString() {
                return "Zoom{" +
                        "value=" + value +
                        ", fillOpacity=" + fillOpacity +
                        ", borderFillOpacity=" + borderFillOpacity +
                        ", textOpacity=" + textOpacity +
                        '}';
            }
        }

        @Expose
        protected boolean enabled;
        @Expose
        public List<Zoom> zoomLevels = new ArrayList<>();

        /**
         * Returns true only when enabled is set, zoomLevels is not empty, and the first and last
         * entries differ in at least one opacity. For example, a first fillOpacity of 0.2 and a
         * last of 0.8 gives true; equal opacities at both ends give false even if middle entries
         * differ, and a single-entry list is always false.
         */
        public boolean isEnabled() {
            if (!enabled || zoomLevels == null || zoomLevels.isEmpty())
                return false;

            Zoom first = zoomLevels.get(0);
            Zoom last = zoomLevels.get(zoomLevels.size() - 1);

            return first != null && last != null
                    && (
                    first.borderFillOpacity != last.borderFillOpacity
                            || first.fillOpacity != last.fillOpacity
                            || first.textOpacity != last.textOpacity

            );
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        public static DynamicOverlaySettings fromJson(String json) {
            return new Gson().fromJson(json, DynamicOverlaySettings.class);
        }
    }

    /**
     * Nothing here dispatches on type; the getAs method the caller picks decides how coordinates
     * is read, and keeping it as a raw JsonArray lets any nesting depth be stored.
     */
    public static class Shape {
        @Expose
        public String type;

        @Expose
        private JsonArray coordinates;

        /**
         * Each getAs method passes the same raw array to the parser for that shape and lets its
         * exceptions through; choosing the wrong one, such as getAsPoint on polygon data, ends in
         * an exception instead of a conversion.
         */
        public ArrayList<Double> getAsPoint() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            return GeoJsonGeometryParser.parseAsPoint(coordinates);
        }

        public ArrayList<ArrayList<Double>> getAsLineString() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            return GeoJsonGeometryParser.parseAsLineString(coordinates);
        }

        public ArrayList<ArrayList<Double>> getAsMultiPoint() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            return GeoJsonGeometryParser.parseAsMultiPoint(coordinates);
        }

        public ArrayList<ArrayList<ArrayList<Double>>> getAsMultiLineString() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            // Unlike the other getAs methods, getAsMultiLineString and getAsMultiPolygon drop
            // members that fail instead of throwing for them.
            return GeoJsonGeometryParser.parseAsMultiLineString(coordinates);
        }

        public ArrayList<ArrayList<ArrayList<Double>>> getAsPolygon() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            return GeoJsonGeometryParser.parseAsPolygon(coordinates);

        }

        public ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> getAsMultiPolygon() throws GeoJsonGeometryParser.GeoJsonGeometryParserException {
            return GeoJsonGeometryParser.parseAsMultiPolygon(coordinates);
        }


    }
}
