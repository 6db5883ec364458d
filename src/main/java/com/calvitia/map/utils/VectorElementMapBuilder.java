package com.calvitia.map.utils;

import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.StringVariantMap;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.map_overlay.Defaults;
import com.calvitia.map.models.layers.EntityVectorElements;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.MapPolygon;

import java.util.List;
import java.util.Map;

/** Builds vector elements: the outline of a position's error, and the elements that draw an entity. */
public final class VectorElementMapBuilder {
    private static final int ERROR_BOUNDARY_POINTS = 36;
    /** The outline of an entity drawn as a polygon, in pixels. */
    private static final float ENTITY_LINE_WIDTH = 1f;

    private VectorElementMapBuilder() {
    }

    /**
     * The one-standard-deviation ellipse of the position's error (its x/y variances and
     * covariance), as a ring of 36 points around the position.
     */
    public static MapPosVector GenerateErrorBoundary(Position position) {
        double a = position.getVarX();
        double b = position.getCovXY();
        double c = position.getVarY();
        double mean = (a + c) / 2;
        double spread = Math.sqrt((a - c) * (a - c) / 4 + b * b);
        double major = Math.sqrt(Math.max(0, mean + spread));
        double minor = Math.sqrt(Math.max(0, mean - spread));
        double angle = 0.5 * Math.atan2(2 * b, a - c);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        MapPosVector ring = new MapPosVector();
        for (int i = 0; i < ERROR_BOUNDARY_POINTS; i++) {
            double t = 2 * Math.PI * i / ERROR_BOUNDARY_POINTS;
            double u = major * Math.cos(t);
            double v = minor * Math.sin(t);
            ring.add(new MapPos(position.getX() + u * cos - v * sin, position.getY() + u * sin + v * cos));
        }
        return ring;
    }

    /**
     * The elements that draw the entity, added to its slot (by building, then entity id): its
     * outline as a polygon (a POLYGON entity) or its point (a POINT entity), and its label (its
     * long name in the core's language at its text location, else its location) when the property
     * metadata names it. Each element carries the entity's ids and IS_SELECTABLE as metadata (see
     * metaDataOf). An entity the metadata gives an icon is added to the icons, by icon address.
     */
    public static void populateGeometry(CoreApi coreApi, Entity entity, SparseArray<SparseArray<EntityVectorElements>> elementsByBuilding,
                                        Map<String, List<IconDetails>> icons) {
        SparseArray<EntityVectorElements> ofBuilding = elementsByBuilding.get(entity.getBuildingId());
        if (ofBuilding == null) {
            ofBuilding = new SparseArray<>();
            elementsByBuilding.put(entity.getBuildingId(), ofBuilding);
        }
        EntityVectorElements elements = ofBuilding.get(entity.getEntityId());
        if (elements == null) {
            elements = new EntityVectorElements(entity.getEntityId());
            ofBuilding.put(entity.getEntityId(), elements);
        }

        MapPolygon polygon = entity.getPolygon();
        if (polygon != null) {
            Polygon outline = new Polygon(PlotHelper.convert(polygon.getBoundary()),
                    PlotHelper.getPolygonStyle(Colours.entityFillColor(), Colours.entityLineColor(), ENTITY_LINE_WIDTH));
            outline.setMetaData(metaDataOf(entity));
            elements.setPolygon(outline);
        } else if (entity.getLocation() != null) {
            Point point = new Point(PlotHelper.convert(entity.getLocation()));
            point.setMetaData(metaDataOf(entity));
            elements.setPoint(point);
        }

        String name = entity.getLongName(coreApi.config().getLanguageCode());
        IMercatorZone where = entity.getTextLocation() != null ? entity.getTextLocation() : entity.getLocation();
        if (name != null && where != null) {
            Text label = new Text(PlotHelper.convert(where), Defaults.defaultTextStyleBuilder().buildStyle(), name);
            label.setMetaData(metaDataOf(entity));
            elements.setText(label);
        }

        CartoCssMapBuilder.addIcon(entity, icons);
    }

    /** The metadata that ties a map element to its entity: PROPERTY_ID, BUILDING_ID, FLOOR_ID, ENTITY_ID and IS_SELECTABLE. */
    public static StringVariantMap metaDataOf(Entity entity) {
        return CartoCssMapBuilder.properties(entity.getPropertyId(), entity.getBuildingId(), entity.getFloorId(), entity.getEntityId(), entity);
    }
}
