package com.calvitia.ui;

import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaInitCallback;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagInfo;
import com.calvitia.ui.managers.ItineraryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The map UI SDK's public face: start, lifecycle, custom UI, custom tags, views on the map; CalvitiaSdkController implements it. */
public interface MapUiApi {
    MapApi getMapApi();

    /** The itinerary the map UI plans routes from. */
    ItineraryManager itineraryManager();

    /** True to show the fragment given to injectCustomUI instead of the SDK's map screen. */
    void useCustomUI(boolean useCustomUI);

    void injectCustomUI(Fragment fragment);

    void setCustomTag(Tag customTag);

    void setEnableTagUI(boolean enableTagUI);

    void showAllCustomTagsOnMap(boolean showAllCustomTagsOnMap);

    /** Lets the user pick a point on the map; the consumer gets it. */
    void chooseMercatorZone(Consumer<MercatorZone> onZoneEntered);

    void createCustomTag(TagInfo info, MercatorZone zone, Consumer<Tag> callback);

    void updateCustomTag(TagInfo info, Consumer<Tag> callback);

    void deleteCustomTag(int customTagId, Consumer<Tag> callback);

    void deleteCustomTags(ArrayList<Integer> customTags, Consumer<Boolean> callback);

    void requestAllCustomsTags(Consumer<List<Tag>> callback);

    void setMapViewVisibility(int visibility);

    /** Starts the SDK: permission checks, then the core and the map in mapContainerView. */
    void initializeCalvitiaSDK(AppCompatActivity activity, View mapContainerView, CalvitiaInitCallback initCallback);

    /** As above, and shows the map UI (or the injected custom UI) in itineraryContainer once the map is up. */
    void initializeCalvitiaSDK(AppCompatActivity activity, View itineraryContainer, View mapContainerView,
                               CalvitiaInitCallback initCallback);

    /** The map screen shown in the map UI container, or null while there is none. */
    Fragment getMapFragment();

    void onResume();

    void onPause();

    void onDestroy();

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    String getLocationLongName();

    /** Adds a view over the map under the given tag; returns the tag. */
    String addViewToMap(String tag, View view);

    View getViewOnMap(String tag);

    void removeViewFromMap(String tag);

    /** Restarts the app when the language or layout direction has changed. */
    void onConfigurationChanged(AppCompatActivity activity, Configuration config);
}
