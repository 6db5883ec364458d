/*
 * Answers the native core's database callbacks by forwarding each request to the shared
 * PropertyDataTable or BuildingDataTable singleton. Native and Java code therefore read the same
 * rows. Return codes and filled containers come straight from those tables.
 */
package com.calvitia.positioning.core.database;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.DatabaseCallback;
import com.calvitia.corepositioning.cppObjects.swig.BuildingDataType;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;
import com.calvitia.positioning.CalvitiaPrivateApi;

public class CalvitiaDatabase implements DatabaseCallback {

    public CalvitiaDatabase(CalvitiaPrivateApi api) {
    }

    @Override
    public void populatePropertyInfoJsonList(StringVector propertyInfoJsonList) {
        // Fills the caller's vector in place. PropertyDataTable clears it first, then adds one
        // JSON string per stored property info row.
        PropertyDataTable.getInstance().fillPropertyInfoJsonList(propertyInfoJsonList);
    }

    @Override
    public String getPropertyInfoJson(int propertyId) {
        return PropertyDataTable.getInstance().getPropertyInfoJson(propertyId);
    }

    @Override
    public int getPropertyData(int propertyId, ObjectDataMap objectDataMap) {
        // The int returned by fillObjectData is passed back to the native caller unchanged.
        return PropertyDataTable.getInstance().fillPropertyData(propertyId, objectDataMap);
    }

    @Override
    public int getBuildingData(int buildingId, BuildingDataType buildingDataType, ObjectDataMap objectDataMap) {
        return BuildingDataTable.getInstance().versionFromMap(buildingId, objectDataMap);
    }
}
