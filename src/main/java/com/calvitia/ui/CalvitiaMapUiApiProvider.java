package com.calvitia.ui;

/** Implemented by a host (an activity) that owns the MapUiApi its screens use. */
public interface CalvitiaMapUiApiProvider {
    MapUiApi provideCalvitiaUiApi();
}
