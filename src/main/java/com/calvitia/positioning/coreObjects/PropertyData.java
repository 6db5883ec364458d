package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSet;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/** The map data of a property that the core has loaded. */
public class PropertyData {
    private final MetadataRepository metadataRepository;
    private final CppPropertyData cppPropertyData;
    private final Map<Integer, Entity> propertyEntities = new LinkedHashMap<>();

    public PropertyData(MetadataRepository metadataRepository, CppPropertyData cppPropertyData) {
        this.metadataRepository = metadataRepository;
        this.cppPropertyData = cppPropertyData;
        for (CppEntity entity : cppPropertyData.getEntities()) {
            propertyEntities.put(entity.getEntityId(), new Entity(metadataRepository, entity));
        }
    }

    /** The property's own entities (buildings, outdoor places) by entity id. */
    public Map<Integer, Entity> getPropertyEntities() {
        return propertyEntities;
    }

    public Entity getEntity(int entityId) {
        return propertyEntities.get(entityId);
    }

    public PropertyInfo getPropertyInfo() {
        return new PropertyInfo(metadataRepository, cppPropertyData.getPropertyInfo());
    }

    /** The property's outline; null if the map data has none. */
    public IMercatorPolygon getPropertyBoundary() {
        return cppPropertyData.getPropertyBoundary();
    }

    /** The property's own POLYGON entities (building footprints, outdoor places), by entity id. */
    public Map<Integer, MapPolygon> getPropertyPolygons() {
        return MapPolygon.polygonsOf(cppPropertyData.getEntities());
    }

    /** Always empty: the map data format has no line geometry. */
    public Map<Integer, MapPolyline> getPropertyPolyines() {
        return new LinkedHashMap<>();
    }

    /** The property's own POINT entities, by entity id. */
    public Map<Integer, MapPoint> getPropertyPoints() {
        return MapPoint.pointsOf(cppPropertyData.getEntities());
    }

    /**
     * The ids of the buildings to look at around a point of the property: all of the property's
     * buildings (the property list tells no more of where they are).
     */
    public IntHashSet getLocalBuildingIds(Mercator point) {
        IntHashSet ids = new IntHashSet();
        ids.addAll(cppPropertyData.getPropertyInfo().getBuildingInfoMap().keySet());
        return ids;
    }
}
