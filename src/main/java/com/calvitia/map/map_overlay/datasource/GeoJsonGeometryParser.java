/*
 * Turns GeoJSON coordinate arrays into nested lists of doubles, one list level per level of the
 * geometry: a point becomes a two-item list, line strings and multi-points become lists of points,
 * polygons and multi-line strings become lists of those, and multi-polygons go one level deeper.
 * Every parser reaches parseAsPoint through parseAsMultiPoint, so every position anywhere must
 * hold exactly two numbers. Polygon rings also pass through validateAsPolygonOrThrow before they
 * are parsed. parseAsMultiLineString and parseAsMultiPolygon drop members that fail and keep the
 * rest, while the other parsers let the first failure end the call.
 */
package com.calvitia.map.map_overlay.datasource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.util.ArrayList;
import java.util.List;

public class GeoJsonGeometryParser {
    /**
     * Thrown for shape rules this class checks itself: wrong item counts, null or empty polygon
     * input, an open ring, or too few distinct positions.
     */
    public static class GeoJsonGeometryParserException extends Exception {
        public GeoJsonGeometryParserException(String message) {
            super(message);
        }
    }

    static {
        // Runs once, at class initialization, before any parse method can log.
        Logger.disableVerboseLogFromThisClass(GeoJsonGeometryParser.class.getName());
    }

    public static ArrayList<Double> parseAsPoint(JsonArray coordinates)
            throws GeoJsonGeometryParserException {
        Logger.vv("parseAsPoint: coordinates=%s,  ", coordinates);
        ArrayList<Double> result = new ArrayList<>();

        // Exactly two entries are accepted, so a position with a third value such as [10.5, 20.25,
        // 3] is rejected rather than truncated.
        if (coordinates.size() != 2) {
            throw new GeoJsonGeometryParserException("Point should have only 2 items. found " + coordinates.size());
        }

        // Order is kept as given; a non-numeric entry fails inside Gson's getAsDouble, not with
        // GeoJsonGeometryParserException.
        result.add(coordinates.get(0).getAsDouble());
        result.add(coordinates.get(1).getAsDouble());

        return result;
    }


    // Parses each element as a point
    public static ArrayList<ArrayList<Double>> parseAsMultiPoint(JsonArray multiPoint) throws GeoJsonGeometryParserException {
        Logger.vv("parseAsMultiPoint: input=%s,  ", multiPoint);
        ArrayList<ArrayList<Double>> result = new ArrayList<>();

        // An empty array yields an empty list; each element must be a JSON array or the cast
        // throws, and one bad point ends the whole call.
        for (JsonElement coord : multiPoint) {
            result.add(parseAsPoint((JsonArray) coord));
        }

        return result;
    }

    public static ArrayList<ArrayList<Double>> parseAsLineString(JsonArray coordinates) throws GeoJsonGeometryParserException {
        Logger.vv("parseAsLineString: input=%s,  ", coordinates);
        // Only the count of at least two positions is checked here; each position is checked by
        // parseAsPoint.
        if (coordinates.size() < 2) {
            throw new GeoJsonGeometryParserException("LineString should have 2 or more items. found " + coordinates.size());
        }

        return parseAsMultiPoint(coordinates);
    }

    public static ArrayList<ArrayList<ArrayList<Double>>> parseAsMultiLineString(JsonArray coordinates) throws GeoJsonGeometryParserException {
        Logger.vv("parseAsMultiLineString: input=%s,  ", coordinates);
        ArrayList<ArrayList<ArrayList<Double>>> result = new ArrayList<>();

        for (JsonElement lineStringCoords : coordinates) {
            // A failing line string is handed to ErrorHelper.getError and skipped, so the result
            // can be shorter than the input while keeping the order of those that parsed.
            try {
                result.add(parseAsLineString((JsonArray) lineStringCoords));
            } catch (Exception e) {
                ErrorHelper.getError(e);
            }
        }

        return result;
    }

    public static ArrayList<ArrayList<ArrayList<Double>>> parseAsPolygon(JsonArray coordinates) throws GeoJsonGeometryParserException {
        Logger.vv("parseAsPolygon: input=%s,  ", coordinates);

        // Null and empty are rejected up front; without this check, the loop would return an empty
        // polygon for an empty array.
        if (coordinates == null) {
            throw new GeoJsonGeometryParserException("input was null");
        }

        if (coordinates.size() == 0) {
            throw new GeoJsonGeometryParserException("input was empty");
        }

        ArrayList<ArrayList<ArrayList<Double>>> result = new ArrayList<>();

        // Rings are handled in input order, each validated and then parsed; any bad ring fails the
        // whole polygon, and a ring that passed validation always meets parseAsLineString's
        // two-position minimum.
        for (JsonElement bline : coordinates) {
            JsonArray boundary = (JsonArray) bline;

            validateAsPolygonOrThrow(boundary);

            result.add(parseAsLineString(boundary));
        }

        return result;
    }

