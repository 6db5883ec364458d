/*
 * Checks MapViewModel under Robolectric against a real ItineraryManager and a map API built by
 * SdkTestSupport over a fresh core API. setUp builds the chain core API, map API, itinerary
 * manager, then the model, and idles the main looper so anything the constructors posted has
 * landed before a test reads LiveData. Event LiveData hold one-shot wrappers whose get() consumes
 * the payload, so a second read yields false or null. Itinerary edits are posted, so each edit is
 * followed by idling the looper before the stops are read back.
 */
package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.MapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.models.beans.map.ItineraryStop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** The map screen's shared state rules: one-shot events, selection, tag display, itinerary edits and route request errors. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MapViewModelTest {
    private Application app;
    private CoreApi coreApi;
    /**
     * The same manager the model reaches through the UI API, so tests can set stops directly and
     * read back what the model changed.
     */
    private ItineraryManager itinerary;
    private MapViewModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        coreApi = CalvitiaCoreApi.newInstance(app);
        // Built with the flag false; the last test builds a second map with true to read the
        // stored itinerary back.
        MapApi mapApi = SdkTestSupport.mapOver(coreApi, false, null);
        itinerary = new ItineraryManager(app, mapApi, new SearchRepository(app, mapApi));
        model = new MapViewModel(app, SdkTestSupport.uiApiOver(mapApi, itinerary));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsOpenTheirScreenOnce() {
        model.showItinerary();
        // The first get() takes the payload and the second finds it consumed, which is what keeps
        // the screen from opening twice.
        assertTrue(model.getShowItineraryLiveData().getValue().get());
        assertFalse(model.getShowItineraryLiveData().getValue().get());

        model.showChooseDestinationSearchDialogFragment(null, 2);
        // The payload is the index passed in (2); once read, the same wrapper gives null.
        assertEquals(Integer.valueOf(2), model.getShowChooseDestinationSearchDialogLiveData().getValue().get());
        assertNull(model.getShowChooseDestinationSearchDialogLiveData().getValue().get());

        model.showAllCustomTagsOnMap(true);
        // The display state is a plain value and stays true, while the paired event is one-shot.
        assertTrue(model.getCustomTagDisplay().getValue());
        assertTrue(model.getCustomTagEvent().getValue().get());

        // a deselected entity closes the detail sheet: an event without entity
        model.processCalvitiaMapNotification(CalvitiaMapNotification.Type.entityDeselected, null);
        assertNull(model.getSelectedEntity());
        assertTrue(model.getShowSelectedEntityDetailLiveData().getValue() != null);
        // peek() reads without consuming; the event exists but carries a null entity, which is the
        // close signal.
        assertNull(model.getShowSelectedEntityDetailLiveData().getValue().peek());
        assertEquals(MapStatus.NONE, model.mapStatusLiveData.getValue());
    }

    @Test
    public void routeRequestsNeedTwoStopsAndTheirErrorsAreExplained() {
        // A one-element array, because the lambda can only capture effectively final locals; it
        // counts completion callbacks.
        int[] completed = {0};
        // A single empty stop is fewer than two, yet the callback still runs once and the model
        // posts the choose-destination message instead of routing.
        model.requestRouting(Collections.singletonList(ItineraryStop.createEmptyStop()), v -> completed[0]++);
        assertEquals(1, completed[0]);
        assertEquals(app.getString(R.string.choose_destination), model.getMessageToShow().getValue().get());

        MapViewModel.RouteRequestError blocked = model.routeRequestError(
                CppRouteResponse.SDKErrorType.ALERT_BLOCKING_ROUTE, Arrays.asList("a1", "a2"));
        // Blocking alert ids are passed through unchanged.
        assertEquals(Arrays.asList("a1", "a2"), blocked.alertsBlockingThisRequest);
        assertEquals(app.getString(R.string.err_routing_alert), blocked.errorMessage);
        MapViewModel.RouteRequestError unknown = model.routeRequestError(
                CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING, null);
        // A null alert list comes back as an empty list, and this error type falls to the
        // miscellaneous message.
        assertTrue(unknown.alertsBlockingThisRequest.isEmpty());
        assertEquals(app.getString(R.string.err_routing_miscellaneous), unknown.errorMessage);
    }

    @Test
    public void itineraryEditsGoThroughTheItinerary() {
        ItineraryStop me = ItineraryStop.createFromMyLocation(app.getResources());
        // Starts from [my location, empty slot].
        itinerary.setAll(Arrays.asList(me, ItineraryStop.createEmptyStop()));
        shadowOf(Looper.getMainLooper()).idle();

        // a stop chosen past the last one is added (in place of the empty slot)
        model.onMyLocationSelected(5);
        shadowOf(Looper.getMainLooper()).idle();
        // My location is already the first stop, so choosing it again posts the duplicate message,
        // and the stops stay [my location, empty], as the swap below shows.
        assertEquals(app.getString(R.string.itinerary_duplicate_found), model.getMessageToShow().getValue().get());

        // Swapping two stops reverses them: [empty, my location].
        model.onSwapItineraryItemsClicked();
        shadowOf(Looper.getMainLooper()).idle();
        List<ItineraryStop> stops = itinerary.getItineraryStopsLiveData().getValue();
        assertTrue(stops.get(0).isEmptyStop());
        assertTrue(stops.get(1).isMyLocation());

        // two stops added at once are both kept; a removed stop stays removed when the itinerary is read back
        ItineraryStop lift = ItineraryStop.createFromTag(new Tag(Tag.TAG_TYPE_DEFAULT, "Lift", new MercatorZone(1, 101, 1011, 10, 20, 0)));
        ItineraryStop desk = ItineraryStop.createFromTag(new Tag(Tag.TAG_TYPE_DEFAULT, "Desk", new MercatorZone(1, 101, 1011, 30, 20, 0)));
        itinerary.addAll(Arrays.asList(lift, desk));
        shadowOf(Looper.getMainLooper()).idle();
        // The empty slot left by the swap is not among the names read back: three stops, my
        // location first.
        assertEquals(Arrays.asList(me.getName(), "Lift", "Desk"), names(itinerary));
        model.onStopRemoved(lift);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(me.getName(), "Desk"), names(itinerary));
        MapApi setUpMap = SdkTestSupport.mapOver(coreApi, true, null);
        ItineraryManager reloaded = new ItineraryManager(app, setUpMap, new SearchRepository(app, setUpMap));
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh ItineraryManager built afterwards reads the same two stops, so the removal
        // outlives the manager that made it.
        assertEquals(Arrays.asList(me.getName(), "Desk"), names(reloaded));
    }

    private static List<String> names(ItineraryManager itinerary) {
        return itinerary.getItineraryStopsLiveData().getValue().stream().map(ItineraryStop::getName).collect(Collectors.toList());
    }
}
