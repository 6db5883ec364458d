/*
 * Has no constants, so no value can be passed but null.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum BuildingDataType {
    ;

    public final int swigValue() {
        return ordinal();
    }
}
