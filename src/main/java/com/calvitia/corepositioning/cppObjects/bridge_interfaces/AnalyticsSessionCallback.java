package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;

/** The core hands its packages, keyed by building id, to Java for upload through this. */
public interface AnalyticsSessionCallback {
    void sendAnalyticsSessionPackage(int buildingId, ObjectDataMap objectDataMap);
}
