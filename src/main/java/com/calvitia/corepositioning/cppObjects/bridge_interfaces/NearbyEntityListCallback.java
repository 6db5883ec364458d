package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;

/** The core offers the entities near the user through this. */
public interface NearbyEntityListCallback {
    void onSelectNearbyEntityList(SelectNearbyEntityList selectNearbyEntityList);
}
