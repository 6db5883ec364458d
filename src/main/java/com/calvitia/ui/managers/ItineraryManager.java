/*
 * Keeps an ordered list of itinerary stops (start first, final destination last) in a LiveData,
 * stores every change through PreferenceManager, and turns the list into route requests for
 * MapApi. Mutating methods copy the latest posted list, edit the copy, store it and post it, so
 * observers never see a list being changed in place. Validation methods post a user message to the
 * messages LiveData and return a flag. processRoutingRequest runs those validations in order
 * before building a request. The constructor ends with reset, so the list starts from the stored
 * stops or from the my-location-plus-empty default.
 */
package com.calvitia.ui.managers;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.MapAnalyticsActionType;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.map.MapApi;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.positioning.coreObjects.WaypointHelper;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.beans.map.RouteOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Default reusable implementation of recording itinerary steps
 */
public class ItineraryManager {

    /**
     * Each user-facing message is wrapped in a new ConsumableEvents.Event and posted here. Calls
     * from a worker thread are fine because postValue hands delivery to the main thread.
     */
    private MutableLiveData<ConsumableEvents.Event<String>> messages = new MutableLiveData<>();

    /**
     * Taken from mapApi at construction. It is used for the user's current zone and, when it is a
     * CalvitiaCoreApi, to seed assisted positioning.
     */
    private final CoreApi coreApi;

    /**
     * Holds the application context, so the manager does not keep a short-lived Activity context
     * alive.
     */
    private Context context;

    /**
     * Ordered stops. Index 0 is the start, the last index is the final destination, and any
     * entries between are intermediate destinations. The manager's own changes start from the
     * most recently posted list (currentStops), even before it is delivered.
     */
    private MutableLiveData<List<ItineraryStop>> stops = new MutableLiveData<List<ItineraryStop>>(new ArrayList<>()) {
        // Both overrides record the list in latestStops synchronously. postValue delivers later on
        // the main thread, and until then getValue still returns the old list. Without this, two
        // quick calls, such as the loop in addAll, would each start from the same stale list and
        // the second would drop the first one's change.
        @Override
        public void postValue(List<ItineraryStop> value) {
            latestStops = value;
            super.postValue(value);
        }

        @Override
        public void setValue(List<ItineraryStop> value) {
            latestStops = value;
            super.setValue(value);
        }
    };

    /**
     * Volatile, so a list recorded on one thread is visible to reads on another. It is null only
     * before the first set or post.
     */
    private volatile List<ItineraryStop> latestStops;

    /**
     * Prefers the last list handed to stops, whether or not it has been delivered, and falls back
     * to getValue before anything was recorded.
     */
    private List<ItineraryStop> currentStops() {
        List<ItineraryStop> value = latestStops;
        return value != null ? value : stops.getValue();
    }

    private final SearchRepository searchRepository;

    private final MapApi mapApi;

    /**
     * These strings are resolved once in the constructor, so they stay in the locale that was
     * active when the manager was built.
     */
    private String myLocationName;
    private String genericAddErrorMessage;
    private String duplicateMessage;
    private String limitMessage;
    private String startPointErrorMessage;
    private String destinationErrorMessage;

    public ItineraryManager(Context context, MapApi mapApi, SearchRepository searchRepository) {
        this.context = context.getApplicationContext();
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
        this.searchRepository = searchRepository;

        Context localeContext = context.getApplicationContext();
        myLocationName = localeContext.getResources().getString(R.string.plan_my_route_my_location);
        genericAddErrorMessage = localeContext.getString(R.string.error_generic_add_item);
        duplicateMessage = localeContext.getResources().getString(R.string.itinerary_duplicate_found);
        limitMessage = localeContext.getResources().getString(R.string.itinerary_limit_msg);

        startPointErrorMessage = localeContext.getResources().getString(R.string.err_routing_set_start_point);
        destinationErrorMessage = localeContext.getResources().getString(R.string.err_routing_set_destination);

        // Loads the stored itinerary, or the default, as the initial list.
        reset();
    }

    /**
     * Returns observable messages for presentation purposes (toasts)
     *
     * @return messages for ui
     */
    public LiveData<ConsumableEvents.Event<String>> subscribeToMessages() {
        return messages;
    }

    /**
     * Clears state,
     */
    public void reset() {
        List<ItineraryStop> stops = PreferenceManager.
                getInstance(context)
                .getItineraries(mapApi, searchRepository);

        // A null result from PreferenceManager is treated as "no stored itinerary".
        if (stops == null) {
            // The default is a my-location start plus one empty destination slot, the two-entry
            // shape the rest of the class works with. It is posted but not stored.
            stops = Arrays.asList(ItineraryStop.createFromMyLocation(context.getResources()), ItineraryStop.createEmptyStop());
            this.stops.postValue(stops);
        } else {
            this.stops.postValue(stops);
        }
    }

