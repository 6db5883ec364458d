package com.calvitia.corepositioning.cppObjects.swig;

import java.util.List;

/** The map data of a property, as the core parsed it. */
public class CppPropertyData {
    private final CppPropertyInfo propertyInfo;
    private final List<CppEntity> entities;

    public CppPropertyData(CppPropertyInfo propertyInfo, List<CppEntity> entities) {
        this.propertyInfo = propertyInfo;
        this.entities = entities;
    }

    public CppPropertyInfo getPropertyInfo() {
        return propertyInfo;
    }

    public List<CppEntity> getEntities() {
        return entities;
    }
}
