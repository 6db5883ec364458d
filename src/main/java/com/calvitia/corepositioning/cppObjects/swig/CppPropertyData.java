/*
 * Holds one property's parsed map data: its info, outline, entities and outdoor routing graph, all
 * fixed in final fields at construction.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.List;

/** The map data of a property, as the core parsed it. */
public class CppPropertyData {
    private final CppPropertyInfo propertyInfo;
    private final IMercatorPolygon boundary;
    private final List<CppEntity> entities;
    private final MapDataDocuments.RoutingGraph outdoorGraph;

    /**
     * Stores the given references directly; nothing is copied or checked for null.
     */
    CppPropertyData(CppPropertyInfo propertyInfo, IMercatorPolygon boundary, List<CppEntity> entities,
                    MapDataDocuments.RoutingGraph outdoorGraph) {
        this.propertyInfo = propertyInfo;
        this.boundary = boundary;
        this.entities = entities;
        this.outdoorGraph = outdoorGraph;
    }

    public CppPropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    public IMercatorPolygon getPropertyBoundary() {
        return boundary;
    }

    public List<CppEntity> getEntities() {
        return entities;
    }

    /** The outdoor paths that join the buildings' entrances. */
    MapDataDocuments.RoutingGraph getOutdoorGraph() {
        return outdoorGraph;
    }
}
