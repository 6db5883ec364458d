package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

import java.util.ArrayList;
import java.util.List;

/** A place of the map data, with what the property metadata tells of it. */
public class Entity {
    private final MetadataRepository metadataRepository;
    private final CppEntity cppEntity;

    public Entity(MetadataRepository metadataRepository, CppEntity cppEntity) {
        this.metadataRepository = metadataRepository;
        this.cppEntity = cppEntity;
    }

    public int getPropertyId() {
        return cppEntity.getPropertyId();
    }

    public int getBuildingId() {
        return cppEntity.getBuildingId();
    }

    public int getFloorId() {
        return cppEntity.getFloorId();
    }

    public int getEntityId() {
        return cppEntity.getEntityId();
    }

    public Common.MapDataType getMapDataType() {
        return cppEntity.getMapDataType();
    }

    public Common.GeometryType getGeometryType() {
        return cppEntity.getGeometryType();
    }

    /** The point of a POINT entity, the centroid of a POLYGON, on the entity's floor; null if it has none. */
    public MercatorZone getLocation() {
        return cppEntity.getLocation() == null ? null
                : new MercatorZone(getPropertyId(), getBuildingId(), getFloorId(), cppEntity.getLocation());
    }

    /** The outline of a POLYGON entity; null for a POINT. */
    public MapPolygon getPolygon() {
        return cppEntity.getPolygon() == null ? null : new MapPolygon(cppEntity);
    }

    /** Where the entity's name is written, as the property metadata places it; null while the metadata names no such entity. */
    public MercatorZone getTextLocation() {
        Cms.Entity record = findRecord();
        return record == null ? null : new MercatorZone(getPropertyId(), getBuildingId(), getFloorId(), record.x, record.y, 0);
    }

    /** Where the entity's icon goes: its label position, when the metadata gives it an icon; else null. */
    public MercatorZone getDefaultMapIconLocation() {
        Cms.Entity record = findRecord();
        return record == null || record.iconUrl == null ? null : getTextLocation();
    }

    /** The entity's name from the property metadata; empty while the metadata names no such entity. */
    public String getName() {
        Cms.Entity record = findRecord();
        String name = record == null ? null : Cms.localized(record.longName);
        return name == null ? "" : name;
    }

    /**
     * The entity's long name in the language (an ISO 639-1 code), else in English, as the property
     * metadata gives it; null while the metadata names no such entity.
     */
    public String getLongName(String languageCode) {
        Cms.Entity record = findRecord();
        if (record == null || record.longName == null) {
            return null;
        }
        String name = languageCode != null ? record.longName.get(languageCode) : null;
        return name != null ? name : record.longName.get("en");
    }

    /** The web address of the entity's icon, as the property metadata gives it; null when it has none. */
    public String getIconUrl() {
        Cms.Entity record = findRecord();
        return record != null ? record.iconUrl : null;
    }

    /** The entity's record in the property metadata; null while the metadata names no such entity. */
    public Cms.Entity getMetadata() {
        return findRecord();
    }

    /** True when the property metadata names the entity, so that it can be searched for. */
    public boolean isSearchable() {
        return findRecord() != null;
    }

    /**
     * The searchable place the entity stands in: its metadata record and every record sharing its
     * English long name (as MetadataRepository groups them). Null while the metadata names no such entity.
     */
    public SearchEntity getSearchEntity() {
        Cms.Property property = metadataRepository.getProperty(getPropertyId());
        Cms.Entity record = findRecord(property);
        if (record == null) {
            return null;
        }
        String name = englishName(record);
        List<Cms.Entity> records = new ArrayList<>();
        for (Cms.Entity other : property.entities) {
            if (other == record || (name != null && name.equals(englishName(other)))) {
                records.add(other);
            }
        }
        return new SearchEntity(property, records);
    }

    private Cms.Entity findRecord() {
        return findRecord(metadataRepository.getProperty(getPropertyId()));
    }

    private Cms.Entity findRecord(Cms.Property property) {
        if (property == null) {
            return null;
        }
        for (Cms.Entity record : property.entities) {
            if (record.entityId == getEntityId() && record.buildingId == getBuildingId()) {
                return record;
            }
        }
        return null;
    }

    private static String englishName(Cms.Entity record) {
        return record.longName == null ? null : record.longName.get("en");
    }
}
