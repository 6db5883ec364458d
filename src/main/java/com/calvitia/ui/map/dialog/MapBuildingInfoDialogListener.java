package com.calvitia.ui.map.dialog;

/** Told when the building information dialog is to be closed. */
public interface MapBuildingInfoDialogListener {
    void dismissBuildingInfoDialog(MapBuildingInfoFragment dialog);
}
