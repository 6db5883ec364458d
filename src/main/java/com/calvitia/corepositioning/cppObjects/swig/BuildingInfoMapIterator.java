/*
 * Walks building info entries through MapIterator; only same-package code can construct one.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public class BuildingInfoMapIterator extends MapIterator<CppBuildingInfo> {
    BuildingInfoMapIterator(BuildingInfoMap map) {
        super(map);
    }
}