    /**
     * Adds entity to the end of the list
     *
     * @param entity item to add
     */
    public boolean add(ItineraryStop entity) {
        // sanity check
        if (entity == null || entity.getName() == null || entity.getName().isEmpty()) {
            messages.postValue(new ConsumableEvents.Event<>(genericAddErrorMessage));
            return false;
        }

        // don't allow duplicates to be added to the list
        if(entity != null && containsStop(entity)) {
            messages.postValue(new ConsumableEvents.Event<>(duplicateMessage));
            return false;
        }

        List<ItineraryStop> items = currentStops();
        // The limit counts the list as it stands, empty placeholder stops included. A list of
        // eight entries rejects the add even if some of them are empty.
        if (items.size() >= 8) {
            messages.postValue(new ConsumableEvents.Event<>(limitMessage));
            return false;
        }

        // Empty placeholders are dropped before appending, so the new stop fills the slot. For
        // example, [MyLocation, empty] plus A becomes [MyLocation, A], not [MyLocation, empty, A].
        List<ItineraryStop> toPostStops = items.stream()
                .filter(Objects::nonNull)
                .filter(ItineraryManager::isNotEmptyStop)
                .collect(Collectors.toList());
        toPostStops.add(entity);
        // If only the new stop remains (for example, the start was empty too), an empty
        // destination slot is appended so there is still a start and a destination.
        if (toPostStops.size() == 1) {
            toPostStops.add(ItineraryStop.createEmptyStop());
        }
        // The list is stored before it is posted. The analytics event is recorded only after a
        // successful add.
        PreferenceManager.getInstance(context).setItineraries(toPostStops);
        stops.postValue(toPostStops);

        CalvitiaAnalyticsApi.getInstance().addMapAnalyticsEvent(entity.getSearchable(), MapAnalyticsActionType.ADD_TO_ITINERARY);

        return true;
    }

    /**
     * Utility method, used to filter out empty stops
     *
     * @param stop stop to filter
     * @return true if stop is not empty
     */
    private static boolean isNotEmptyStop(ItineraryStop stop) {
        // Expects a non-null stop; add filters out nulls before calling this.
        return !stop.isEmptyStop();
    }

    /**
     * Adds entity to the end of the list
     *
     * @param entity items to add
     */
    public void addAll(List<ItineraryStop> entity) {
        // Each add sees the previous add's result through latestStops, so the duplicate and limit
        // checks apply across the whole batch. Items that fail post their own message, and the
        // loop carries on.
        for (ItineraryStop item : entity) {
            add(item);
        }
    }

