package com.calvitia.map.models.interfaces;

import com.calvitia.corepositioning.cppObjects.swig.Common;

/** Selecting map data (a property or a building): it is first cached, then plotted. */
public interface MapDataSelection {
    /** Hears whether the selected data got cached, then whether it got plotted. */
    interface Listener {
        void onMapDataCached(Common.MapDataType mapDataType, int id, boolean success);

        void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean success);
    }
}
