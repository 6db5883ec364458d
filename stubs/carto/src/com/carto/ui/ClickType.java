// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: kinds of map click.
package com.carto.ui;

/** The kind of a click on the map. */
public enum ClickType {
    CLICK_TYPE_SINGLE,
    CLICK_TYPE_LONG,
    CLICK_TYPE_DOUBLE,
    CLICK_TYPE_DUAL
}
