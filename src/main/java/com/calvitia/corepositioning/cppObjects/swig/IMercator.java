package com.calvitia.corepositioning.cppObjects.swig;

/** A Mercator point with its height. */
public interface IMercator extends IPoint {
    double getZ();
}
