/*
 * Plain data holder that extends CppEntity with a name, and with a map data type and building id
 * kept in its own fields, so the overridden getters return whatever the setters last stored rather
 * than values from the parent.
 */
package com.calvitia.ui.data.local.db.repositories.search.custom.uniqlo;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppEntity;

public class UniqloEntity extends CppEntity {

    private String name;
    private Common.MapDataType mapDataType;
    private int buildingId;

    /**
     * Delegates unchanged, so the entity id still comes from CppEntity.
     */
    @Override
    public int getEntityId() {
        return super.getEntityId();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Common.MapDataType getMapDataType() {
        return mapDataType;
    }

    public void setMapDataType(Common.MapDataType mapDataType) {
        this.mapDataType = mapDataType;
    }

    @Override
    public int getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }
}
