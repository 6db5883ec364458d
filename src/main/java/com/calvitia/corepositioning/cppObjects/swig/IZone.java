package com.calvitia.corepositioning.cppObjects.swig;

/** The property, building and floor that a map item belongs to. */
public interface IZone {
    /** The core runs in Java: there is no native pointer, so this is always 0. */
    long IZone_GetInterfaceCPtr();

    int getPropertyId();

    int getBuildingId();

    int getFloorId();
}
