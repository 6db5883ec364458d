package com.calvitia.map.views;

import android.graphics.drawable.Drawable;

import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/** The map's settings, shared by every map of the app; the host sets them before the map is shown. */
public final class MapParams {
    /** Whether taps select and deselect entities on their own. */
    public static final AtomicBoolean allowAutomatedClickProcessing = new AtomicBoolean(true);
    /** Whether the camera follows the user's position. */
    public static final AtomicBoolean cameraFollowUser = new AtomicBoolean(false);
    /** Whether the map overlays are fetched and shown. */
    public static final AtomicBoolean enableMapOverlayFeature = new AtomicBoolean(false);

    /** The base map style: 1 the default (voyager), 2 dark matter, 3 positron, anything else voyager. */
    public static int baseMapStyle = 1;
    /** The map perspective: 20 the flat (2D) default, 30 shows the map in 3D. */
    public static int mapPerspective = 20;

    /** 20 or 30 restrict panning (20 to a square around the selected property); null or anything else pans freely. */
    public static final MutableLiveData<Integer> restrictMapPan = new MutableLiveData<>();
    /** The bounds panning is held within; null for none. */
    public static final MutableLiveData<CalvitiaMapBounds> restrictMapBounds = new MutableLiveData<>();
    /** The zoom range; null for the default 3 to 24. */
    public static final MutableLiveData<CalvitiaMapRange> restrictMapZoom = new MutableLiveData<>();
    public static final MutableLiveData<Boolean> enableCompassButton = new MutableLiveData<>(true);
    public static final MutableLiveData<Boolean> enableSelectedPropertyButton = new MutableLiveData<>(true);
    /** When the compass warning and calibration dialog show; null shows neither. */
    public static final MutableLiveData<MagneticAccuracyNotificationCriteria> magneticAccuracyDialogCriteria =
            new MutableLiveData<>(new MagneticAccuracyNotificationCriteria());

    /** The map buttons' and logo's own look; null keeps the SDK's. */
    public static Drawable customUserLocationDrawable;
    public static Dimensions customUserLocationDimensions;
    public static Margins customUserLocationMargins;
    public static Drawable customSelectedPropertyDrawable;
    public static Dimensions customSelectedPropertyDimensions;
    public static Margins customSelectedPropertyMargins;
    public static Drawable customCompassButtonDrawable;
    public static Dimensions customCompassButtonDimensions;
    public static Margins customCompassButtonMargins;
    public static Drawable customDynamicLogoDrawable;
    public static Dimensions customDynamicLogoDimensions;
    public static Margins customDynamicLogoMargins;

    private MapParams() {
    }
}