    public static ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> parseAsMultiPolygon(JsonArray coordinates) throws GeoJsonGeometryParserException {
        Logger.vv("parseAsMultiPolygon: input=%s,  ", coordinates);
        ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> result = new ArrayList<>();

        for (JsonElement polygonCoords : coordinates) {
            // A polygon that throws is passed to ErrorHelper.getError and left out, as in
            // parseAsMultiLineString.
            try {
                result.add(parseAsPolygon((JsonArray) polygonCoords));
            } catch (Exception e) {
                ErrorHelper.getError(e);
            }
        }

        return result;
    }

    private static void validateAsPolygonOrThrow(JsonArray polygonJsonArray) throws GeoJsonGeometryParserException {
        Logger.vv("validateAsPolygonOrThrow: polygonJsonArray=%s,  ", polygonJsonArray);
        if (polygonJsonArray == null) {
            throw new GeoJsonGeometryParserException("polygonJsonArray was null");
        }

        // Four is the smallest closed ring: three corners plus the repeat of the first.
        if (polygonJsonArray.size() < 4) {
            throw new GeoJsonGeometryParserException("polygonJsonArray must have at least 4 coordinates. found "
                    + polygonJsonArray.size());
        }

        int lastIndex = polygonJsonArray.size() - 1;

        JsonArray firstCoordinate = (JsonArray) polygonJsonArray
                .get(0);

        JsonArray lastCoordinate = (JsonArray) polygonJsonArray
                .get(lastIndex);

        double firstCoordinateX = firstCoordinate.get(0).getAsDouble();
        double firstCoordinateY = firstCoordinate.get(1).getAsDouble();

        double lastCoordinateX = lastCoordinate.get(0).getAsDouble();
        double lastCoordinateY = lastCoordinate.get(1).getAsDouble();

        // Raw doubles are compared exactly, so a ring starting at [1.0, 2.0] and ending at [1.0,
        // 2.0000001] fails.
        if ((firstCoordinateX != lastCoordinateX) | (firstCoordinateY != lastCoordinateY)) {
            throw new GeoJsonGeometryParserException("first and last coordinates must be same in a polygonJsonArray. found "
                    + firstCoordinateX + "," + firstCoordinateY
                    + " and "
                    + lastCoordinateX + "," + lastCoordinateY);
        }

        // arbitrarily looking for at least 3 unique points in polygon
        List<LatLng> uniqueCoordinates = new ArrayList<>();

        boolean hasThreeDistinctPoints = false;
        // The loop stops as soon as three distinct positions are seen. Example:
        // [[0,0],[1,0],[0,0],[0,0]] passes the size and closing checks, but only (0,0) and (1,0)
        // are distinct, so the ring is rejected.
        for (int i = 0; i < polygonJsonArray.size(); i++) {
            JsonArray coord = (JsonArray) polygonJsonArray.get(i);
            LatLng coordX = new LatLng(coord.get(0).getAsDouble(), coord.get(1).getAsDouble());
            boolean alreadyexists = uniqueCoordinates.stream().anyMatch(u -> isSameCoordinate(coordX, u));
            if (!alreadyexists) {
                uniqueCoordinates.add(coordX);
            }

            if (uniqueCoordinates.size() >= 3) {
                hasThreeDistinctPoints = true;
                break;
            }
        }

        // The message lists the distinct positions that were found, which can be at most two here.
        if (!hasThreeDistinctPoints) {
            StringBuilder uniqueCoordinatesText = new StringBuilder();
            uniqueCoordinatesText.append("Failed minimum 3 distinct points check. ");
            for (LatLng coord : uniqueCoordinates) {
                uniqueCoordinatesText.append("(")
                        .append(coord.getLongitude())
                        .append(", ")
                        .append(coord.getLatitude())
                        .append("), ");
            }

            throw new GeoJsonGeometryParserException(uniqueCoordinatesText.toString());
        }
    }

    /**
     * Both components must be exactly equal; there is no tolerance.
     */
    private static boolean isSameCoordinate(LatLng newCoord, LatLng oldCoord) {
        double oldLat, oldLng;
        oldLat = oldCoord.getLatitude();
        oldLng = oldCoord.getLongitude();
        double newLat, newLng;
        newLat = newCoord.getLatitude();
        newLng = newCoord.getLongitude();

        return newLat == oldLat && newLng == oldLng;

    }
}
