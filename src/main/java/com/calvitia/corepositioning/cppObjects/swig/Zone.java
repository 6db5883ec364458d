/*
 * An editable zone made of a property, building and floor id, compared by value. The no-argument
 * constructor sets all three ids to -1. equals, hashCode and toString all read the same three ids,
 * so zones with equal ids are equal and hash alike, whatever other state they hold.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.Objects;

/** Property, building and floor ids; -1 where unknown. */
public class Zone implements IZoneEditable {
    private int propertyId;
    private int buildingId;
    private int floorId;

    public Zone() {
        this(-1, -1, -1);
    }

    public Zone(int propertyId, int buildingId, int floorId) {
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
    }

    /**
     * Returns 0, as does IZoneEditable_GetInterfaceCPtr; the ids live only in this object's Java
     * fields.
     */
    @Override
    public long IZone_GetInterfaceCPtr() {
        return 0;
    }

    @Override
    public long IZoneEditable_GetInterfaceCPtr() {
        return 0;
    }

    @Override
    public int getPropertyId() {
        return propertyId;
    }

    @Override
    public int getBuildingId() {
        return buildingId;
    }

    @Override
    public int getFloorId() {
        return floorId;
    }

    @Override
    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    @Override
    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    @Override
    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and it accepts subclasses of Zone, which are then compared
        // by their three ids alone.
        if (!(o instanceof Zone)) return false;
        Zone zone = (Zone) o;
        return propertyId == zone.propertyId && buildingId == zone.buildingId && floorId == zone.floorId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(propertyId, buildingId, floorId);
    }

    @Override
    public String toString() {
        // For example, new Zone(3, 7, 1) prints as Zone{3, 7, 1}, and new Zone() prints as
        // Zone{-1, -1, -1}.
        return "Zone{" + propertyId + ", " + buildingId + ", " + floorId + "}";
    }
}
