package com.calvitia.corepositioning.cppObjects.swig;

/** A Mercator point on a given floor of a building of a property. */
public interface IMercatorZone extends IMercator, IZone {
}
