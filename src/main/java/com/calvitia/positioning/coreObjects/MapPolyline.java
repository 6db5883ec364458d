package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;

/** A line entity of the map data; the map data format has no line geometry yet, so none are made. */
public class MapPolyline {
    private final CppEntity cppEntity;

    public MapPolyline(CppEntity cppEntity) {
        this.cppEntity = cppEntity;
    }

    public int getFloorId() {
        return cppEntity.getFloorId();
    }
}
