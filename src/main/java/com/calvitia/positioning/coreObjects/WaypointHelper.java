package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppWaypoint;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;

/** Makes waypoints of searchables. */
public class WaypointHelper {

    /**
     * The waypoint stands at the searchable's first known location, with the id of the entity
     * zone there (-1 if none). Null for a null searchable or one without a location.
     */
    public static Waypoint from(ISearchable searchable) {
        if (searchable == null) {
            return null;
        }
        MercatorZoneVector locations = searchable.getLocations();
        if (locations == null || locations.isEmpty()) {
            return null;
        }
        int entityId = -1;
        for (EntityZone zone : searchable.getEntityZones()) {
            if (zone.getLocation() == locations.get(0)) {
                entityId = zone.getEntityId();
                break;
            }
        }
        return new Waypoint(searchable.getName(), new CppWaypoint(locations.get(0), entityId));
    }
}
