package com.calvitia.map.utils;

import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.models.layers.EntityVectorElements;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.List;
import java.util.Map;

/** Builds vector elements: the outline of a position's error, and the elements that draw an entity. */
public final class VectorElementMapBuilder {
    private static final int ERROR_BOUNDARY_POINTS = 36;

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

    public static void populateGeometry(CoreApi coreApi, Entity entity, SparseArray<SparseArray<EntityVectorElements>> elementsByBuilding,
                                        Map<String, List<IconDetails>> icons) {
        throw new UnsupportedOperationException("drawing: entity vector elements");
    }
}
