// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the SDK's built-in base map styles.
package com.carto.layers;

/** The base map styles built into the SDK. */
public enum CartoBaseMapStyle {
    CARTO_BASEMAP_STYLE_VOYAGER,
    CARTO_BASEMAP_STYLE_POSITRON,
    CARTO_BASEMAP_STYLE_DARKMATTER
}
