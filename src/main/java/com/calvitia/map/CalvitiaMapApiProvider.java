package com.calvitia.map;

/** Implemented by a host (an activity) that holds the map SDK, so that its screens can reach it. */
public interface CalvitiaMapApiProvider {
    CalvitiaMapApi provideCalvitiaMapApi();
}
