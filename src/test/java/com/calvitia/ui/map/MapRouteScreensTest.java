/*
 * Drives the map screen's routing screens under Robolectric against a stub server that setUp
 * starts before each test. Each test first calls launch() itself, so it can set up a simulated
 * walk or sensors before the screen starts. It then clicks real views and polls with
 * waitAsTimePasses until the expected fragment, row text, toast or dialog appears. The fields
 * activity and uiApi are set by launch() and read by every helper. The helpers read state from the
 * itinerary manager's live data, the map fragment's child fragment manager and the shown views.
 * Two of them reach private fields by reflection, and tearDown closes the screen before stopping
 * the server.
 */
package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SearchView;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.managers.PreferenceManager;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.beans.map.RouteOptions;
import com.calvitia.ui.map.dialog.ReachedDestinationOnMapFragment;
import com.calvitia.ui.map.routing.navigation.NavigationModeFragment;
import com.calvitia.ui.map.routing.preview.RoutePreviewFragment;
import com.calvitia.ui.map.routing.steps.StepsFragment;
import com.calvitia.ui.search.SearchDialogFragment;
import com.calvitia.ui.utils.DistanceStringHelper;
import com.calvitia.ui.utils.common.Settings;
import com.calvitia.ui.utils.helpers.TextToSpeechHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * The map screen's routes behind the licence, on the sample property: the itinerary and its
 * route options, the route preview and its steps, navigation along a simulated walk to the
 * destination, and the routing errors the screen handles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapRouteScreensTest {
    /**
     * Started fresh by setUp for each test and stopped in tearDown.
     */
    private StubServer server;
    /**
     * Set only by launch(); the route-preview test recreates through this same controller, and
     * tearDown hands it to closeMapScreen.
     */
    private ActivityController<? extends Activity> launched;
    /**
     * Helpers such as text(), searchDialog() and mapViewModel() read this field, so after
     * launched.recreate() the test must assign the new activity here.
     */
    private FragmentActivity activity;
    /**
     * Obtained from the launched activity; it supplies the itinerary manager and the map API that
     * the assertions and seeding calls use.
     */
    private MapUiApi uiApi;

    @Before
    public void setUp() throws Exception {
        // Only the process starts here; the screen itself waits for launch(), so
        // CalvitiaCoreDetail and sensor setup done earlier in a test are in place when it starts.
        server = SdkTestSupport.startMapScreenProcess();
    }

    @After
    public void tearDown() {
        // The launched screen is closed first, and only then is the server started in setUp
        // stopped.
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    private void launch() throws Exception {
        // The 1 is the same property id that stop() searches and that the navigation test waits
        // for in the user's last known position.
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        activity = (FragmentActivity) launched.get();
        // The cast needs the launched activity to implement CalvitiaMapUiApiProvider; any other
        // activity throws ClassCastException here.
        uiApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi();
    }

    /**
     * Plans an itinerary only through the UI: search picks, add, drag, remove and swap. It checks
     * the toasts that block directions, then checks that route options are written to preferences
     * and shown again when the dialog reopens.
     */
    @Test
    public void theItineraryIsPlannedThroughSearchReorderedSwappedAndItsRouteOptionsKept() throws Exception {
        launch();
        // All route screens are child fragments of this map fragment, which is why shown() and the
        // option-dialog lookups use its child fragment manager.
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);

        // "Navigate" on the property strip opens the itinerary: my location, then a destination to choose.
        activity.findViewById(R.id.navigate_btn).performClick();
        // shown() returns the fragment only once it is resumed, so the cast below does not see a
        // fragment that is merely added.
        waitAsTimePasses(() -> shown(map, ItineraryFragment.TAG) != null);
        ItineraryFragment itinerary = (ItineraryFragment) shown(map, ItineraryFragment.TAG);
        // Until a destination is picked, the second stop's name is the empty string, so the
        // expected list is ["My location", ""].
        waitAsTimePasses(() -> stopNames().equals(List.of("My location", "")));
        // Directions before a destination is chosen: the screen asks for one.
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> "Choose a destination.".equals(ShadowToast.getTextOfLatestToast()));

        // The destination is chosen through search; "my location" is offered for the start only.
        clickRow(itinerary, 1);
        SearchDialogFragment search = searchDialog();
        assertEquals(View.GONE, search.getDialog().findViewById(R.id.my_location).getVisibility());
        pick(search, "Gadget Loft");
        waitAsTimePasses(() -> stopNames().equals(List.of("My location", "Gadget Loft")));
        // Adds a third stop at the end of the list, filled by the next pick().
        activity.findViewById(R.id.itinerary_add_destination_button).performClick();
        pick(searchDialog(), "Noodle House");
        waitAsTimePasses(() -> stopNames().equals(List.of("My location", "Gadget Loft", "Noodle House")));
        // Row 0 is the start row, the only one for which the search dialog shows the my-location
        // option.
        clickRow(itinerary, 0);
        search = searchDialog();
        assertEquals(View.VISIBLE, search.getDialog().findViewById(R.id.my_location).getVisibility());
        pick(search, "Maple Threads");
        waitAsTimePasses(() -> stopNames().equals(List.of("Maple Threads", "Gadget Loft", "Noodle House")));

        // Destinations are dragged into another order and removed; with two stops, they swap.
        RecyclerView rows = activity.findViewById(R.id.itinerary_destinations);
        // Moves row 2 (Noodle House) onto row 1, turning [Maple Threads, Gadget Loft, Noodle
        // House] into [Maple Threads, Noodle House, Gadget Loft].
        dragRow(itinerary, rows, 2, 1);
        waitAsTimePasses(() -> stopNames().equals(List.of("Maple Threads", "Noodle House", "Gadget Loft")));
        // Removing row 1 (Noodle House) leaves two stops, the case in which the swap button is
        // expected to become visible.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_remove_stop).performClick();
        waitAsTimePasses(() -> stopNames().equals(List.of("Maple Threads", "Gadget Loft")));
        waitAsTimePasses(() -> activity.findViewById(R.id.itinerary_swap_button).getVisibility() == View.VISIBLE);
        // Swap reverses the two stops: [Maple Threads, Gadget Loft] becomes [Gadget Loft, Maple
        // Threads].
        activity.findViewById(R.id.itinerary_swap_button).performClick();
        waitAsTimePasses(() -> stopNames().equals(List.of("Gadget Loft", "Maple Threads")));

        // My location as the last stop: directions say it can only be the start.
        clickRow(itinerary, 0);
        // The my-location choice replaces row 0's stop, so the list becomes [My location, Maple
        // Threads].
        searchDialog().getDialog().findViewById(R.id.my_location).performClick();
        waitAsTimePasses(() -> stopNames().equals(List.of("My location", "Maple Threads")));
        // After the swap, My location is the last stop, which is the case the directions button
        // refuses with a toast.
        activity.findViewById(R.id.itinerary_swap_button).performClick();
        waitAsTimePasses(() -> stopNames().equals(List.of("Maple Threads", "My location")));
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> "My location can only be the start.".equals(ShadowToast.getTextOfLatestToast()));

        // Route options: without stairs, kept by the preferences and shown so when opened again.
        activity.findViewById(R.id.itinerary_route_options_button).performClick();
        // The options dialog is a child of the map fragment, so it is looked up there rather than
        // in the activity's manager.
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG) != null);
        DialogFragment options = (DialogFragment) map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG);
        ((CompoundButton) options.getDialog().findViewById(R.id.route_options_stairs)).setChecked(false);
        options.getDialog().findViewById(R.id.route_options_apply).performClick();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG) == null);
        // The options are read back from PreferenceManager, not from the dialog: stairs off, and
        // elevators and escalators left on with accessibility off.
        RouteOptions kept = PreferenceManager.getInstance(activity).getRouteOptions();
        assertFalse(kept.isAllowStairs());
        assertTrue(kept.isAllowElevators() && kept.isAllowEscalators() && !kept.isAccessibilityRequired());
        activity.findViewById(R.id.itinerary_route_options_button).performClick();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG) != null);
        options = (DialogFragment) map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG);
        // A fresh dialog instance is fetched after reopening; its stairs switch must show the
        // stored value.
        assertFalse(((CompoundButton) options.getDialog().findViewById(R.id.route_options_stairs)).isChecked());

        // Accessibility asks for a step-free route: elevators only, the three options locked; kept so.
        options.getDialog().findViewById(R.id.route_options_accessibility).performClick();
        assertStepFree(options);
        options.getDialog().findViewById(R.id.route_options_apply).performClick();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG) == null);
        kept = PreferenceManager.getInstance(activity).getRouteOptions();
        // Order is accessibility, elevators, stairs, escalators, the same order assertStepFree
        // checks.
        assertEquals(List.of(true, true, false, false), List.of(kept.isAccessibilityRequired(), kept.isAllowElevators(),
                kept.isAllowStairs(), kept.isAllowEscalators()));
        activity.findViewById(R.id.itinerary_route_options_button).performClick();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG) != null);
        // The step-free state, including the locked switches, has to survive closing and reopening
        // the dialog.
        assertStepFree((DialogFragment) map.getChildFragmentManager().findFragmentByTag(RouteOptionsBSDialogFragment.TAG));
    }

    /**
     * Seeds a two-stop itinerary and checks the route preview's texts, segment rows and floor
     * switching. It also checks the steps list in imperial units, that closing removes the route
     * from the map, and that recreating the activity drops the preview.
     */
    @Test
    public void directionsPreviewTheRouteItsSegmentsAndItsSteps() throws Exception {
        launch();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        // Set before the preview exists, so every distance it formats is in feet, matching the
        // DistanceStringHelper imperial string built below.
        PreferenceManager.getInstance(activity).setDistancePreferences(Settings.DistanceUnits.IMPERIAL);
        // Seeds the itinerary directly through the manager instead of through search, so
        // directions can be requested at once.
        uiApi.itineraryManager().setAll(List.of(stop("Maple Threads"), stop("Gadget Loft")));
        activity.findViewById(R.id.navigate_btn).performClick();
        waitAsTimePasses(() -> shown(map, ItineraryFragment.TAG) != null);

        // Directions: the preview shows the route from the start to the destination, its distance
        // (in the units chosen) and time, and its segments, each with its floor and walking time.
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null);
        // The route is taken from the view model's last routing response, so the expected distance
        // and time are derived from the same route the screen shows.
        Route route = mapViewModel().getLastRoutingResponseLiveData().getValue().getCurRoute();
        waitAsTimePasses(() -> text(R.id.tv_to).equals("Gadget Loft"));
        assertEquals("Maple Threads", text(R.id.tv_from));
        assertEquals("Maple Threads to Gadget Loft", text(R.id.tv_from_to));
        DistanceTime whole = route.requestEstimate();
        // The expected text is built with the screen's own helper; with a 2.5-minute estimate,
        // Math.round gives 3, so the row must read "<distance> ft, 3 min".
        String distance = DistanceStringHelper.getRoundedImperialDistanceString(whole.getDistanceMeters()).asString();
        assertTrue(distance.endsWith(" ft"));
        assertEquals(distance + ", " + Math.round(whole.getTimeMinutes()) + " min", text(R.id.tv_distance_time));
        RecyclerView segments = activity.findViewById(R.id.rv_segments);
        // Only the attached rows are counted; four segments are expected, the fourth starting with
        // "1, ".
        waitAsTimePasses(() -> rowTexts(segments, R.id.segment_info).size() == 4);
        assertTrue(rowTexts(segments, R.id.segment_info).get(3).startsWith("1, "));
        assertEquals("North Hall, G", text(R.id.tv_info));

        // Another segment chosen, once the map has gone over the route's floors: the map shows
        // its building and floor.
        SdkTestSupport.pause(1500);
        // Clicking the fourth segment's row is expected to switch building 102's current floor.
        segments.getChildAt(3).findViewById(R.id.segment_parent).performClick();
        // Integer.valueOf(1022).equals(...) stays false while the current floor id is null, so the
        // poll keeps waiting instead of throwing.
        waitAsTimePasses(() -> Integer.valueOf(1022).equals(uiApi.getMapApi().getBuildingLayers(102).getCurrentFloorId()));
        assertEquals("South Hall, L1", text(R.id.tv_info));

        // The steps: the route's total and each instruction with its distance (in the units chosen) and time.
        activity.findViewById(R.id.btn_view_steps).performClick();
        // The steps fragment is matched by type and resumed state, not by tag.
        waitAsTimePasses(() -> map.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof StepsFragment && f.isResumed()));
        RecyclerView steps = activity.findViewById(R.id.rv_steps);
        waitAsTimePasses(() -> rowTexts(steps, R.id.tv_instruction_text).size() == 5);
        assertEquals(List.of("Start at Maple Threads", "Exit North Hall", "Enter South Hall",
                "Take the elevator up to Level 1", "Arrive at Gadget Loft"), rowTexts(steps, R.id.tv_instruction_text));
        // Each step reads "<feet> ft, <time>min"; for example "120 ft, 1 min" matches.
        assertTrue(rowTexts(steps, R.id.tv_distance_time).get(1).matches("\\d+ ft, .*min"));
        // The steps total must equal the whole-route distance string computed from the estimate
        // above.
        assertEquals(distance, text(R.id.tv_total_distance));

        // Minimized, then the preview closed: the route leaves the map.
        activity.findViewById(R.id.btn_minimize).performClick();
        // Minimizing keeps the preview resumed while the steps list leaves the activity's view
        // tree.
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null && activity.findViewById(R.id.rv_steps) == null);
        // Reads the static "listeners" field of CalvitiaMapNotification; get(null) works only
        // because the field is static.
        java.lang.reflect.Field listeners = CalvitiaMapNotification.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        java.util.Set<?> registered = (java.util.Set<?>) listeners.get(null);
        // The poll iterates the set fetched once above, and waits until no StepsFragment remains
        // in it.
        waitAsTimePasses(() -> registered.stream().noneMatch(listener -> listener instanceof StepsFragment));
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RoutePreviewFragment.TAG) == null);
        // The routing layer of floor 1022 must be empty once the preview is closed.
        waitAsTimePasses(() -> uiApi.getMapApi().getBuildingLayers(102).getFloorLayer(1022).getRoutingLayer().getAll().isEmpty());

        // Turned while the preview shows: the screen comes back without the preview, and no crash.
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null && text(R.id.tv_to).equals("Gadget Loft"));
        // Recreation builds a new activity and fragments; the old map fragment reference belongs
        // to the destroyed activity, hence the fresh lookup.
        launched.recreate();
        activity = (FragmentActivity) launched.get();
        MapFragment turned = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        waitAsTimePasses(() -> turned.isResumed() && turned.getChildFragmentManager().findFragmentByTag(RoutePreviewFragment.TAG) == null);
    }

    /**
     * Simulates a walk onto the property, navigates to Green Bowl Salads, and exits and restarts
     * navigation. It collects the shown and spoken instructions until arrival, then checks that
     * closing the arrival dialog clears the route and the reached stop.
     */
    @Test
    public void goNavigatesAlongTheWalkSpeaksAndArrives() throws Exception {
        // The user comes from outside the property (long enough to cover the screen's start),
        // crosses the square to South Hall's door and walks to Green Bowl Salads.
        double square = -8189524.31;
        // Set before launch() so the simulator follows this path from the start; the walk speed
        // multiplier of 8 shortens the time it takes.
        CalvitiaCoreDetail.set(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                .setSimulatorUserPath(List.of(
                        new MercatorZone(-1, -1, -1, square - 200, 5700870, 0),
                        new MercatorZone(1, -1, -1, square, 5700870, 0),
                        new MercatorZone(1, -1, -1, square, 5700802.8, 0),
                        new MercatorZone(1, 102, 1021, -8189515.75, 5700802.8, 0),
                        new MercatorZone(1, 102, 1021, -8189474.38, 5700802.8, 0),
                        new MercatorZone(1, 102, 1021, -8189474.38, 5700818.85, 0)))
                .setSimulatorWalkSpeedMultiplier(8f)
                .build());
        // a phone with the sensors the blue dot needs (navigation is offered only then)
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        // Each of the four sensor types is added to the shadow sensor manager before the screen
        // starts.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PRESSURE}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        launch();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        TextToSpeechHelper.getInstance().setSpeechPreference(activity, true);
        // Declares the default locale available to the shadow speech engine, alongside turning the
        // speech preference on.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // The start is the user's own position, so the route depends on the simulated location
        // below.
        uiApi.itineraryManager().setAll(List.of(ItineraryStop.createFromMyLocation(activity.getResources()), stop("Green Bowl Salads")));
        CoreApi core = uiApi.getMapApi().getCoreApi();
        // Directions are requested only after the simulated position has reached property 1.
        waitAsTimePasses(() -> core.locationManager().getLastKnownPosition() != null && core.locationManager().getLastKnownPosition().getPropertyId() == 1);

        // Directions from the user, then Go: navigation shows the instruction ahead.
        activity.findViewById(R.id.navigate_btn).performClick();
        waitAsTimePasses(() -> shown(map, ItineraryFragment.TAG) != null);
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null && activity.findViewById(R.id.btn_go) != null);
        // Go can exist before it is enabled, so enablement is polled separately.
        waitAsTimePasses(() -> activity.findViewById(R.id.btn_go).isEnabled());
        activity.findViewById(R.id.btn_go).performClick();
        // An instruction with a distance reads "<instruction> in <distance>", so " in " marks that
        // one is shown.
        waitAsTimePasses(() -> shown(map, NavigationModeFragment.TAG) != null && text(R.id.text_view).contains(" in "));
        assertEquals("Start location to Green Bowl Salads", text(R.id.tv_destination));

        // Exit ends the navigation: the preview is back and the instructions stop.
        activity.findViewById(R.id.exit_button).performClick();
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null && map.getChildFragmentManager().findFragmentByTag(NavigationModeFragment.TAG) == null);
        // Exiting must also leave the map manager's routing navigation mode.
        assertFalse(uiApi.getMapApi().getCalvitiaMapManager().isInRoutingNavigationMode());

        // Go again: the instructions follow the walk, are spoken, and the remaining way shrinks.
        waitAsTimePasses(() -> activity.findViewById(R.id.btn_go) != null && activity.findViewById(R.id.btn_go).isEnabled());
        activity.findViewById(R.id.btn_go).performClick();
        // Waits until the placeholder "Calculating…" is replaced by a real instruction.
        waitAsTimePasses(() -> shown(map, NavigationModeFragment.TAG) != null && !text(R.id.text_view).equals("Calculating…"));
        // Delivers a successful init to the listener the latest speech instance was created with,
        // before the walk's instructions are gathered.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        List<String> instructions = new ArrayList<>();
        List<String> remaining = new ArrayList<>();
        // Each poll records distinct instruction and remaining-distance texts, and it stops when
        // the navigation fragment is gone or the arrival dialog is present. For example, "Enter
        // South Hall in 40 ft" becomes "Enter South Hall" after replaceFirst.
        waitAsTimePasses(() -> {
            NavigationModeFragment navigation = (NavigationModeFragment) map.getChildFragmentManager().findFragmentByTag(NavigationModeFragment.TAG);
            if (navigation == null || navigation.getChildFragmentManager().findFragmentByTag(ReachedDestinationOnMapFragment.TAG) != null) {
                return true;
            }
            String instruction = text(R.id.text_view).replaceFirst(" in .*", "");
            if (!instructions.contains(instruction)) {
                instructions.add(instruction);
            }
            if (!remaining.contains(text(R.id.tv_distance))) {
                remaining.add(text(R.id.tv_distance));
            }
            return false;
        });
        // The collected list is the failure message, so a missed instruction shows what was seen
        // instead.
        assertTrue(instructions.toString(), instructions.containsAll(List.of("Enter South Hall", "Arrive at Green Bowl Salads")));
        // More than two distinct remaining-distance texts means the figure changed during the
        // walk.
        assertTrue(remaining.size() > 2);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        assertTrue(spoken.toString(), spoken.stream().anyMatch(said -> said.startsWith("Enter South Hall")));
        // The arrival sentence must be the last one spoken.
        assertEquals("You have reached your destination.", spoken.get(spoken.size() - 1));

        // Arrival: the message names the destination; closing it leaves the route screens, the
        // route leaves the map and the reached stop the itinerary.
        NavigationModeFragment navigation = (NavigationModeFragment) map.getChildFragmentManager().findFragmentByTag(NavigationModeFragment.TAG);
        // The arrival dialog is a child of the navigation fragment, not of the map fragment.
        DialogFragment reached = (DialogFragment) navigation.getChildFragmentManager().findFragmentByTag(ReachedDestinationOnMapFragment.TAG);
        waitAsTimePasses(() -> reached.getDialog() != null && reached.getDialog().isShowing());
        assertEquals("Green Bowl Salads", ((TextView) reached.getDialog().findViewById(R.id.end_msg)).getText().toString());
        reached.getDialog().findViewById(R.id.btn_close).performClick();
        waitAsTimePasses(() -> map.getChildFragmentManager().findFragmentByTag(RoutePreviewFragment.TAG) == null);
        assertFalse(uiApi.getMapApi().getCalvitiaMapManager().isInRoutingNavigationMode());
        // Floor 1021 of building 102 is the floor the walk's last three zones carry; its routing
        // layer must be empty after arrival.
        assertTrue(uiApi.getMapApi().getBuildingLayers(102).getFloorLayer(1021).getRoutingLayer().getAll().isEmpty());
        assertFalse(stopNames().contains("Green Bowl Salads"));
    }

    /**
     * Requests directions without a known position, picks the start by panning the map, and checks
     * that the route begins at that point. A blocking alert added through the core API then makes
     * directions show an explaining dialog instead of a preview.
     */
    @Test
    public void withoutAPositionTheStartIsChosenOnTheMapAndBlockingAlertsAreExplained() throws Exception {
        launch();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
        // The start is My location, the case in which the location chooser is expected to appear.
        uiApi.itineraryManager().setAll(List.of(ItineraryStop.createFromMyLocation(activity.getResources()), stop("Gadget Loft")));
        activity.findViewById(R.id.navigate_btn).performClick();
        waitAsTimePasses(() -> shown(map, ItineraryFragment.TAG) != null);
        ItineraryFragment itinerary = (ItineraryFragment) shown(map, ItineraryFragment.TAG);

        // No position to start from: the places nearby are offered, or a start chosen on the map.
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        // The chooser is a child of the itinerary fragment, not of the map fragment.
        waitAsTimePasses(() -> itinerary.getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG) != null);
        DialogFragment chooser = (DialogFragment) itinerary.getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG);
        waitAsTimePasses(() -> chooser.getDialog() != null && chooser.getDialog().isShowing());
        assertEquals(activity.getString(R.string.err_routing_unknown_user_pos_wayfinding),
                ((TextView) chooser.getDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
        // the failed request gives entity selection on the map back
        assertTrue(uiApi.getMapApi().isEnableEntitySelection());
        chooser.getDialog().findViewById(R.id.btn_set_location_manually).performClick();
        waitAsTimePasses(() -> shown(map, ChooseUserPositionFragment.TAG) != null);
        // The pan hint is the latest dialog shown, read as an appcompat AlertDialog.
        androidx.appcompat.app.AlertDialog hint = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pan_the_map_to_set_location), text(hint, android.R.id.message));
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The focus zone is captured after the hint is dismissed and before confirming, so it
        // holds the map centre that becomes the start.
        MercatorZone chosen = uiApi.getMapApi().getMapFocusZone();
        activity.findViewById(R.id.btn_set_location).performClick();

        // The point under the map's centre is the start of the route shown.
        waitAsTimePasses(() -> shown(map, RoutePreviewFragment.TAG) != null && text(R.id.tv_to).equals("Gadget Loft"));
        assertEquals("Start location", text(R.id.tv_from));
        RouteSegment first = mapViewModel().getLastRoutingResponseLiveData().getValue().getCurRoute().getStartRouteSegment();
        assertEquals(chosen.getBuildingId(), first.getBuildingId());
        // x is compared with a tolerance of 1 map unit.
        assertEquals(chosen.getX(), first.getPath().get(0).getX(), 1);

        // Works close South Hall's door: the way there is refused, and a dialog says why.
        activity.getOnBackPressedDispatcher().onBackPressed();
        waitAsTimePasses(() -> shown(map, ItineraryFragment.TAG) != null && map.getChildFragmentManager().findFragmentByTag(RoutePreviewFragment.TAG) == null);
        ((CalvitiaCoreApi) uiApi.getMapApi().getCoreApi()).coreAlerts().addAlert("{\"alertType\": 1, \"geofenceKey\": \"south-door-works\","
                + " \"propertyId\": 1, \"buildingId\": -1, \"floorId\": -1, \"blocking\": true,"
                + " \"polygon\": [[-8189520, 5700798], [-8189510, 5700798], [-8189510, 5700808], [-8189520, 5700808]]}");
        // Keeps the current latest alert dialog so the poll can detect a new one by identity.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.itinerary_directions_button).performClick();
        waitAsTimePasses(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("An alert blocks this route.", dialog.getTitle().toString());
        assertEquals("An alert along this route closes the way.", dialog.getMessage().toString());
        // A refused route must not open the preview.
        assertEquals(null, map.getChildFragmentManager().findFragmentByTag(RoutePreviewFragment.TAG));
        assertTrue(uiApi.getMapApi().isEnableEntitySelection());
    }

    // ---- helpers

    private MapViewModel mapViewModel() {
        // Scoped to the current activity field, so after recreation it reads the new activity's
        // store.
        return new ViewModelProvider(activity).get(MapViewModel.class);
    }

    /** The sample property's place of that name, as an itinerary stop. */
    private ItineraryStop stop(String name) {
        // The entity list arrives through a callback; the reference stays null until it does,
        // which is what the poll waits on.
        AtomicReference<List<SearchEntity>> all = new AtomicReference<>();
        uiApi.getMapApi().getCoreApi().propertyManager().getSearchEntityListByPropertyId(1, all::set);
        waitAsTimePasses(() -> all.get() != null);
        // Names must match exactly; findFirst().get() throws NoSuchElementException when no place
        // has the name.
        return ItineraryStop.createFromSearchEntity(all.get().stream().filter(p -> p.getName().equals(name)).findFirst().get());
    }

    /** The route options show accessibility, elevators, stairs, escalators as on, on, off, off, the last three locked. */
    private static void assertStepFree(DialogFragment options) {
        // Collects checked and enabled state in the order accessibility, elevators, stairs,
        // escalators.
        List<Boolean> checked = new ArrayList<>();
        List<Boolean> enabled = new ArrayList<>();
        for (int id : new int[]{R.id.route_options_accessibility, R.id.route_options_elevators,
                R.id.route_options_stairs, R.id.route_options_escalators}) {
            CompoundButton option = options.getDialog().findViewById(id);
            checked.add(option.isChecked());
            enabled.add(option.isEnabled());
        }
        assertEquals(List.of(true, true, false, false), checked);
        assertEquals(List.of(true, false, false, false), enabled);
    }

    /** The text of the shown view with the id. */
    private String text(int id) {
        TextView view = activity.findViewById(id);
        // Returns "" when the view is absent, so polls such as text(R.id.tv_to).equals(...) stay
        // false instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private static String text(android.app.Dialog dialog, int id) {
        // Unlike text(int), there is no null check: the dialog must contain a TextView with the
        // id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts of the views with the id in the list's rows, in order. */
    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached child views are read, not every adapter item, and each row must contain
        // the id.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static Fragment shown(MapFragment map, String tag) {
        Fragment fragment = map.getChildFragmentManager().findFragmentByTag(tag);
        // Returns null for a fragment that is added but not resumed, so polls on it wait for the
        // resumed state.
        return fragment != null && fragment.isResumed() ? fragment : null;
    }

    private List<String> stopNames() {
        List<ItineraryStop> stops = uiApi.itineraryManager().getItineraryStopsLiveData().getValue();
        // An unset live-data value gives an empty list, so equality polls simply keep waiting.
        return stops == null ? List.of() : stops.stream().map(ItineraryStop::getName).collect(Collectors.toList());
    }

    private void clickRow(ItineraryFragment itinerary, int position) {
        RecyclerView rows = itinerary.requireView().findViewById(R.id.itinerary_destinations);
        // Waits until the row at that adapter position is bound, because
        // findViewHolderForAdapterPosition returns null before then.
        waitAsTimePasses(() -> rows.findViewHolderForAdapterPosition(position) != null);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private SearchDialogFragment searchDialog() {
        waitAsTimePasses(() -> {
            // The search dialog is in the activity's fragment manager, not the map's, and it
            // counts only once resumed.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(SearchDialogFragment.TAG);
            return fragment != null && fragment.isResumed();
        });
        return (SearchDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(SearchDialogFragment.TAG);
    }

    /** Searches the name's first word in the dialog and taps the result with the name. */
    private void pick(SearchDialogFragment search, String name) {
        SearchView field = search.getDialog().findViewById(R.id.search_view);
        // Only the first word is submitted; "Gadget Loft" becomes the query "Gadget", and the full
        // name picks the result.
        field.setQuery(name.split(" ")[0], true);
        View root = search.getDialog().getWindow().getDecorView();
        waitAsTimePasses(() -> SdkTestSupport.shownViewWithText(root, name) != null);
        SdkTestSupport.tapText(root, name);
        // Returns only after the dialog is removed, so the next stopNames() poll sees the pick
        // applied.
        waitAsTimePasses(() -> activity.getSupportFragmentManager().findFragmentByTag(SearchDialogFragment.TAG) == null);
    }

    /** A drag of the row at from onto the row at to, as the itinerary's touch helper hears it. */
    private void dragRow(ItineraryFragment itinerary, RecyclerView rows, int from, int to) throws Exception {
        // Reads the fragment's private itemTouchHelper, then the helper's private mCallback.
        java.lang.reflect.Field field = ItineraryFragment.class.getDeclaredField("itemTouchHelper");
        field.setAccessible(true);
        java.lang.reflect.Field callbackField = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        androidx.recyclerview.widget.ItemTouchHelper.Callback callback =
                (androidx.recyclerview.widget.ItemTouchHelper.Callback) callbackField.get(field.get(itinerary));
        // Calls only onMove, with view holders at both positions; the positions must be bound, or
        // null holders are passed.
        callback.onMove(rows, rows.findViewHolderForAdapterPosition(from), rows.findViewHolderForAdapterPosition(to));
    }
}
