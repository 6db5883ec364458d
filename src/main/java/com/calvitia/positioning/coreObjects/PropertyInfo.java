package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.core.utils.calcs.MapCalc;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** A property of the property list, with its names from the property metadata. */
public class PropertyInfo {
    private final MetadataRepository metadataRepository;
    private final CppPropertyInfo cppPropertyInfo;

    public PropertyInfo(MetadataRepository metadataRepository, CppPropertyInfo cppPropertyInfo) {
        this.metadataRepository = metadataRepository;
        this.cppPropertyInfo = cppPropertyInfo;
    }

    public int getPropertyId() {
        return cppPropertyInfo.getPropertyId();
    }

    public BuildingInfoMap getBuildingInfoMap() {
        return cppPropertyInfo.getBuildingInfoMap();
    }

    /** Null while the property metadata is not loaded. */
    public String getLongName() {
        Cms.Property metadata = metadataRepository.getProperty(getPropertyId());
        return metadata != null ? Cms.localized(metadata.longName) : null;
    }

    /** Null while the property metadata is not loaded. */
    public String getShortName() {
        Cms.Property metadata = metadataRepository.getProperty(getPropertyId());
        return metadata != null ? Cms.localized(metadata.shortName) : null;
    }

    /** Where the property is, as the property list gives it. */
    public Mercator getCentroid() {
        LatLng location = cppPropertyInfo.getLocation();
        return MapCalc.toMercator(location.getLatitude(), location.getLongitude());
    }

    /** The property's buildings by building id, in the order of the property list. */
    public Optional<BuildingInfo> getBuildingInfoOptional(int buildingId) {
        return Optional.ofNullable(getBuildingInfos().get(buildingId));
    }

    public Map<Integer, BuildingInfo> getBuildingInfos() {
        Map<Integer, BuildingInfo> buildings = new LinkedHashMap<>();
        for (CppBuildingInfo building : cppPropertyInfo.getBuildingInfoMap().values()) {
            buildings.put(building.getBuildingId(), new BuildingInfo(metadataRepository, building));
        }
        return buildings;
    }

    /** The first building of the property list (which names no default); -1 for a property without buildings. */
    public int getDefaultBuildingId() {
        Iterator<Integer> ids = cppPropertyInfo.getBuildingInfoMap().keySet().iterator();
        return ids.hasNext() ? ids.next() : -1;
    }

    /** The south-west corner of the property's outline; null while its map data is not on the device. */
    public Mercator getSouthWestMostPoint() {
        MercatorVector boundary = boundary();
        if (boundary == null) {
            return null;
        }
        double x = Double.POSITIVE_INFINITY, y = Double.POSITIVE_INFINITY;
        for (Mercator point : boundary) {
            x = Math.min(x, point.getX());
            y = Math.min(y, point.getY());
        }
        return new Mercator(x, y);
    }

    /** The north-east corner of the property's outline; null while its map data is not on the device. */
    public Mercator getNorthEastMostPoint() {
        MercatorVector boundary = boundary();
        if (boundary == null) {
            return null;
        }
        double x = Double.NEGATIVE_INFINITY, y = Double.NEGATIVE_INFINITY;
        for (Mercator point : boundary) {
            x = Math.max(x, point.getX());
            y = Math.max(y, point.getY());
        }
        return new Mercator(x, y);
    }

    private MercatorVector boundary() {
        CppPropertyData data = MapDataManager.getInstance().getCachedPropertyData(getPropertyId());
        IMercatorPolygon polygon = data != null ? data.getPropertyBoundary() : null;
        MercatorVector boundary = polygon != null ? polygon.getBoundary() : null;
        return boundary == null || boundary.isEmpty() ? null : boundary;
    }
}
