/*
 * Builds the building, current and property plotters from the same fragment, context and map API,
 * and hands each out through an accessor. Construction also passes the display density to
 * CartoCssMapBuilder through a static setter.
 */
package com.calvitia.map.position;

import android.content.Context;

import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.utils.CartoCssMapBuilder;
import com.calvitia.map.views.MainMapFragment;

/**
 * Main class to plot map elements.
 * It provides the access to three sub-plotters.
 *
 */
public class MapPlotter {

    private MapPlotterForBuilding buildingPlotter;
    private MapPlotterForCurrent currentPlotter;
    private MapPlotterForProperty propertyPlotter;

    public MapPlotter(MainMapFragment mapFragment, Context appContext, CalvitiaMapApi mapApi) {
        buildingPlotter = new MapPlotterForBuilding(mapFragment, appContext, mapApi);
        currentPlotter = new MapPlotterForCurrent(mapFragment, appContext, mapApi);
        propertyPlotter = new MapPlotterForProperty(mapFragment, appContext, mapApi);

        // The density is read from the given context's resources after all three plotters exist.
        int densityDpi = appContext.getResources()
                .getDisplayMetrics()
                .densityDpi;

        CartoCssMapBuilder.setDensityDpi(densityDpi);
    }

    public final MapPlotterForProperty propertyPlotter() {
        return this.propertyPlotter;
    }

    public final MapPlotterForBuilding buildingPlotter() {
        return this.buildingPlotter;
    }

    public final MapPlotterForCurrent currentPlotter() {
        return this.currentPlotter;
    }

    /**
     * Each plotter is destroyed only if present, in the order current, property, building.
     */
    public void onDestroy() {
        if (this.currentPlotter != null)
            this.currentPlotter.onDestroy();
        if (this.propertyPlotter != null)
            this.propertyPlotter.onDestroy();
        if (this.buildingPlotter != null)
            this.buildingPlotter.onDestroy();

    }
}
