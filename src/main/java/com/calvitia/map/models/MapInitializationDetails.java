package com.calvitia.map.models;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/** What the map needs to set itself up: the host activity and the view that will hold the map. */
public class MapInitializationDetails {
    private final AppCompatActivity activity;
    private final View mapContainerView;

    /** The container must have an id: the map fragment is placed in it by id. */
    public MapInitializationDetails(AppCompatActivity activity, View mapContainerView) {
        this.activity = activity;
        this.mapContainerView = mapContainerView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public View getMapContainerView() {
        return mapContainerView;
    }
}
