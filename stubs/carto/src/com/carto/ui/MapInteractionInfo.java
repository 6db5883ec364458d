// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a user gesture on the map.
package com.carto.ui;

/** A user gesture that moves the map (pan, zoom, rotation or tilt). */
public class MapInteractionInfo {
}
