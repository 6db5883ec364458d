package com.calvitia.ui.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.tapText;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.tapMap;
import static com.calvitia.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvitia.StartApp;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.utils.UnitsConverter;
import com.calvitia.map.views.BaseMapFragment;
import com.calvitia.map.views.MapTopNotificationExplanationDialog;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.map.dialog.MapBuildingInfoFragment;
import com.calvitia.ui.map.explore.ChooseEntityInABuildingDialogFragment;
import com.calvitia.ui.map.explore.MultiLocationsSearchableDialogFragment;
import com.calvitia.ui.map.selected_entity.EntityDetailFragment;
import com.calvitia.ui.map.selected_mapoverlay.MapOverlayDetailFragment;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.searchables_list.SearchablesList;
import com.calvitia.ui.search.SearchDialogFragment;
import com.carto.core.MapPos;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The map screen's search, the entity and overlay sheets, the location pickers and the searchables
 * list, worked as a user works them, on the map screen behind the licence (property 1, North Hall).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapSearchAndDetailsTest {
    /** Circuit Corner (1103) and Maple Threads (1102), shops on North Hall's ground floor. */
    private static final MapPos CIRCUIT_CORNER = new MapPos(-8189445.84, 5700925.855);
    private static final MapPos MAPLE_THREADS = new MapPos(-8189474.38, 5700925.85);
    /** The corridor overlay of North Hall's ground floor: its centre. */
    private static final MapPos CORRIDOR_OVERLAY = new MapPos(-8189474.375, 5700909.805);
    /** The plaza overlay of the property, outside the halls: its centre. */
    private static final MapPos PLAZA_OVERLAY = new MapPos(-8189474.375, 5700856.300);

    private StubServer server;
    private ActivityController<? extends Activity> launched;
    private FragmentActivity activity;
    private CalvitiaMapApi mapApi;
    private MapFragment mapFragment;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetMapProcessState();
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.closeMapScreen(launched);
        // what the destroyed SDK posts (letting go of the process lifecycle) runs in this test
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The map screen of property 1, with the user standing in North Hall's corridor, or nowhere known. */
    private void start(boolean userInTheCorridor) throws Exception {
        MapParams.enableMapOverlayFeature.set(true);
        if (userInTheCorridor) {
            MercatorZone corridor = new MercatorZone(1, 101, 1011, -8189510.04, 5700898.39, 0);
            CalvitiaCoreDetail.set(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                    .setSimulatorUserPath(Arrays.asList(corridor, corridor))
                    .build());
        }
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        activity = (FragmentActivity) launched.get();
        mapApi = (CalvitiaMapApi) ui().getMapApi();
        mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
    }

    @Test
    public void theSearchListsWhatMatchesAndSelectsTheChoiceOnTheMap() throws Exception {
        start(false);
        // the search opens on the property's root categories; nothing was searched yet
        SearchDialogFragment search = openSearch();
        View content = search.getView();
        assertTrue(texts(content).containsAll(List.of(activity.getString(R.string.search_no_recent),
                "Food and drink", "Fashion", "Services", "Electronics", "Restrooms")));

        // typing searches 500 ms after the last key: the buildings, places and the property named so
        SearchView field = content.findViewById(R.id.search_view);
        View results = content.findViewById(R.id.rv_search_results);
        field.setQuery("Nor", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        field.setQuery("North", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals(View.GONE, results.getVisibility());
        settle(() -> texts(results).contains("Northwind Outfitters"));
        assertTrue(texts(results).containsAll(List.of("North Hall", "Calvitia Sample Centre", "Northwind Outfitters")));
        field.setQuery("Centre", false);
        settle(() -> texts(results).equals(List.of("Calvitia Sample Centre")));

        // no match: the empty state, and a search online offered
        field.setQuery("Zebra", false);
        settle(() -> content.findViewById(R.id.empty_search_results_error).isShown());
        assertTrue(texts(content).contains(activity.getString(R.string.search_online)));
        assertFalse(results.isShown());

        // the field cleared: the recent searches and the categories again, no results
        field.setQuery("", false);
        settle(() -> content.findViewById(R.id.pre_search_container).isShown());
        assertTrue(texts(content).containsAll(List.of(activity.getString(R.string.search_no_recent), "Food and drink", "Restrooms")));
        assertFalse(texts(content).contains(activity.getString(R.string.search_online)));
        assertFalse(results.isShown() || content.findViewById(R.id.empty_search_results_error).isShown());

        // a building chosen is selected on the map, and the search closes
        field.setQuery("Hall", false);
        settle(() -> texts(results).contains("South Hall"));
        tapText(results, "South Hall");
        settle(() -> search.getDialog() == null && mapApi.getSelectedLocation().getBuildingId() == 102);

        // a place chosen is selected on the map: its sheet opens
        SearchDialogFragment byName = openSearch();
        type(byName, "Maple", "Maple Threads");
        tapText(byName.getView().findViewById(R.id.rv_search_results), "Maple Threads");
        settle(() -> selected() == 1102 && texts(entitySheet()).contains("Maple Threads"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SearchDialogFragment.TAG));

        // it is a recent search now; a category chosen lists its places; a place standing in two
        // zones opens the picker, and the zone picked there is selected
        SearchDialogFragment again = openSearch();
        View recent = again.getView().findViewById(R.id.rv_recent_searches);
        assertTrue(texts(recent).contains("Maple Threads"));
        View found = again.getView().findViewById(R.id.rv_search_results);
        type(again, "Coffee", "Brightbean Coffee");
        assertEquals(List.of("Coffee and tea", "Brightbean Coffee", "Coffee and tea"), texts(found));
        tapText(found, "Coffee and tea");
        settle(() -> texts(found).equals(List.of("Brightbean Coffee", "Coffee and tea")));
        tapText(found, "Brightbean Coffee");
        MultiLocationsSearchableDialogFragment picker = shown(again.getChildFragmentManager(), MultiLocationsSearchableDialogFragment.class);
        settle(() -> texts(picker.getView()).contains("South Hall"));
        assertTrue(texts(picker.getView()).containsAll(List.of("Brightbean Coffee", "2 locations", "North Hall")));
        tapText(picker.getView(), "South Hall");
        settle(() -> selected() == 2101);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(SearchDialogFragment.TAG));
    }

    @Test
    public void anEntityTappedOnTheMapShowsItsSheetWhichBackCollapsesThenCloses() throws Exception {
        start(false);
        tapMap(mapApi, CIRCUIT_CORNER);
        settle(() -> texts(entitySheet()).contains("Circuit Corner") && sheetState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(1103, selected());
        View sheet = entitySheet();
        assertTrue(texts(sheet).containsAll(List.of("Circuit Corner", "Electronics", "North Hall, Ground floor",
                "Navigate", "Add to itinerary", "electronics", "gadgets")));

        // the header expands the sheet: 36 dp more room below the name
        View name = sheet.findViewById(R.id.selected_entity_name);
        int top = name.getPaddingTop();
        int bottom = name.getPaddingBottom();
        tapText(sheet, "Circuit Corner");
        settle(() -> sheetState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(top, name.getPaddingTop());
        assertEquals(bottom + UnitsConverter.dpToPx(36, activity), name.getPaddingBottom());
        // its About, telephone, website and opening hours, as the property metadata gives them
        assertTrue(texts(sheet).containsAll(List.of("Phones, chargers and cables, with repairs while you wait.",
                "+1 555 0131", "https://circuitcorner.example.com", "Mon-Sat 10:00-21:00, Sun 11:00-18:00")));

        // back collapses it, back again closes it and the entity is no longer selected
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(() -> sheetState() == BottomSheetBehavior.STATE_COLLAPSED);
        assertEquals(bottom, name.getPaddingBottom());
        activity.getOnBackPressedDispatcher().onBackPressed();
        settle(() -> sheetState() == BottomSheetBehavior.STATE_HIDDEN && mapApi.getSelectedEntity() == null);
        assertNull(mapFragment.getChildFragmentManager().findFragmentByTag(EntityDetailFragment.TAG));

        // navigate, with the user's position unknown: the sheet asks where the user stands
        tapMap(mapApi, MAPLE_THREADS);
        settle(() -> selected() == 1102 && texts(entitySheet()).contains("Maple Threads"));
        tapText(entitySheet(), "Navigate");
        EntityDetailFragment detail = (EntityDetailFragment) mapFragment.getChildFragmentManager().findFragmentByTag(EntityDetailFragment.TAG);
        Fragment chooser = shown(detail.getChildFragmentManager(), LocationChooserDialog.class);
        settle(() -> texts(chooser.getView()).contains("Circuit Corner"));
        assertTrue(texts(chooser.getView()).contains(activity.getString(R.string.err_routing_unknown_user_pos_wayfinding)));
        ((LocationChooserDialog) chooser).dismiss();

        // add to itinerary: the place becomes the itinerary's destination, which shows
        tapText(entitySheet(), "Add to itinerary");
        settle(() -> activity.findViewById(R.id.itinerary_add_destination_button) != null);
        List<ItineraryStop> stops = ui().itineraryManager().getItineraryStopsLiveData().getValue();
        assertEquals("Maple Threads", stops.get(stops.size() - 1).getName());
    }

    @Test
    public void anOverlayTappedOnTheMapShowsItsCardAndTheMapGoesToIt() throws Exception {
        start(true);
        // tapped off its centre: the card tells what, where, how far and how long a walk; the map
        // goes to the overlay
        tapMap(mapApi, new MapPos(CORRIDOR_OVERLAY.getX() + 20, CORRIDOR_OVERLAY.getY()));
        MapOverlayDetailFragment card = shown(mapFragment.getChildFragmentManager(), MapOverlayDetailFragment.class);
        settle(() -> texts(card.getView()).size() >= 6);
        List<String> shown = texts(card.getView());
        assertEquals(List.of("Main corridor", "North Hall"), shown.subList(0, 2));
        assertTrue(shown.get(2), shown.get(2).matches("\\d+ m away"));
        assertTrue(shown.get(3), shown.get(3).matches("\\d+ min|less than 1 min"));
        assertEquals(List.of("Navigate", "Add to itinerary"), shown.subList(4, 6));
        settle(() -> looksAt(CORRIDOR_OVERLAY));

        // one found by the search, while the map follows the user: the map stops following and
        // goes to it
        mapApi.setCameraFollowUser(true);
        SearchDialogFragment search = openSearch();
        type(search, "plaza", "Events on the plaza");
        tapText(search.getView().findViewById(R.id.rv_search_results), "Events on the plaza");
        settle(() -> texts(mapFragment.getView().findViewById(R.id.map_bottom_sheet_container)).contains("Events on the plaza")
                && !mapApi.isCameraFollowUser() && looksAt(PLAZA_OVERLAY));
    }

    @Test
    public void thePickersAndTheSearchablesListSelectTheLocationChosen() throws Exception {
        start(true);
        // a place in two zones, through the search: nearest first; its closest is selected
        SearchDialogFragment search = openSearch();
        type(search, "Brightbean", "Brightbean Coffee");
        tapText(search.getView().findViewById(R.id.rv_search_results), "Brightbean Coffee");
        MultiLocationsSearchableDialogFragment picker = shown(search.getChildFragmentManager(), MultiLocationsSearchableDialogFragment.class);
        settle(() -> texts(picker.getView()).contains("South Hall"));
        List<String> rows = texts(picker.getView());
        assertTrue(rows.toString(), rows.indexOf("North Hall") < rows.indexOf("South Hall"));
        // its logo comes from the server the SDK is pointed at
        settle(() -> server.getRequests().stream().anyMatch(request -> request.path().equals("icons/category-6.png")));
        tapText(picker.getView(), "Navigate to the closest");
        settle(() -> selected() == 1101 && texts(entitySheet()).stream().anyMatch(text -> text.matches("\\d+ m away")));

        // the searchables list: a group a searchable; a group in several zones expands to them
        List<SearchEntity> places = new ArrayList<>();
        ui().getMapApi().getCoreApi().propertyManager().getSearchEntityListByPropertyId(1, all -> all.stream()
                .filter(place -> place.getName().equals("Brightbean Coffee") || place.getName().equals("Maple Threads"))
                .forEach(places::add));
        List<SearchEntity> searchables = new ArrayList<>(places);
        searchables.add(restroomsSomewhereInNorthHall());
        List<Integer> chosen = new CopyOnWriteArrayList<>();
        View list = showSearchables(searchables, chosen);
        assertTrue(texts(list).containsAll(List.of("Places", "Brightbean Coffee", "Multiple locations", "Nearest",
                "Maple Threads", "Ground floor, North Hall", "View", "Restrooms")));
        View coffee = group(list, "Brightbean Coffee");
        coffee.findViewById(R.id.cb_choose).performClick();
        settle(() -> texts(list).contains("Ground floor, South Hall"));
        assertTrue(texts(list).containsAll(List.of("Ground floor, North Hall", "Ground floor, South Hall")));

        // its nearest is the one in the user's hall
        coffee.findViewById(R.id.btn_nearest).performClick();
        settle(() -> chosen.equals(List.of(1101)) && activity.getSupportFragmentManager().findFragmentByTag("searchables") == null);

        // a zone that is a whole building: choosing it lists the place's zones in that building
        ChooseEntityInABuildingDialogFragment inTheBuilding = chooseInTheBuilding(searchables, chosen);
        assertTrue(texts(inTheBuilding.getView()).containsAll(List.of("Restrooms", "3 locations", "Ground floor", "Level 1")));
        tapText(inTheBuilding.getView(), "Level 1");
        settle(() -> chosen.equals(List.of(1101, 1204)) && activity.getSupportFragmentManager().findFragmentByTag("searchables") == null);

        // turned while that choice, a building's card and a notification's explanation show: the
        // explanation shows again; the two that need their listener close, with no crash
        chooseInTheBuilding(searchables, chosen);
        MapBuildingInfoFragment.newInstance(mapApi.getCoreApi().buildingManager().getBuildingInfo(101), card -> card.dismiss())
                .show(activity.getSupportFragmentManager(), "building");
        MapTopNotificationExplanationDialog.newInstance(BaseMapFragment.TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR, List.of("Gyroscope"))
                .show(activity.getSupportFragmentManager(), MapTopNotificationExplanationDialog.TAG);
        shown(activity.getSupportFragmentManager(), MapBuildingInfoFragment.class);
        launched.recreate();
        activity = (FragmentActivity) launched.get();
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag(MapTopNotificationExplanationDialog.TAG) != null
                && texts(activity.getSupportFragmentManager().findFragmentByTag(MapTopNotificationExplanationDialog.TAG).getView()).contains("Gyroscope\n")
                && activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof MapBuildingInfoFragment || f.getChildFragmentManager().getFragments().stream()
                        .anyMatch(ChooseEntityInABuildingDialogFragment.class::isInstance)));
    }

    /** The restrooms of North Hall, and somewhere in North Hall (a zone of no one entity). */
    private SearchEntity restroomsSomewhereInNorthHall() throws Exception {
        Cms.Property property = ((CalvitiaCoreApi) mapApi.getCoreApi()).getMetadataRepository().getProperty(1);
        List<Cms.Entity> records = property.entities.stream()
                .filter(record -> record.buildingId == 101 && "Restrooms".equals(record.longName.get("en")))
                .collect(Collectors.toList());
        Cms.Entity somewhere = new Cms.Entity();
        somewhere.propertyId = 1;
        somewhere.buildingId = 101;
        somewhere.floorId = -1;
        somewhere.entityId = -1;
        somewhere.longName = Map.of("en", "Restrooms");
        somewhere.x = records.get(0).x;
        somewhere.y = records.get(0).y;
        records.add(somewhere);
        return new SearchEntity(property, records);
    }

    /** The searchables list over the map, as an app shows it; the entities chosen are kept. */
    private View showSearchables(List<SearchEntity> searchables, List<Integer> chosen) throws Exception {
        SearchablesList.ViewDialog dialog = SearchablesList.ViewDialog.newInstance("Places", searchables,
                (Entity entity) -> chosen.add(entity.getEntityId()));
        dialog.show(activity.getSupportFragmentManager(), "searchables");
        settle(() -> dialog.getView() != null && texts(dialog.getView()).contains("Restrooms"));
        return dialog.getView();
    }

    /** The searchables list, its restrooms chosen: the choice among their zones in North Hall. */
    private ChooseEntityInABuildingDialogFragment chooseInTheBuilding(List<SearchEntity> searchables, List<Integer> chosen) throws Exception {
        View list = showSearchables(searchables, chosen);
        group(list, "Restrooms").findViewById(R.id.cb_choose).performClick();
        settle(() -> texts(list).contains(activity.getString(R.string.choose)));
        tapText(list, activity.getString(R.string.choose));
        FragmentManager dialogs = activity.getSupportFragmentManager().findFragmentByTag("searchables").getChildFragmentManager();
        return shown(dialogs, ChooseEntityInABuildingDialogFragment.class);
    }

    /** The row of the searchables list's group. */
    private static View group(View list, String title) {
        View found = list.findViewById(R.id.explore_recycler);
        View[] row = new View[1];
        SdkTestSupport.waitFor(() -> {
            for (int i = 0; i < ((androidx.recyclerview.widget.RecyclerView) found).getChildCount(); i++) {
                View child = ((androidx.recyclerview.widget.RecyclerView) found).getChildAt(i);
                if (child.findViewById(R.id.cb_choose) != null && texts(child).contains(title)) {
                    row[0] = child;
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private SearchDialogFragment openSearch() throws Exception {
        activity.findViewById(R.id.btn_search).performClick();
        SearchDialogFragment search = shown(activity.getSupportFragmentManager(), SearchDialogFragment.class);
        settle(() -> texts(search.getView()).contains("Restrooms"));
        return search;
    }

    /** Types the text into the search and waits for the row. */
    private void type(SearchDialogFragment search, String text, String row) throws Exception {
        ((SearchView) search.getView().findViewById(R.id.search_view)).setQuery(text, false);
        settle(() -> texts(search.getView().findViewById(R.id.rv_search_results)).contains(row));
    }

    /** The fragment of the class the manager shows, once its view is there. */
    private <T extends Fragment> T shown(FragmentManager fragments, Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        settle(() -> {
            found.clear();
            fragments.getFragments().stream().filter(type::isInstance).map(type::cast)
                    .filter(fragment -> fragment.isResumed() && fragment.getView() != null).forEach(found::add);
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Whether the map looks at the position, to the centimetre. */
    private boolean looksAt(MapPos position) {
        MapPos focus = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView().getFocusPos();
        return Math.abs(focus.getX() - position.getX()) < 0.01 && Math.abs(focus.getY() - position.getY()) < 0.01;
    }

    private View entitySheet() {
        return activity.findViewById(R.id.selectedEntityFragmentContainer);
    }

    private int sheetState() {
        return mapFragment.entityDetailBottomSheetBehavior.getState();
    }

    /** The entity selected on the map, -1 for none. */
    private int selected() {
        Entity entity = mapApi.getSelectedEntity();
        return entity == null ? -1 : entity.getEntityId();
    }

    private MapUiApi ui() {
        return ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi();
    }

    private void settle(BooleanSupplier condition) throws InterruptedException {
        StartApp.settle(activity, condition);
        assertTrue("timed out on " + StartApp.texts(activity), condition.getAsBoolean());
    }
}
