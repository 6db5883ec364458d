package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppWaypoint;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;

import java.util.Collections;
import java.util.List;

/** A stop of a route, or a place an analytics event is about. */
public class Waypoint {
    private final String name;
    private final CppWaypoint cppWaypoint;

    public Waypoint(String name, CppWaypoint cppWaypoint) {
        this.name = name;
        this.cppWaypoint = cppWaypoint;
    }

    public String getName() {
        return name;
    }

    public CppWaypoint getCppWaypoint() {
        return cppWaypoint;
    }

    /** Null for a waypoint outside any building. */
    public Integer getBuildingId() {
        int buildingId = cppWaypoint.getZone().getBuildingId();
        return buildingId >= 0 ? buildingId : null;
    }

    /** The entity zone the waypoint stands in; none for a waypoint that is no entity. */
    public List<EntityZone> getEntityZones() {
        MercatorZone zone = cppWaypoint.getZone();
        return cppWaypoint.getEntityId() < 0 ? Collections.emptyList() : Collections.singletonList(
                new EntityZone(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), cppWaypoint.getEntityId(), zone));
    }
}
