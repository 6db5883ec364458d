package com.calvitia.map.models.interfaces;

import java.util.HashSet;

/** Hears which properties and buildings are on screen after the camera moved, and the ones nearest its centre (-1 for none). */
public interface OnScreenPropertiesAndBuildingsListener {
    void onScreenPropertiesAndBuildingUpdate(HashSet<Integer> propertyIds, HashSet<Integer> buildingIds,
                                             int nearestPropertyId, int nearestBuildingId, float zoom);
}
