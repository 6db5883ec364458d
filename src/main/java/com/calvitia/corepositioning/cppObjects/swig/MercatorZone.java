/*
 * Adds property, building and floor ids to a Mercator point, all changeable through IZoneEditable.
 * Constructors either take the coordinates directly, at height 0 unless one is given, or copy them
 * from an IMercator. The nested Builder collects ids and coordinates from an IZone and an
 * IMercator in any order before build. Position extends this class with its error ellipse and
 * timestamp.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** A Mercator point on a floor of a building of a property. */
public class MercatorZone extends Mercator implements IMercatorZone, IZoneEditable {
    private int propertyId;
    private int buildingId;
    private int floorId;

    /** A position on a floor, at height 0. */
    public MercatorZone(int propertyId, int buildingId, int floorId, double x, double y) {
        this(propertyId, buildingId, floorId, x, y, 0);
    }

    public MercatorZone(int propertyId, int buildingId, int floorId, double x, double y, double z) {
        super(x, y, z);
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
    }

    /**
     * The three coordinates are copied at construction, so later changes to mercator don't reach
     * this zone.
     */
    public MercatorZone(int propertyId, int buildingId, int floorId, IMercator mercator) {
        this(propertyId, buildingId, floorId, mercator.getX(), mercator.getY(), mercator.getZ());
    }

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
    public String toString() {
        return "MercatorZone{" + propertyId + ", " + buildingId + ", " + floorId + ", " + getX() + ", " + getY() + "}";
    }

    public static class Builder {
        /**
         * Ids left unset stay -1, and coordinates left unset stay 0.
         */
        private int propertyId = -1;
        private int buildingId = -1;
        private int floorId = -1;
        private double x;
        private double y;
        private double z;

        public Builder setPropertyId(int propertyId) {
            this.propertyId = propertyId;
            return this;
        }

        public Builder setBuildingId(int buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId(int floorId) {
            this.floorId = floorId;
            return this;
        }

        /**
         * Copies x, y and z only; the ids are left as they are.
         */
        public Builder setMercator(IMercator mercator) {
            this.x = mercator.getX();
            this.y = mercator.getY();
            this.z = mercator.getZ();
            return this;
        }

        /**
         * Copies the three ids only. Called after setPropertyId and the like, it overwrites them;
         * in the reverse order the explicit ids win.
         */
        public Builder setZone(IZone zone) {
            this.propertyId = zone.getPropertyId();
            this.buildingId = zone.getBuildingId();
            this.floorId = zone.getFloorId();
            return this;
        }

        /**
         * Each call makes a new MercatorZone, so one Builder can produce several.
         */
        public MercatorZone build() {
            return new MercatorZone(propertyId, buildingId, floorId, x, y, z);
        }
    }
}