    /**
     * Checks whether itinerary search contains an item
     *
     * @param entity check item
     * @return contains status
     */
    private boolean containsStop(ItineraryStop entity) {
        // Relies on equals, so what counts as a duplicate depends on ItineraryStop's equality.
        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        for(ItineraryStop stop : stops) {
            if(stop.equals(entity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts and stores the given list as it is, without duplicate, limit or empty-slot checks.
     */
    public void setAll(List<ItineraryStop> entity) {
        stops.postValue(entity);
        PreferenceManager.getInstance(context).setItineraries(entity);
    }

    public void set(int idx, ItineraryStop entity) {

        // don't allow duplicates to be added to the list
        if(entity != null && containsStop(entity)) {
            messages.postValue(new ConsumableEvents.Event<>(duplicateMessage));
            return;
        }

        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        // idx must be within the current list; ArrayList.set throws otherwise.
        stops.set(idx, entity);
        this.stops.postValue(stops);
        PreferenceManager.
                getInstance(context)
                .setItineraries(stops);
    }

    public ItineraryStop get(int index) {
        // Reads only the delivered value, so right after a mutation it may still return the
        // previous list.
        List<ItineraryStop> stops = this.stops.getValue();
        return stops == null ? null : stops.get(index);
    }

    public LiveData<List<ItineraryStop>> getItineraryStopsLiveData() {
        return stops;
    }

    public void removeIdx(int index) {
        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        // Indexes past the end are ignored.
        if (index >= stops.size()) return;

        // With more than two stops the entry is removed outright: [A,B,C] with index 1 becomes
        // [A,C].
        if (stops.size() > 2) {
            stops.remove(index);
            PreferenceManager.getInstance(context).setItineraries(stops);
        } else {
            // With exactly two stops, the slot is blanked rather than removed, so a start and a
            // destination slot remain: [A,B] with index 0 becomes [empty,B]. The stored itinerary
            // is cleared by passing null.
            if (stops.size() == 2) {
                stops.set(index, ItineraryStop.createEmptyStop());
                PreferenceManager.getInstance(context).setItineraries(null);
            } else {
                // A one-entry list gets an empty slot appended, leaving the existing entry in
                // place, and the stored itinerary is also cleared.
                stops.add(ItineraryStop.createEmptyStop());
                PreferenceManager.getInstance(context).setItineraries(null);
            }
        }

        this.stops.postValue(stops);
    }

    public void removeEntity(Waypoint value) {
        String name = value.getName();
        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        // Matches the first stop whose name equals the waypoint's name and passes its index to
        // removeIdx. removeIdx re-reads the list, and only that first match is removed.
        for (int i = 0; i < stops.size(); i++) {
            if (stops.get(i).getName().equals(value.getName())) {
                removeIdx(i);
                return;
            }
        }
    }

    public void removeStop(ItineraryStop entity) {
        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        // Removes the first stop equal to entity. If none matches, the unchanged list is still
        // stored and posted again.
        stops.remove(entity);
        // An emptied list is rebuilt as the default, and a single remaining stop gets an empty
        // destination slot.
        if (stops.isEmpty()) {
            stops.add(ItineraryStop.createFromMyLocation(context.getResources()));
            stops.add(ItineraryStop.createEmptyStop());
        } else if (stops.size() == 1) {
            stops.add(ItineraryStop.createEmptyStop());
        }
        PreferenceManager.getInstance(context).setItineraries(stops);
        this.stops.postValue(stops);
    }

    public void move(int from, int to) {
        List<ItineraryStop> stops = new ArrayList<>(currentStops());
        // Both indexes must be inside the list; otherwise nothing changes and nothing is stored.
        if (stops.size() > from && stops.size() > to) {
            // Adjacent swaps shift the element one place at a time and keep the others in order.
            // For example, [A,B,C,D] with from 0 and to 2 goes to [B,A,C,D], then [B,C,A,D].
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(stops, i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(stops, i, i - 1);
                }
            }

            PreferenceManager.getInstance(context).setItineraries(stops);

            this.stops.postValue(stops);
        }
    }

    /**
     * Validates start point.
     *
     * @return whether starting point presented in selected property and start selected
     */
    public boolean isInvalidStart() {
        // Reads the delivered list. An empty list counts as an unset start, and so does a start
        // with an empty name.
        List<ItineraryStop> list = new ArrayList<>(stops.getValue());
        if (list.isEmpty()) {
            return true;
        }
        return list.get(0).getName().equals("");
    }

    /**
     * Checks run in order, and the first failure posts its message and returns true. The order is:
     * a missing or blank last stop, then a last stop named like the my-location entry, then the
     * per-stop zone checks.
     */
    public boolean isInvalidDestination() {
        List<ItineraryStop> list = new ArrayList<>(stops.getValue());
        if (list.size() < 2 || list.get(list.size() - 1).getName().equals("")) {
            String message = context.getResources().getString(R.string.choose_destination);
            messages.postValue(new ConsumableEvents.Event<>(message));
            return true;
        }
        if(list.get(list.size() - 1).getName().equals(myLocationName)) {
            String message = context.getResources().getString(R.string.invalid_my_location_message);
            messages.postValue(new ConsumableEvents.Event<>(message));
            return true;
        }

        SelectedLocation location = mapApi.getSelectedLocation();


        // When the route starts at my location, the zone comes from the start stop's tag if that
        // tag is marked as the start point. Otherwise it comes from the core's current user zone,
        // which may be null.
        IZone currentUserZone = null;
        if (startsAtMyLocation()) {
            ItineraryStop myLocationStart = list.get(0);
            if (myLocationStart.getTag() != null && myLocationStart.getTag().isSetAsStartPoint()) {
                currentUserZone = new Zone(myLocationStart.getTag().getPropertyId(), myLocationStart.getTag().getBuildingId(), myLocationStart.getTag().getFloorId());
            } else {
                currentUserZone = coreApi.locationManager().getCurrentUserZone();
            }
        }

        // In the my-location case, only tagged stops are checked. They fail if the tag has
        // property id -1, if no user zone is known, or if the user zone has property id -1;
        // untagged stops pass. Otherwise every stop, the start included, must share the selected
        // location's property id.
        for (ItineraryStop stop : list) {
            if (startsAtMyLocation()) {
                if (stop.getTag() != null) {
                    if (stop.getTag().getPropertyId() == -1 || currentUserZone == null || currentUserZone.getPropertyId() == -1) {
                        String message = context.getResources().getString(R.string.tag_routing_not_supported);
                        messages.postValue(new ConsumableEvents.Event<>(message));
                        return true;
                    }
                }
                continue;
            }
            if (stop.getPropertyId() != location.getPropertyId()) {
                String message = context.getResources().getString(R.string.not_in_current_property_message);
                messages.postValue(new ConsumableEvents.Event<>(message));
                return true;
            }
        }

        return false;

    }

    /**
     * Checks whether Itinerary Manager starts at my location
     *
     * @return boolean flag status
     */
    private boolean startsAtMyLocation() {
        // True only when the first delivered stop reports itself as my location.
        List<ItineraryStop> list = new ArrayList<>(stops.getValue());
        if (list.isEmpty()) return false;
        return list.get(0).isMyLocation();
    }

    /**
     * This method would create a routing request for the elements in stop
     *
     * @param listener - listener to get response on
     */
    public void processRoutingRequest(RoutingRequestCallback listener) {
        // The start check posts startPointErrorMessage here, while isInvalidDestination posts its
        // own message before returning.
        if (isInvalidStart()) {
            messages.postValue(new ConsumableEvents.Event<>(startPointErrorMessage));
            return;
        }
        if (isInvalidDestination()) {
            return;
        }


        int endIndex = stops.getValue().size() - 1;

        // Catches a list with a single stop, which has no destination.
        if (endIndex <= 0) {
            messages.postValue(new ConsumableEvents.Event<>(destinationErrorMessage));
            return;
        }

        // Without a selected property, the request is dropped without a message.
        if (!mapApi.getSelectedLocation().isPropertySelected()) {
            return;
        }
        // The route flags come from the stored preferences; from-current-location follows the
        // first stop.
        RouteOptions themedInternalOptions = PreferenceManager.getInstance(context).getRouteOptions();
        com.calvitia.positioning.coreObjects.RouteOptions routeOptions = new com.calvitia.positioning.coreObjects.RouteOptions();
        routeOptions.setOptimizeRoute(themedInternalOptions.isShortestRoute());
        routeOptions.setFromCurrentLocation(startsAtMyLocation());
        routeOptions.setAccessibility(themedInternalOptions.isAccessibilityRequired());
        routeOptions.setIncludeElevators(themedInternalOptions.isAllowElevators());
        routeOptions.setIncludeEscalators(themedInternalOptions.isAllowEscalators());
        routeOptions.setIncludeStairs(themedInternalOptions.isAllowStairs());

        RouteRequest.Builder builder = new RouteRequest.Builder()
                .setRouteOptions(routeOptions);

        ItineraryStop startStop = stops.getValue().get(0);

        // A start that is not my location becomes an explicit start waypoint. A my-location start
        // gets one only when its tag is marked as the start point, and then its first location
        // also seeds assisted positioning as user input. Otherwise no start waypoint is set and
        // the request relies on the from-current-location flag.
        if (!routeOptions.getFromCurrentLocation() && startStop != null && startStop.getSearchable() != null) {
            builder.setStartWaypoint(WaypointHelper.from(startStop.getSearchable()));
        } else if (routeOptions.getFromCurrentLocation() && startStop != null && startStop.getSearchable() != null
                && startStop.getTag() != null && startStop.getTag().isSetAsStartPoint()) {
            builder.setStartWaypoint(WaypointHelper.from(startStop.getSearchable()));
            if (coreApi instanceof CalvitiaCoreApi && startStop.getSearchable() != null && startStop.getSearchable().getLocations() != null && !startStop.getSearchable().getLocations().isEmpty()) {
                ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(
                        AssistPosInputType.kUser, startStop.getSearchable().getLocations().get(0)
                );
            }
        }


        // Indexes 1 through endIndex are the destinations, in order. Entries without a searchable
        // or with an empty name are skipped, so [Me, A, B] yields destinations A then B.
        for (int i = 0; i < endIndex; i++) {
            ItineraryStop stop = stops.getValue().get(i + 1);
            if (stop != null && stop.getSearchable() != null && !stop.getName().isEmpty()) {
                builder.addDestinationWaypoint(WaypointHelper.from(stop.getSearchable()));
            }
        }
        RouteRequest routeRequest = builder.build();
        if (startStop != null && startStop.getSearchable() != null) {
            // The NAVIGATE analytics event is tied to the start stop only.
            CalvitiaAnalyticsApi.getInstance().addMapAnalyticsEvent(startStop.getSearchable(), MapAnalyticsActionType.NAVIGATE);
        }
        mapApi.requestRouting(routeRequest, listener);

    }

    /**
     * Routes from a tag to one destination, without using the stored stop list or its validation.
     */
    public void processRoutingRequest(Tag startPoint, ISearchable destination, RoutingRequestCallback listener) {

        // The zone is built from the destination.
        IZone destinationZone = new Zone(destination.getPropertyId(), destination.getBuildingId(), destination.getFloorId());

        // Rejected only when both the building id and the property id are negative; a known
        // building or property alone is enough.
        if (destination.getBuildingId() < 0 && destinationZone.getPropertyId() < 0) {
            messages.postValue(new ConsumableEvents.Event<>(destinationErrorMessage));
            return;
        }

        RouteOptions themedInternalOptions = PreferenceManager.getInstance(context).getRouteOptions();
        com.calvitia.positioning.coreObjects.RouteOptions routeOptions = new com.calvitia.positioning.coreObjects.RouteOptions();
        routeOptions.setOptimizeRoute(themedInternalOptions.isShortestRoute());
        // Always marked as from current location, even though the tag is also set as an explicit
        // start waypoint below.
        routeOptions.setFromCurrentLocation(true);
        routeOptions.setAccessibility(themedInternalOptions.isAccessibilityRequired());
        routeOptions.setIncludeElevators(themedInternalOptions.isAllowElevators());
        routeOptions.setIncludeEscalators(themedInternalOptions.isAllowEscalators());
        routeOptions.setIncludeStairs(themedInternalOptions.isAllowStairs());


        RouteRequest routeRequest = new RouteRequest.Builder()
                .setRouteOptions(routeOptions)
                .setStartWaypoint(WaypointHelper.from(startPoint))
                .addDestinationWaypoint(WaypointHelper.from(destination))
                .build();
        // The tag's first location seeds assisted positioning as user input, but only on a
        // CalvitiaCoreApi and only when the tag has locations.
        if (coreApi instanceof CalvitiaCoreApi && !startPoint.getLocations().isEmpty()) {
            ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser, startPoint.getLocations().get(0));
        }

        CalvitiaAnalyticsApi.getInstance().addMapAnalyticsEvent(startPoint, MapAnalyticsActionType.NAVIGATE);
        mapApi.requestRouting(routeRequest, listener);

    }

    /**
     * Creates a routing request for the given itinerary stops
     *
     * @return routing request
     */
    public static RouteRequest createRequest(Context context, List<ItineraryStop> stops, boolean emergencyRoute) {
        // Get theme options
        RouteOptions themedInternalOptions = PreferenceManager.getInstance(context).getRouteOptions();
        // Static, so it works without a manager instance and reads route preferences through the
        // given context. It sets the emergency flag, which the instance methods leave alone.
        com.calvitia.positioning.coreObjects.RouteOptions routeOptions = new com.calvitia.positioning.coreObjects.RouteOptions();
        routeOptions.setOptimizeRoute(themedInternalOptions.isShortestRoute());
        routeOptions.setAccessibility(themedInternalOptions.isAccessibilityRequired());
        routeOptions.setIncludeElevators(themedInternalOptions.isAllowElevators());
        routeOptions.setIncludeEscalators(themedInternalOptions.isAllowEscalators());
        routeOptions.setIncludeStairs(themedInternalOptions.isAllowStairs());
        routeOptions.setEmergency(emergencyRoute);

        // Create routing builder
        RouteRequest.Builder builder = new RouteRequest.Builder();

        // With fewer than two stops, the request carries options only, with no waypoints, and
        // from-current-location stays at the RouteOptions default.
        if(stops.size() >= 2) {
            ItineraryStop startStop = stops.get(0);
            // A my-location start adds no start waypoint. Any other start adds one only if it has
            // a searchable.
            if (startStop.isMyLocation()) {
                routeOptions.setFromCurrentLocation(true);
            } else {
                routeOptions.setFromCurrentLocation(false);
                ISearchable searchable = startStop.getSearchable();
                if(searchable != null) {
                    builder.setStartWaypoint(WaypointHelper.from(searchable));
                }
            }

            // Add waypoints
            List<ItineraryStop> endStops = stops.subList(1, stops.size());
            // Every later stop with a searchable becomes a destination, in list order; stops
            // without one are skipped.
            for (ItineraryStop endStop : endStops) {
                ISearchable endStopSearchable = endStop.getSearchable();
                if (endStopSearchable != null) {
                    builder.addDestinationWaypoint(WaypointHelper.from(endStopSearchable));
                }
            }
        }

        // Finalize request
        return  builder
                    .setRouteOptions(routeOptions)
                    .build();
    }
}
