package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.MapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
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

/** The map screen's shared state rules: one-shot events, selection, tag display, itinerary edits and route request errors. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MapViewModelTest {
    private Application app;
    private ItineraryManager itinerary;
    private MapViewModel model;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CoreApi coreApi = CalvitiaCoreApi.newInstance(app);
        MapApi mapApi = SdkTestSupport.mapOver(coreApi, false, null);
        itinerary = new ItineraryManager(app, mapApi, new SearchRepository(app, mapApi));
        model = new MapViewModel(app, SdkTestSupport.uiApiOver(mapApi, itinerary));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eventsOpenTheirScreenOnce() {
        model.showItinerary();
        assertTrue(model.getShowItineraryLiveData().getValue().get());
        assertFalse(model.getShowItineraryLiveData().getValue().get());

        model.showChooseDestinationSearchDialogFragment(null, 2);
        assertEquals(Integer.valueOf(2), model.getShowChooseDestinationSearchDialogLiveData().getValue().get());
        assertNull(model.getShowChooseDestinationSearchDialogLiveData().getValue().get());

        model.showAllCustomTagsOnMap(true);
        assertTrue(model.getCustomTagDisplay().getValue());
        assertTrue(model.getCustomTagEvent().getValue().get());

        // a deselected entity closes the detail sheet: an event without entity
        model.processCalvitiaMapNotification(CalvitiaMapNotification.Type.entityDeselected, null);
        assertNull(model.getSelectedEntity());
        assertTrue(model.getShowSelectedEntityDetailLiveData().getValue() != null);
        assertNull(model.getShowSelectedEntityDetailLiveData().getValue().peek());
        assertEquals(MapStatus.NONE, model.mapStatusLiveData.getValue());
    }

    @Test
    public void routeRequestsNeedTwoStopsAndTheirErrorsAreExplained() {
        int[] completed = {0};
        model.requestRouting(Collections.singletonList(ItineraryStop.createEmptyStop()), v -> completed[0]++);
        assertEquals(1, completed[0]);
        assertEquals(app.getString(R.string.choose_destination), model.getMessageToShow().getValue().get());

        MapViewModel.RouteRequestError blocked = model.routeRequestError(
                CppRouteResponse.SDKErrorType.ALERT_BLOCKING_ROUTE, Arrays.asList("a1", "a2"));
        assertEquals(Arrays.asList("a1", "a2"), blocked.alertsBlockingThisRequest);
        assertEquals(app.getString(R.string.err_routing_alert), blocked.errorMessage);
        MapViewModel.RouteRequestError unknown = model.routeRequestError(
                CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING, null);
        assertTrue(unknown.alertsBlockingThisRequest.isEmpty());
        assertEquals(app.getString(R.string.err_routing_miscellaneous), unknown.errorMessage);
    }

    @Test
    public void itineraryEditsGoThroughTheItinerary() {
        ItineraryStop me = ItineraryStop.createFromMyLocation(app.getResources());
        itinerary.setAll(Arrays.asList(me, ItineraryStop.createEmptyStop()));
        shadowOf(Looper.getMainLooper()).idle();

        // a stop chosen past the last one is added (in place of the empty slot)
        model.onMyLocationSelected(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.itinerary_duplicate_found), model.getMessageToShow().getValue().get());

        model.onSwapItineraryItemsClicked();
        shadowOf(Looper.getMainLooper()).idle();
        List<ItineraryStop> stops = itinerary.getItineraryStopsLiveData().getValue();
        assertTrue(stops.get(0).isEmptyStop());
        assertTrue(stops.get(1).isMyLocation());
    }
}
