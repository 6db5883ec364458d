package com.calvitia.ui.map.interfaces;

/** The map screen's actions bound from its layout (variable listener). */
public interface IMapUserActions {
    /** The default bottom sheet was tapped. */
    void bottomSheetClick();
}
