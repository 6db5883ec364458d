/*
 * Holds an axis-aligned rectangle given by two Mercator corners and answers geometric questions
 * about it: width, height, diagonal, area, centre, overlap with another rectangle, and whether a
 * point lies inside. The point test converts the corners and the point to Carto MapPos values and
 * delegates to Carto's MapBounds. Everything else is plain arithmetic on the corner coordinates.
 * The avoid-far-zoom-out flag is only stored and returned here.
 */
package com.calvitia.map.views;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.utils.PlotHelper;

public class CalvitiaMapBounds {

    /*------------------------------------------------------------------
      private members
    ------------------------------------------------------------------*/
    private Mercator min;
    private Mercator max;
    /**
     * Defaults to false; this class only stores it, so its effect depends on whoever reads the
     * bounds.
     */
    private boolean avoidFarZoomOut = false;

    /*------------------------------------------------------------------
      constructors
    ------------------------------------------------------------------*/
    public CalvitiaMapBounds(Mercator min, Mercator max) {
        this.min = min;
        this.max = max;
    }

    /*------------------------------------------------------------------
      setAvoidFarZoomOut
    ------------------------------------------------------------------*/
    public void setAvoidFarZoomOut(boolean avoidFarZoomOut){
        this.avoidFarZoomOut = avoidFarZoomOut;
    }

    /*------------------------------------------------------------------
      isAvoidFarZoomOut
    ------------------------------------------------------------------*/
    public boolean isAvoidFarZoomOut(){
        return this.avoidFarZoomOut;
    }

    /*------------------------------------------------------------------
    contains
    ------------------------------------------------------------------*/
    public boolean contains(IMercator point) {

        // Corners are converted anew on every call rather than cached in a MapBounds field.
        MapPos min_ = PlotHelper.convert(this.min);
        MapPos max_ = PlotHelper.convert(this.max);

        MapBounds mapBounds = new MapBounds(min_, max_);

        MapPos _point = PlotHelper.convert(point);
        return mapBounds.contains(_point);
    }


    public Mercator getMin() {
        return min;
    }

    public Mercator getMax() {
        return max;
    }

    public double getDeltaX() {
        // Assumes max lies at or above min on each axis; with the corners swapped on an axis, that
        // delta, and with it the area, comes out negative.
        return max.getX() - min.getX();
    }

    public double getDeltaY() {
        return max.getY() - min.getY();
    }

    public double getDeltaDiagonal() {
        double dx = getDeltaX();
        double dy = getDeltaY();

        return Math.sqrt((dx * dx) + (dy * dy));
    }

    public double getArea() {
        return getDeltaX() * getDeltaY();
    }

    public Mercator getCentroid() {
        // Midpoint of the two corners, e.g. min (0, 0) and max (10, 4) give (5, 2).
        double x = (min.getX() + max.getX()) * 0.5;
        double y = (min.getY() + max.getY()) * 0.5;

        return new Mercator(x, y);
    }

    public boolean intersects(CalvitiaMapBounds other) {
        double minx = min.getX();
        double maxx = max.getX();
        double miny = min.getY();
        double maxy = max.getY();

        double otherMinx = other.min.getX();
        double otherMaxx = other.max.getX();
        double otherMiny = other.min.getY();
        double otherMaxy = other.max.getY();

        // True unless one rectangle lies wholly to one side of the other; the comparisons are
        // strict, so touching edges count as overlap, e.g. x ranges 0..10 and 10..20 intersect.
        return !(otherMaxx < minx ||
                maxx < otherMinx ||
                miny > otherMaxy ||
                otherMiny > maxy);
    }

}
