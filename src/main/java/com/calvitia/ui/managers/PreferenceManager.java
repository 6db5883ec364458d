/*
 * Stores the UI's settings in private SharedPreferences files through a lazily created singleton,
 * with Gson turning itinerary lists and route options into JSON strings. Each accessor looks up
 * its file name from string resources and reassigns the shared preferences field before reading or
 * writing, so that field only holds whichever file was touched last. Writes go through apply. The
 * distance unit is also mirrored into the static Settings.DistanceUnits.current, which the
 * constructor seeds from the stored value. Itineraries read back are enriched with SearchEntity
 * lookups by stop name, but only once the map API reports it has been set up.
 */
package com.calvitia.ui.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvitia.map.MapApi;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.beans.map.RouteOptions;
import com.calvitia.ui.utils.common.Settings;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

public class PreferenceManager {
    /**
     * Created on the first getInstance call and reused for the life of the process.
     */
    private static PreferenceManager instance = null;

    /**
     * Holds the application context from getInstance rather than the caller's context, so the
     * singleton does not keep an activity alive.
     */
    private Context context;
    private final Gson gson;
    /**
     * Reassigned by every accessor to the file it works on; no method relies on its earlier value.
     */
    private SharedPreferences preferences;

    private PreferenceManager(Context context) {
        this.context = context;
        gson = new Gson();
        // Seeds the static distance unit as soon as the singleton exists, falling back to METRIC
        // when nothing is stored.
        Settings.DistanceUnits.current = getDistancePreference();
    }

    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later calls ignore their argument, and
            // synchronized stops two threads from creating two instances.
            instance = new PreferenceManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Itinerary Preferences */

    final void setItineraries(List<ItineraryStop> itineraries) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.itinerary_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // The anonymous TypeToken subclass keeps the generic element type, which Gson needs to
        // write and later rebuild ItineraryStop objects.
        Type type = new TypeToken<List<ItineraryStop>>(){}.getType();
        String itineraryList = gson.toJson(itineraries, type);

        preferencesEditor.putString(context.getString(R.string.itineraries), itineraryList);
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following getItineraries already sees the new list.
        preferencesEditor.apply();
    }

    /**
     * Returns null when nothing is stored, when parsing or lookup throws, or when the map API is
     * not set up; otherwise it returns the parsed list with search entities attached by name.
     */
    final List<ItineraryStop> getItineraries(MapApi mapApi, SearchRepository searchRepository) {
        List<ItineraryStop> listOfItineraries = null;
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.itinerary_preferences), Context.MODE_PRIVATE);
        // A missing key gives null, and Gson parses a null string to null, which falls through to
        // the null return.
        String json = preferences.getString(context.getString(R.string.itineraries), null);
        try {
            Type type = new TypeToken<List<ItineraryStop>> ()
            {}.getType();
            listOfItineraries = gson.fromJson(json, type);
            if (listOfItineraries != null) {
                // Without map setup the parsed list is dropped and the method returns null rather
                // than stops lacking search entities.
                if(mapApi.hasSetup()) {
                    for(ItineraryStop itineraryStop : listOfItineraries) {
                        // Null entries and blank names are skipped, and a stop with no matching
                        // entity keeps whatever was deserialized for it.
                        if (itineraryStop != null && !TextUtils.isEmpty(itineraryStop.getName())) {
                            SearchEntity searchEntity =  searchRepository.getSearchEntityByNameKey(itineraryStop.getName());
                            if(searchEntity != null) {
                                itineraryStop.setSearchEntity(searchEntity);
                            }
                        }
                    }
                    return listOfItineraries;
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or the repository is logged and turned into a null
            // result.
            Logger.wtf(e, "getItineraryList: ");
        }
        return null;
    }

    /** Route Options */

    public RouteOptions getRouteOptions() {
        // A missing key yields a default RouteOptions, so callers do not get null when nothing has
        // been saved.
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.route_options_preferences), Context.MODE_PRIVATE);
        String staffChip = preferences.getString(context.getString(R.string.route_options), null);
        Type type = new TypeToken<RouteOptions> (){}.getType();
        RouteOptions staffOptions = gson.fromJson(staffChip, type);
        if (staffOptions != null) {
            return staffOptions;
        } else {
            return new RouteOptions();
        }
    }

    public void addRouteOptions(RouteOptions routeOptions) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.route_options_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // Replaces the whole stored object; there is no merging with the previous options.
        String staffChip = gson.toJson(routeOptions, new TypeToken<RouteOptions> (){}.getType());

        preferencesEditor.putString(context.getString(R.string.route_options), staffChip);
        preferencesEditor.apply();
    }

    public void clearItineraryPreferences() {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.itinerary_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // clear empties the entire itinerary file, not just the itineraries key.
        preferencesEditor.clear().apply();
    }


    /** Walking Guide */

    public void setSpeechVoice(boolean isCalvitiaVoice) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Kept in the routing file together with the map type and perspective keys.
        preferencesEditor.putBoolean("SPEECH_VOICE", isCalvitiaVoice).apply();
    }


    /** Map Type */

    public void setMapTypeOption(int mapTypeOption) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putInt("BASE_MAP_STYLE", mapTypeOption).apply();
    }

    public int getMapTypeOption() {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        // Falls back to MapParams.baseMapStyle when no style has been chosen.
        return preferences.getInt("BASE_MAP_STYLE", MapParams.baseMapStyle);
    }

    /** Map Perspective */

    public void setMapPerspective(int mapPerspective) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putInt("MAP_PERSPECTIVE", mapPerspective).apply();
    }

    public int getMapPerspective() {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.routing_preferences), Context.MODE_PRIVATE);
        // Falls back to MapParams.mapPerspective when no perspective has been chosen.
        return preferences.getInt("MAP_PERSPECTIVE", MapParams.mapPerspective);
    }

    /** Distance and Time Format Preferences */

    public void setDistancePreferences(int selection) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.distance_and_time_format), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        preferencesEditor.putInt("DISTANCE_UNIT", selection).apply();
        // Updating the static value right away lets code reading Settings.DistanceUnits.current
        // see the change without going back to preferences.
        Settings.DistanceUnits.current = selection;
    }

    public void setTimePatternPreferences(String selection) {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.distance_and_time_format), Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // The pattern is stored as given, with no check that it is a valid time pattern.
        preferencesEditor.putString("DATE_TIME_PATTERN", selection).apply();
    }

    public int getDistancePreference() {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.distance_and_time_format), Context.MODE_PRIVATE);
        // Defaults to METRIC when nothing has been selected.
        return preferences.getInt("DISTANCE_UNIT", Settings.DistanceUnits.METRIC);
    }

    public String getTimeFormatPreference() {
        preferences = Objects.requireNonNull(context).getSharedPreferences(context.getString(R.string.distance_and_time_format), Context.MODE_PRIVATE);
        // h:mm a is default value for 2:00 PM
        return preferences.getString("DATE_TIME_PATTERN", "h:mm a");
    }
}
