package com.calvitia.ui.map;

import java.util.concurrent.atomic.AtomicBoolean;

/** The map UI's switches, set by the host through MapUiApi and read by the map screen. */
public class UiParams {
    /** The property list button and the list shown when no property is selected. */
    public static final AtomicBoolean enablePropertyListSelection = new AtomicBoolean(true);
    /** The custom tags button, list and pins. */
    public static final AtomicBoolean enableTagUI = new AtomicBoolean(true);
    /** The detail sheet of an entity tapped on the map. */
    public static final AtomicBoolean enableEntitySelectionView = new AtomicBoolean(true);
    /** The itinerary and its route options. */
    public static final AtomicBoolean enableItinerary = new AtomicBoolean(true);
    /** The property list opens when the map screen starts with no property selected. */
    public static boolean showPropertyListOnMapLaunch = true;
}
