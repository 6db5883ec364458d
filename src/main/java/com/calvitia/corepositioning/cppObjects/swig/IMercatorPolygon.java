package com.calvitia.corepositioning.cppObjects.swig;

/** A closed polygon given by its boundary points. */
public interface IMercatorPolygon {
    MercatorVector getBoundary();

    boolean isPointInPolygon(MercatorZone point);
}
