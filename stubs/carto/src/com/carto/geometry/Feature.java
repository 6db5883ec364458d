// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a shape with properties.
package com.carto.geometry;

import com.carto.core.Variant;

/** A shape with its properties (an object variant). */
public class Feature {
    private final Geometry geometry;
    private final Variant properties;

    public Feature(Geometry geometry, Variant properties) {
        this.geometry = geometry;
        this.properties = properties;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Variant getProperties() {
        return properties;
    }
}
