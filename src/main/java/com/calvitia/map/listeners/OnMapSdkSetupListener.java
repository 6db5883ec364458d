package com.calvitia.map.listeners;

import androidx.appcompat.app.AppCompatActivity;

/** Hears that the map SDK finished its setup in the given activity. */
public interface OnMapSdkSetupListener {
    void onMapSdkSetup(AppCompatActivity activity);
}
