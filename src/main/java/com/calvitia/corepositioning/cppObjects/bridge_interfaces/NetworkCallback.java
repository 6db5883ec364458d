package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

/** The core asks for downloads through this; each call blocks until it is done. */
public interface NetworkCallback {
    boolean downloadPropertyList();

    boolean downloadPropertyData(int propertyId);

    boolean downloadBuildingData(int buildingId);

    boolean downloadBuildingCalibrationHexs(int buildingId);
}
