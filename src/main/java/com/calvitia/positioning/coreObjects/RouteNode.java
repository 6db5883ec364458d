package com.calvitia.positioning.coreObjects;

/** A point of a route where an instruction is given. */
public class RouteNode {
    public int getPropertyId() {
        throw new UnsupportedOperationException("routing");
    }
}
