/*
 * Groups content entities by their English long name into Poi objects, each holding that name and
 * the entities that share it. One factory groups search results directly. The other first asks the
 * metadata repository for each entity's building-level record and groups that instead, falling
 * back to the given entity. getZones then turns a Poi's entities into distinct zones. Grouping
 * uses a LinkedHashMap, so Pois keep the order in which each name first appears.
 */
package com.calvitia.ui.search;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.coreObjects.EntityZone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class Poi {
    public static String imageBaseUrl =
        "https://filer.vendor.example/api/v1/storage" + "?key=PUBLIC_ICONS_READ_KEY&id=";

    /**
     * Holds the English long name shared by all entities in the list.
     */
    public String entityNameId;
    public List<Cms.Entity> entities = new ArrayList<>();

    public Poi(String entityNameId, List<Cms.Entity> entities) {
        this.entityNameId = entityNameId;
        this.entities = entities;
    }

    /**
     * Example: entities at (property, building, floor, entity) (1,2,3,10), (1,2,3,11) and
     * (1,2,4,12) give two zones, the first carrying entity id 10, because the set keeps the first
     * of equal zones and preserves insertion order.
     */
    public List<EntityZone> getZones() {
        // Zones are de-duplicated by property, building and floor (entity id is ignored)
        LinkedHashSet<EntityZone> entityZoneSet =
            entities.stream()
                .map(this::toZone)
                .collect(
                    LinkedHashSet::new,
                    LinkedHashSet::add,
                    LinkedHashSet::addAll
                );

        return new ArrayList<>(entityZoneSet);
    }

    /**
     * The anonymous subclass gives zones equality and hashing over property, building and floor
     * only, which is what lets the LinkedHashSet in getZones merge zones on the same floor.
     */
    private EntityZone toZone(Cms.Entity entity) {
        return new EntityZone(entity.propertyId, entity.buildingId, entity.floorId, entity.entityId) {
            @Override
            public final boolean equals(Object other) {
                if (!(other instanceof EntityZone)) {
                    return false;
                } else if (this == other) {
                    return true;
                }
                final EntityZone another = (EntityZone) other;
                return getPropertyId() == another.getPropertyId() &&
                    getBuildingId() == another.getBuildingId() &&
                    getFloorId() == another.getFloorId();
            }

            @Override
            public final int hashCode() {
                return Objects.hash(getPropertyId(), getBuildingId(), getFloorId());
            }
        };
    }

    public static List<Poi> createPoiList(MetadataRepository.SearchResult response) {
        Map<String, List<Cms.Entity>> groupedByLongName = new LinkedHashMap<>();

        for (Cms.Entity entity : response.entities) {
            // Entities missing an English name all land under a null key, which LinkedHashMap
            // accepts, so they form a single group.
            String longNameKey = entity.longName.get("en");
            List<Cms.Entity> group = groupedByLongName.get(longNameKey);
            if (group == null) {
                group = new ArrayList<>();
            }
            group.add(entity);
            groupedByLongName.put(longNameKey, group);
        }

        List<Poi> sources = new ArrayList<>();

        for (Map.Entry<String, List<Cms.Entity>> entry : groupedByLongName.entrySet()) {
            List<Cms.Entity> group = entry.getValue();
            // Every entity in a group has the same English name, so taking it from the first one
            // matches the map key.
            String longName = group.get(0).longName.get("en");
            sources.add(new Poi(longName, group));
        }

        return sources;
    }

    public static List<Poi> createPoiList(Set<Cms.Entity> entities, CoreApi coreApi) {
        Map<String, List<Cms.Entity>> groupedByLongName = new LinkedHashMap<>();

        for (Cms.Entity entity : entities) {
            Cms.Entity buildingEntity = null;
            try {
                // Assumes coreApi is a CalvitiaCoreApi; if the service is not initialised the
                // exception is swallowed and buildingEntity stays null.
                MetadataRepository metadataRepository = ((CalvitiaCoreApi) coreApi).getMetadataRepository();
                CompletableFuture<Void> loadBuildingFuture =
                    metadataRepository.loadBuilding(entity.propertyId, entity.buildingId);
                buildingEntity =
                    metadataRepository.getEntity(
                        Common.MapDataType.BUILDING,
                        entity.propertyId,
                        entity.buildingId,
                        entity.entityId,
                        loadBuildingFuture
                    );
            } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignore) {}

            // When a building-level record is found it replaces the input entity, so the Poi is
            // grouped and named by that record's English long name.
            if (buildingEntity != null) {
                String longNameKey = buildingEntity.longName.get("en");
                List<Cms.Entity> group = groupedByLongName.get(longNameKey);
                if (group == null) {
                    group = new ArrayList<>();
                }
                group.add(buildingEntity);
                groupedByLongName.put(longNameKey, group);
            } else {
                String longNameKey = entity.longName.get("en");
                List<Cms.Entity> group = groupedByLongName.get(longNameKey);
                if (group == null) {
                    group = new ArrayList<>();
                }
                group.add(entity);
                groupedByLongName.put(longNameKey, group);
            }
        }

        List<Poi> sources = new ArrayList<>();

        for (Map.Entry<String, List<Cms.Entity>> entry : groupedByLongName.entrySet()) {
            List<Cms.Entity> group = entry.getValue();
            String longName = group.get(0).longName.get("en");
            sources.add(new Poi(longName, group));
        }

        return sources;
    }
}
