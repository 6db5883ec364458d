package com.calvitia.map.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.carto.core.MapPosVector;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.views.CalvitiaMapBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map's bounds math: the bounds that frame a shape, the zoom that shows them, a position's error boundary. */
@RunWith(RobolectricTestRunner.class)
public class MapGeometryTest {

    @Test
    public void boundsFrameTheShapeSouthWestToNorthEast() {
        CalvitiaMapBounds bounds = MapHelper.Zooms.toMapBounds(polygon(40, 10, 0, 30, 100, 60, 20, 0));
        assertEquals(0, bounds.getMin().getX(), 0);
        assertEquals(0, bounds.getMin().getY(), 0);
        assertEquals(100, bounds.getMax().getX(), 0);
        assertEquals(60, bounds.getMax().getY(), 0);
        assertEquals(6000, bounds.getArea(), 0);
        assertEquals(50, bounds.getCentroid().getX(), 0);
        assertTrue(bounds.contains(new Mercator(100, 60)));
        assertFalse(bounds.contains(new Mercator(101, 30)));
        assertTrue(bounds.intersects(MapHelper.Zooms.toMapBounds(polygon(100, 60, 200, 200))));

        CalvitiaMapBounds tight = MapHelper.Zooms.toMapBoundsTightFit(polygon(40, 10, 0, 30, 100, 60, 20, 0));
        assertEquals(0, tight.getMin().getX(), 0);
        assertEquals(60, tight.getMax().getY(), 0);

        assertNull(MapHelper.Zooms.toMapBounds(new MercatorVector()));
        assertNull(MapHelper.Zooms.toMapBounds(null));
    }

    @Test
    public void marginsAreAShareOfTheSizeWithinALimit() {
        // A 100 x 40 building gets 20 % on each side: 20 across, 8 up and down.
        CalvitiaMapBounds small = MapHelper.Zooms.toMapBounds(polygon(0, 0, 100, 40), -0.2, -0.2, -500, -500);
        assertEquals(-20, small.getMin().getX(), 1e-9);
        assertEquals(-8, small.getMin().getY(), 1e-9);
        assertEquals(120, small.getMax().getX(), 1e-9);
        assertEquals(48, small.getMax().getY(), 1e-9);

        // A 5 km wide site gets at most 500 across; its 1 km height still gets 20 %.
        CalvitiaMapBounds large = MapHelper.Zooms.toMapBounds(polygon(0, 0, 5000, 1000), -0.2, -0.2, -500, -500);
        assertEquals(-500, large.getMin().getX(), 1e-9);
        assertEquals(5500, large.getMax().getX(), 1e-9);
        assertEquals(-200, large.getMin().getY(), 1e-9);

        // Positive values shrink the box, at least by the limit, and never past its centre.
        CalvitiaMapBounds shrunk = MapHelper.Zooms.toMapBounds(polygon(0, 0, 100, 40), 0.1, 0.1, 15, 25);
        assertEquals(15, shrunk.getMin().getX(), 1e-9);
        assertEquals(85, shrunk.getMax().getX(), 1e-9);
        assertEquals(20, shrunk.getMin().getY(), 1e-9);
        assertEquals(20, shrunk.getMax().getY(), 1e-9);
    }

    @Test
    public void boundsTwiceAsLargeShowOneZoomLevelOut() {
        CalvitiaMapBounds building = MapHelper.Zooms.toMapBounds(polygon(0, 0, 100, 100));
        CalvitiaMapBounds twice = MapHelper.Zooms.toMapBounds(polygon(0, 0, 200, 200));
        float zoom = MapHelper.Zooms.getZoomByMapBounds(building);
        assertEquals(zoom - 1, MapHelper.Zooms.getZoomByMapBounds(twice), 1e-4);
        // At that zoom the 100 m side takes the screen's shorter side: 256 px span the world at zoom 0.
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        double world = 2 * Math.PI * 6378137.0;
        double metresPerPixel = world / (256 * Math.pow(2, zoom));
        assertEquals(Math.min(screen.widthPixels, screen.heightPixels), 100 / metresPerPixel, 1e-3);

        assertNull(MapHelper.Zooms.getZoomByMapBounds(MapHelper.Zooms.toMapBounds(polygon(5, 5))));
        assertNull(MapHelper.Zooms.getZoomByMapBounds(null));
        assertEquals(90f, MapHelper.Tilts.getDefault(), 0);
    }

    @Test
    public void errorBoundaryIsTheOneSigmaEllipseOfThePosition() {
        // Variance 16 along x and 4 along y: a 4 by 2 ellipse around the position.
        Position position = new Position(1, 10, 100, 1000, 2000, 0, 16f, 4f, 0f, 0d);
        MapPosVector ring = VectorElementMapBuilder.GenerateErrorBoundary(position);
        assertEquals(36, ring.size());
        assertEquals(1004, ring.get(0).getX(), 1e-6);
        assertEquals(2000, ring.get(0).getY(), 1e-6);
        assertEquals(1000, ring.get(9).getX(), 1e-6);
        assertEquals(2002, ring.get(9).getY(), 1e-6);

        // Equal variances with a full covariance lie along the diagonal; across it there is no error.
        MapPosVector diagonal = VectorElementMapBuilder.GenerateErrorBoundary(new Position(1, 10, 100, 0, 0, 0, 2f, 2f, 2f, 0d));
        assertEquals(Math.sqrt(2), diagonal.get(0).getX(), 1e-6);
        assertEquals(Math.sqrt(2), diagonal.get(0).getY(), 1e-6);
        assertEquals(0, diagonal.get(9).getX(), 1e-6);
        assertEquals(0, diagonal.get(9).getY(), 1e-6);
    }

    private static MercatorVector polygon(double... xy) {
        MercatorVector points = new MercatorVector();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Mercator(xy[i], xy[i + 1]));
        }
        return points;
    }
}
