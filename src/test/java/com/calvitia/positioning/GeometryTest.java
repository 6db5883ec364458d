package com.calvitia.positioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.core.utils.calcs.MapCalc;

import org.junit.Test;

/** The plane geometry the SDK falls back on, and the map values it is done with. */
public class GeometryTest {

    @Test
    public void distanceIsPlanarAndIgnoresFloorsAndHeight() {
        MercatorZone a = new MercatorZone(1, 10, 100, 0, 0, 5);
        Mercator b = new Mercator(3, 4, 0);
        assertEquals(5, MathCalc.distance(a, b), 1e-9);
    }

    @Test
    public void centroidOfAPolygonWeighsItsAreaNotItsVertices() {
        // An L-shape: a 2x2 square with a 2x1 block added on its right at the bottom.
        MercatorVector l = polygon(0, 0, 4, 0, 4, 1, 2, 1, 2, 2, 0, 2);
        Mercator c = MathCalc.centroid(l);
        assertEquals(5.0 / 3, c.getX(), 1e-9);
        assertEquals(5.0 / 6, c.getY(), 1e-9);

        // Points on one line have no area: their mean is used.
        Mercator flat = MathCalc.centroid(polygon(0, 0, 2, 0, 4, 0));
        assertEquals(2, flat.getX(), 1e-9);
        assertNull(MathCalc.centroid(new MercatorVector()));
    }

    @Test
    public void latLngBecomesWebMercatorMetres() {
        Mercator origin = MapCalc.toMercator(0, 0);
        assertEquals(0, origin.getX(), 1e-6);
        assertEquals(0, origin.getY(), 1e-6);
        // The edges of the square Web Mercator world.
        assertEquals(20037508.34, MapCalc.toMercator(0, 180).getX(), 0.01);
        assertEquals(20037508.34, MapCalc.toMercator(85.0511287798, 0).getY(), 0.01);
    }

    @Test
    public void positionCopyKeepsItsZoneAndErrorEllipse() {
        Position p = new Position(1, 10, 100, 12.5, -3, 4, 2f, 1.5f, 0.25f, 1700000000000d);
        Position copy = new Position(p);
        assertEquals(10, copy.getBuildingId());
        assertEquals(100, copy.getFloorId());
        assertEquals(-3, copy.getY(), 0);
        assertEquals(1.5f, copy.getVarY(), 0);
        assertEquals(0.25f, copy.getCovXY(), 0);
        assertEquals(1700000000000d, copy.getTimestamp(), 0);
    }

    private static MercatorVector polygon(double... xy) {
        MercatorVector v = new MercatorVector();
        for (int i = 0; i < xy.length; i += 2) {
            v.add(new Mercator(xy[i], xy[i + 1]));
        }
        return v;
    }
}
