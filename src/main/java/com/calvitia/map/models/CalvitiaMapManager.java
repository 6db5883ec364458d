package com.calvitia.map.models;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.CoreApi;

/**
 * Creates and holds the map fragment, feeds it the core's position, bearing and position
 * visibility, and keeps the follow-user and navigation modes.
 */
public class CalvitiaMapManager {
    private final CalvitiaMapApi mapApi;
    private volatile MainMapFragment mainMapFragment;
    private volatile boolean inRoutingNavigationMode;

    private CoreApi.LocationManager.PositionChangeListener positionListener;
    private CoreApi.LocationManager.PositionAnimationListener animationListener;
    private CoreApi.LocationManager.BearingChangeListener bearingListener;
    private CoreApi.LocationManager.PositionVisibilityListener visibilityListener;

    public CalvitiaMapManager(CalvitiaMapApi mapApi) {
        this.mapApi = mapApi;
    }

    /** Creates the map fragment for the activity; a repeat call keeps the fragment made first. */
    public synchronized void setup(AppCompatActivity activity) {
        if (mainMapFragment == null) {
            mainMapFragment = MainMapFragment.newInstance(activity, mapApi);
        }
    }

    /** Null until setup. */
    public MainMapFragment getMainMapFragment() {
        return mainMapFragment;
    }

    /** Hands the core's position fixes, animation frames, bearing and position visibility to the map fragment. */
    public synchronized void registerObservers() {
        MainMapFragment fragment = mainMapFragment;
        if (fragment == null) {
            return;
        }
        unregisterObservers();
        CoreApi.LocationManager locationManager = mapApi.getCoreApi().locationManager();
        positionListener = fragment::onPositionChanged;
        animationListener = fragment::onPositionAnimationChanged;
        bearingListener = fragment::onUserBearingChange;
        visibilityListener = fragment::setPositionVisibility;
        locationManager.addPositionChangeListener(positionListener);
        locationManager.addPositionAnimationListener(animationListener);
        locationManager.addBearingChangeListener(bearingListener);
        locationManager.addPositionVisibilityChange(visibilityListener);
    }

    public synchronized void unregisterObservers() {
        if (positionListener == null) {
            return;
        }
        CoreApi.LocationManager locationManager = mapApi.getCoreApi().locationManager();
        locationManager.removePositionChangeListener(positionListener);
        locationManager.removePositionAnimationListener(animationListener);
        locationManager.removeBearingChangeListener(bearingListener);
        locationManager.removePositionVisibilityChange(visibilityListener);
        positionListener = null;
        animationListener = null;
        bearingListener = null;
        visibilityListener = null;
    }

    /** The camera follows the user from now on, and moves to the user at once. */
    public void startFollowingUser() {
        startFollowingUser(true);
    }

    /** The camera follows the user from now on; with recentre, it also moves to the user at once. */
    public void startFollowingUser(boolean recentre) {
        MapParams.cameraFollowUser.set(true);
        if (recentre) {
            mapApi.centerCurrentLocation();
        }
    }

    public void stopFollowingUser() {
        MapParams.cameraFollowUser.set(false);
    }

    public boolean isInRoutingNavigationMode() {
        return inRoutingNavigationMode;
    }

    public void setIsInRoutingNavigationMode(boolean inRoutingNavigationMode) {
        this.inRoutingNavigationMode = inRoutingNavigationMode;
    }

    /** Adds the view over the map unless one with the tag is there; null while there is no map fragment. */
    public String addView(String tag, View view) {
        MainMapFragment fragment = mainMapFragment;
        return fragment != null ? fragment.addView(tag, view) : null;
    }

    /** Null while there is no map fragment or no view with the tag. */
    public View getViewOnMap(String tag) {
        MainMapFragment fragment = mainMapFragment;
        return fragment != null ? fragment.getViewOnMap(tag) : null;
    }

    public void removeViewFromMap(String tag) {
        MainMapFragment fragment = mainMapFragment;
        if (fragment != null) {
            fragment.removeFromMap(tag);
        }
    }

    /** Stops feeding the fragment and leaves navigation mode; the fragment itself is kept (it is retained across view rebuilds). */
    public void onDestroy() {
        unregisterObservers();
        inRoutingNavigationMode = false;
    }
}
