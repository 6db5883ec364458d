package com.calvitia.corepositioning.cppObjects.swig;

/** A point in map (Mercator) units. */
public interface IPoint {
    double getX();

    double getY();
}
