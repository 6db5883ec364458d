package com.calvitia.corepositioning.cppObjects.swig;

import java.util.List;

/** The map data of a building, as the core parsed it. */
public class CppBuildingData {
    private final CppBuildingInfo buildingInfo;
    private final List<CppEntity> entities;

    public CppBuildingData(CppBuildingInfo buildingInfo, List<CppEntity> entities) {
        this.buildingInfo = buildingInfo;
        this.entities = entities;
    }

    public int getBuildingId() {
        return buildingInfo.getBuildingId();
    }

    public int getPropertyId() {
        return buildingInfo.getPropertyId();
    }

    public CppBuildingInfo getBuildingInfo() {
        return buildingInfo;
    }

    public List<CppEntity> getEntities() {
        return entities;
    }
}
