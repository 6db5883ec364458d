package com.calvitia.map.utils;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.MapPoint;
import com.calvitia.positioning.coreObjects.MapPolygon;
import com.calvitia.positioning.coreObjects.MapPolyline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the map data's geometry and labels into features of the CartoCSS entity layers, by style
 * layer name (POLYGONS, POINTS, TEXTS). Every feature carries its entity's PROPERTY_ID,
 * BUILDING_ID, FLOOR_ID and ENTITY_ID, and IS_SELECTABLE (the property metadata names the entity);
 * a label also carries its text as "name". An entity the metadata gives an icon is added to the
 * icons, by icon address, at its icon location.
 */
public final class CartoCssMapBuilder {
    public static final String POLYGONS = "polygons";
    public static final String POINTS = "points";
    public static final String TEXTS = "texts";

    private static volatile int densityDpi;

    private CartoCssMapBuilder() {
    }

    /** The screen density the features' sizes are given for. */
    public static void setDensityDpi(int densityDpi) {
        CartoCssMapBuilder.densityDpi = densityDpi;
    }

    /** The polygon's outline, and its entity's label and icon. */
    public static void populatePolygon(CoreApi coreApi, MapPolygon polygon, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        Entity entity = coreApi.propertyManager().getEntity(polygon.getPropertyId(), polygon.getBuildingId(), polygon.getFloorId(), polygon.getEntityId());
        add(geometries, POLYGONS, new PolygonGeometry(PlotHelper.convert(polygon.getBoundary())),
                properties(polygon.getPropertyId(), polygon.getBuildingId(), polygon.getFloorId(), polygon.getEntityId(), entity));
        addLabelAndIcon(coreApi, entity, geometries, icons);
    }

    /** The map data has no line geometry (a MapPolyline carries only its floor): a polyline adds no feature. */
    public static void populatePolyline(CoreApi coreApi, MapPolyline polyline, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
    }

    /** The point, and its entity's label and icon. */
    public static void populatePoint(CoreApi coreApi, MapPoint point, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        Entity entity = coreApi.propertyManager().getEntity(point.getPropertyId(), point.getBuildingId(), point.getFloorId(), point.getEntityId());
        add(geometries, POINTS, new PointGeometry(PlotHelper.convert(point.getLocation())),
                properties(point.getPropertyId(), point.getBuildingId(), point.getFloorId(), point.getEntityId(), entity));
        addLabelAndIcon(coreApi, entity, geometries, icons);
    }

    /**
     * The entity's label: its long name in the core's language at its text location (else at its
     * location). Nothing for an entity the property metadata does not name.
     */
    public static void populateText(CoreApi coreApi, Entity entity, Map<String, FeatureVector> textFeatures) {
        String name = entity.getLongName(coreApi.config().getLanguageCode());
        IMercatorZone where = entity.getTextLocation() != null ? entity.getTextLocation() : entity.getLocation();
        if (name == null || where == null) {
            return;
        }
        StringVariantMap properties = properties(entity.getPropertyId(), entity.getBuildingId(), entity.getFloorId(), entity.getEntityId(), entity);
        properties.set("name", new Variant(name));
        add(textFeatures, TEXTS, new PointGeometry(PlotHelper.convert(where)), properties);
    }

    /** The entity's icon at its icon location, under its icon's address; nothing when the metadata gives it none. */
    static void addIcon(Entity entity, Map<String, List<IconDetails>> icons) {
        String iconUrl = entity.getIconUrl();
        IMercatorZone where = entity.getDefaultMapIconLocation();
        if (iconUrl == null || where == null) {
            return;
        }
        icons.computeIfAbsent(iconUrl, url -> new ArrayList<>())
                .add(IconDetails.Builder.newInstance(entity.getMapDataType(), where).setEntityId(entity.getEntityId()).build());
    }

    /** The metadata that ties a map element or feature to its entity. */
    static StringVariantMap properties(int propertyId, int buildingId, int floorId, int entityId, Entity entity) {
        StringVariantMap properties = new StringVariantMap();
        properties.set("PROPERTY_ID", new Variant(propertyId));
        properties.set("BUILDING_ID", new Variant(buildingId));
        properties.set("FLOOR_ID", new Variant(floorId));
        properties.set("ENTITY_ID", new Variant(entityId));
        properties.set("IS_SELECTABLE", new Variant(entity != null && entity.isSearchable()));
        return properties;
    }

    private static void addLabelAndIcon(CoreApi coreApi, Entity entity, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> icons) {
        if (entity != null) {
            populateText(coreApi, entity, geometries);
            addIcon(entity, icons);
        }
    }

    private static void add(Map<String, FeatureVector> geometries, String layer, Geometry geometry, StringVariantMap properties) {
        geometries.computeIfAbsent(layer, name -> new FeatureVector()).add(new Feature(geometry, new Variant(properties)));
    }
}
