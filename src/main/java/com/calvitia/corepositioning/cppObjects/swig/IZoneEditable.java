/*
 * A zone whose property, building and floor ids can be changed after creation.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public interface IZoneEditable extends IZone {
    long IZoneEditable_GetInterfaceCPtr();

    void setPropertyId(int propertyId);

    void setBuildingId(int buildingId);

    void setFloorId(int floorId);
}
