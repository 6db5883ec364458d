/*
 * Lists and maps come back by filling a container the core passes in, while one property's info
 * comes back as a JSON string. The core's initialize hands this to the map data manager.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.BuildingDataType;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;

/** The core reads stored map data through this. */
public interface DatabaseCallback {
    void populatePropertyInfoJsonList(StringVector propertyInfoJsonList);

    String getPropertyInfoJson(int propertyId);

    int getPropertyData(int propertyId, ObjectDataMap objectDataMap);

    int getBuildingData(int buildingId, BuildingDataType buildingDataType, ObjectDataMap objectDataMap);
}
