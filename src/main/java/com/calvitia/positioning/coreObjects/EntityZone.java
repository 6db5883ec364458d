package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppEntityZone;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Where an entity stands: its property, building, floor and entity id, and its location if known. */
public class EntityZone {
    /** The core's form of this zone. */
    public final CppEntityZone cppEntityZone;
    private MercatorZone location;

    public EntityZone(int propertyId, int buildingId, int floorId, int entityId) {
        this(propertyId, buildingId, floorId, entityId, null);
    }

    public EntityZone(int propertyId, int buildingId, int floorId, int entityId, MercatorZone location) {
        this.cppEntityZone = new CppEntityZone(propertyId, buildingId, floorId, entityId);
        this.location = location;
    }

    public int getPropertyId() {
        return cppEntityZone.getPropertyId();
    }

    public int getBuildingId() {
        return cppEntityZone.getBuildingId();
    }

    public int getFloorId() {
        return cppEntityZone.getFloorId();
    }

    public int getEntityId() {
        return cppEntityZone.getEntityId();
    }

    /**
     * The location given, else (for a zone made from ids alone) the entity's in the map data the
     * core holds, kept once found (a location needs no metadata); null while neither is known.
     */
    public MercatorZone getLocation() {
        if (location == null) {
            Entity entity = getEntity(null);
            location = entity != null ? entity.getLocation() : null;
        }
        return location;
    }

    /**
     * The entity from the map data the core holds in memory: the building's for a building id
     * above 0, else the property's. Null when that data is not loaded or lacks the entity.
     */
    public Entity getEntity(MetadataRepository metadataRepository) {
        MapDataManager mapDataManager = MapDataManager.getInstance();
        if (getBuildingId() > 0) {
            CppBuildingData buildingData = mapDataManager.getCachedBuildingDataUi(getBuildingId());
            return buildingData != null ? new BuildingData(metadataRepository, buildingData).getEntity(getEntityId()) : null;
        }
        CppPropertyData propertyData = mapDataManager.getCachedPropertyData(getPropertyId());
        return propertyData != null ? new PropertyData(metadataRepository, propertyData).getEntity(getEntityId()) : null;
    }

    /**
     * The name of the nearest other named place on the zone's floor (a place not called
     * excludedName), as a landmark to tell this zone from the searchable's other zones; "" when the
     * zone has no location or the floor has no such place. Computed from the property metadata.
     */
    public Future<String> fetchNearbyLandmarkName(MetadataRepository metadataRepository, String excludedName) {
        return CompletableFuture.supplyAsync(() -> {
            Cms.Property property = metadataRepository.getProperty(getPropertyId());
            MercatorZone location = getLocation();
            if (property == null || location == null) {
                return "";
            }
            String nearest = "";
            double best = Double.MAX_VALUE;
            for (Cms.Entity record : property.entities) {
                String name = Cms.localized(record.longName);
                if (record.buildingId != getBuildingId() || record.floorId != getFloorId()
                        || record.entityId == getEntityId() || name == null || name.isEmpty() || name.equals(excludedName)) {
                    continue;
                }
                double dx = record.x - location.getX();
                double dy = record.y - location.getY();
                double distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    nearest = name;
                }
            }
            return nearest;
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntityZone)) return false;
        EntityZone that = (EntityZone) o;
        return getPropertyId() == that.getPropertyId() && getBuildingId() == that.getBuildingId()
                && getFloorId() == that.getFloorId() && getEntityId() == that.getEntityId();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPropertyId(), getBuildingId(), getFloorId(), getEntityId());
    }
}
