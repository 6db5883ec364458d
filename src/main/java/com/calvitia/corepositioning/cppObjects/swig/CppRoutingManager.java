package com.calvitia.corepositioning.cppObjects.swig;

/** The core's routing: routes, distance and time estimates and navigation. */
public class CppRoutingManager {
    private final CalvitiaPositioningCpp core;

    CppRoutingManager(CalvitiaPositioningCpp core) {
        this.core = core;
    }

    /** Each position the core reports, for navigation to follow. */
    void onPosition(Position position) {
    }
}
