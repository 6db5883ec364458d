/*
 * Drives CalvitiaMapApi under Robolectric against a stub server, as a host app would. Before each
 * test, the process's map state is reset, a server and host activity are started, and the map is
 * started behind the licence. One selection listener then turns every property, building, floor
 * and entity change into a string in a shared list. Tests download and select property 1, then
 * check layers, recorded selections, camera position, LiveData events and the style parameters
 * each floor layer hands its tile decoder. After each test the map is destroyed and then the
 * server stopped, so the next setUp begins again.
 */
package com.calvitia.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.MAP_CONTAINER_ID;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.downloadWithTheMap;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapHostActivity;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.moveMapCamera;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.viewCommands;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.resetMapProcessState;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.selectSampleProperty;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startMapBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.core.MapPos;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.map.models.events.ClickType;
import com.calvitia.map.models.events.MapClickEvent;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.CartoCssMapLayer;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.models.plotting.SmallIcon;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.core.utils.helpers.StringHelper;
import com.carto.vectortiles.VectorTileDecoder;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What the map does through CalvitiaMapApi as the UI calls it, behind the licence, on the sample
 * property: the map attaches to its container, draws and selects the property, its buildings and
 * floors, selects, pins, highlights and decorates entities, moves its camera, and turns taps and
 * camera moves into events.
 */
@RunWith(RobolectricTestRunner.class)
public class MapApiTest {
    /** Shop 1103 (Circuit Corner), ground floor (1011) of North Hall (101): its centre and label point. */
    private static final MapPos SHOP = new MapPos(-8189445.84, 5700925.855);
    /**
     * The camera is put here before centring, so centring has to move it. At zoom 16 this focus
     * makes the on-screen scan choose building 102.
     */
    private static final MapPos SOUTH_HALL = new MapPos(-8189474.375, 5700802.795);

    /**
     * Holds the sample-data copy for the failing-download test; JUnit removes it after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Entries read "kind propertyId buildingId [floorId or previous building]"; for example,
     * "building 1 102 101" means building 102 of property 1 was selected after 101. The
     * copy-on-write list can be read inside wait loops while entries are added elsewhere without a
     * ConcurrentModificationException.
     */
    private final List<String> selections = new CopyOnWriteArrayList<>();
    private StubServer server;
    private AppCompatActivity activity;
    /**
     * Events of the first initialisation, in the order they arrived; the first test reads their
     * order.
     */
    private SdkTestSupport.MapInitRecord init;
    private CalvitiaMapApi mapApi;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else starts, so map state left in the process by an earlier test
        // does not carry over.
        resetMapProcessState();
        server = startServer();
        activity = mapHostActivity();
        init = new SdkTestSupport.MapInitRecord();
        // Returns once the map is running; init has then collected the licence refusal, the core
        // start and the success.
        mapApi = startMapBehindLicence(activity, init);
        // Registered after start-up, so the list holds only selections the tests themselves cause.
        mapApi.addMapSelectionChangeListener(new MapSelectionChangeListener() {
            @Override
            public void onPropertySelectionChange(int propertyId, int buildingId) {
                selections.add("property " + propertyId + " " + buildingId);
            }

            @Override
            public void onBuildingSelectionChange(int propertyId, int buildingId, int prevBuildingId) {
                selections.add("building " + propertyId + " " + buildingId + " " + prevBuildingId);
            }

            @Override
            public void onFloorSelectionChange(int propertyId, int buildingId, int floorId) {
                selections.add("floor " + propertyId + " " + buildingId + " " + floorId);
            }

            @Override
            public void onEntitySelectionChange(Entity entity) {
                selections.add("entity " + entity.getEntityId());
            }
        });
    }

    @After
    public void tearDown() {
        // The map is destroyed before its server goes away.
        mapApi.onDestroy();
        server.stop();
    }

    @Test
    public void theMapStartsInItsContainerAndARepeatCallAttachesItAgainAndCarriesViews() throws Exception {
        // The licence is refused, then verified: the core starts, then the map reports success.
        assertTrue(init.events.get(0).startsWith("Licence ERR_INCORRECT_LICENCE_FILE"));
        // The slice from "core" to the end must be exactly core then success: success comes right
        // after the core starts, and nothing follows it.
        assertEquals(List.of("core", "success"), init.events.subList(init.events.indexOf("core"), init.events.size()));
        assertTrue(mapApi.hasSetup());
        MainMapFragment fragment = mapApi.getCalvitiaMapManager().getMainMapFragment();
        assertEquals(MAP_CONTAINER_ID, ((View) fragment.getView().getParent()).getId());
        assertEquals(View.VISIBLE, fragment.getMapView().getVisibility());

        SdkTestSupport.MapInitRecord again = new SdkTestSupport.MapInitRecord();
        // A second initialisation of the same api, with a new record and the same container.
        mapApi.initializeCalvitiaMapApi(new MapInitializationDetails(activity, activity.findViewById(MAP_CONTAINER_ID)), again);
        waitAsTimePasses(() -> again.events.contains("success"));
        // A repeat start reports success alone, with no licence or core events.
        assertEquals(Collections.singletonList("success"), again.events);
        // The fragment found in the container is the same one as before; no new fragment replaces
        // it.
        assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(MAP_CONTAINER_ID));

        // Views of the host go over the map by tag, once per tag.
        TextView label = new TextView(activity);
        assertEquals("label", mapApi.addViewToMapFragment("label", label));
        // A second view under an existing tag still returns the tag, but the first view stays, as
        // the next line shows.
        assertEquals("label", mapApi.addViewToMapFragment("label", new TextView(activity)));
        assertSame(label, mapApi.getViewOnMap("label"));
        // The added view sits in a holder inside the fragment's root view, hence the two getParent
        // calls.
        assertSame(fragment.getView(), label.getParent().getParent());
        mapApi.removeViewFromMap("label");
        assertNull(mapApi.getViewOnMap("label"));
    }

    @Test
    public void aSelectedPropertyIsDrawnWithItsBuildingsAndFloorsAndListenersHearTheirIds() {
        // Downloads property 1 with the map, then selects it.
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);

        // The property's own places (two building footprints and the plaza) are vector elements;
        // each building has a layer per floor, its default floor shown, holding its places.
        PropertyLayers property = mapApi.getPropertyLayer(1);
        // polygonCount counts polygons only, so markers or other elements on the layer do not
        // change the three.
        assertEquals(3, polygonCount(((VectorElementMapLayer) property.getEntityLayer()).getAll()));
        BuildingLayers north = mapApi.getBuildingLayers(101);
        // The default floor of building 101 is 1011.
        assertEquals(1011, (int) north.getCurrentFloorId());
        // Checks only the first and last ids of each floor's range, 1101 and 1106.
        assertTrue(holds(north.getFloorLayer(1011), 101, 1101, 1106));
        assertTrue(holds(north.getFloorLayer(1012), 101, 1201, 1206));
        // 1201 is on floor 1012, so the ground floor's layer does not answer for it.
        assertFalse(holds(north.getFloorLayer(1011), 101, 1201));
        assertTrue(mapApi.getBuildingLayers(102) != null);
        waitAsTimePasses(() -> selections.contains("building 1 101 -1"));
        // The first record is the property with building -1: the property is selected before any
        // building, and -1 stands for none.
        assertEquals("property 1 -1", selections.get(0));

        mapApi.setSelectedBuilding(102);
        // The last field, 101, is the building selected before 102.
        waitAsTimePasses(() -> selections.contains("building 1 102 101"));
        assertTrue(holds(mapApi.getBuildingLayers(102).getFloorLayer(1021), 102, 2101, 2106));
        assertSame(mapApi.getBuildingLayers(102), mapApi.getSelectedBuildingLayers());

        mapApi.switchFloor(102, 1022);
        // switchFloor takes effect at once, so nothing is awaited here.
        assertEquals(1022, (int) mapApi.getBuildingLayers(102).getCurrentFloorId());
        assertTrue(selections.contains("floor 1 102 1022"));
        // An opacity above zero means the new floor's entities are shown.
        assertTrue(mapApi.getBuildingLayers(102).getFloorLayer(1022).getEntityLayer().getOpacity() > 0);

        mapApi.deselectBuilding();
        // Deselecting the building keeps property 1 selected, with building -1.
        assertEquals(1, mapApi.getSelectedLocation().getPropertyId());
        assertEquals(-1, mapApi.getSelectedLocation().getBuildingId());

        mapApi.removePropertyFromMap(1);
        assertNull(mapApi.getPropertyLayer(1));
        assertNull(mapApi.getBuildingLayers(101));
        assertEquals(-1, mapApi.getSelectedLocation().getPropertyId());
        // Removing the selected property clears its layers and the selection, and the last record
        // reports property -1 with building -1.
        assertEquals("property -1 -1", selections.get(selections.size() - 1));
    }

    @Test
    public void entitiesAreSelectedPinnedHighlightedAndGivenIcons() throws Exception {
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);
        // Shop 1103 on floor 1011 of building 101, taken from the core's property manager.
        Entity shop = entity(101, 1011, 1103);
        FloorLayer groundFloor = mapApi.getBuildingLayers(101).getFloorLayer(1011);

        // A selected entity is pinned at its label point, framed by the camera and reported.
        mapApi.selectEntity(shop);
        waitAsTimePasses(() -> selections.contains("entity 1103"));
        assertSame(shop, mapApi.getSelectedEntity());
        // Exactly one pin is on the ground floor, at the shop's x.
        assertEquals(Collections.singletonList(SHOP.getX()), xs(groundFloor.getPinLayer().getAll()));
        CalvitiaMapView mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();
        // The camera moves over time, so the test waits until its focus Y is within 0.01 of the
        // shop.
        waitAsTimePasses(() -> Math.abs(mapView.getFocusPos().getY() - SHOP.getY()) < 0.01);
        // Selecting an entity zooms to exactly 21.
        assertEquals(21f, mapView.getZoom(), 0);
        // The selected id reaches the layer's style as an anchored regex of the id.
        assertEquals("(^1103$)", styleParameter(groundFloor.getEntityLayer(), "selected_entity_id_regex"));
        mapApi.deselectEntity();
        assertNull(mapApi.getSelectedEntity());
        assertTrue(groundFloor.getPinLayer().getAll().isEmpty());
        // After deselection the regex parameter is an empty string rather than missing.
        assertEquals("", styleParameter(groundFloor.getEntityLayer(), "selected_entity_id_regex"));

        // Highlights by colour, removed by entity, by colour or all at once.
        mapApi.highlightEntities(List.of(shop, entity(101, 1011, 1101)), "#ff0000");
        waitAsTimePasses(() -> "#ff0000".equals(styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_COLORS[0]))
                && styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[0]).contains("(^1101$)"));
        mapApi.removeEntityHighlight(shop);
        // With the shop's highlight gone, slot 0's ids are exactly 1101's pattern.
        waitAsTimePasses(() -> "(^1101$)".equals(styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[0])));
        // A second colour takes the first slot, the red the second; the red removed, its slot is blanked.
        mapApi.highlightEntity(shop, "#222222");
        waitAsTimePasses(() -> "#ff0000".equals(styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_COLORS[1])));
        mapApi.removeEntityHighlightsByColor(1, "#ff0000");
        waitAsTimePasses(() -> "".equals(styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[1])));
        // Removing red took 1101 with it; the shop's dark highlight stays in slot 0.
        assertEquals("(^1103$)", styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[0]));
        mapApi.removeAllEntityHighlights(1);
        // Clearing all highlights empties the colour slot too.
        waitAsTimePasses(() -> "".equals(styleParameter(groundFloor.getEntityLayer(), StringHelper.MetaDataElements.HIGHLIGHT_COLORS[0])));

        // An icon without an image address shows its fallback drawable at the entity's icon point,
        // where the place's own icon (from its image address) stands too.
        waitAsTimePasses(() -> Collections.frequency(xs(groundFloor.getIconLayer().getAll()), SHOP.getX()) == 1);
        List<SmallIcon> icons = List.of(SmallIcon.from("", R.drawable.ic_map_pin, shop));
        mapApi.addIcons(activity, icons);
        // The added fallback icon makes two markers at the shop's x.
        waitAsTimePasses(() -> Collections.frequency(xs(groundFloor.getIconLayer().getAll()), SHOP.getX()) == 2);
        mapApi.removeIcons(icons);
        // Back to one: only the added icon is removed, and the place's own icon stays.
        waitAsTimePasses(() -> Collections.frequency(xs(groundFloor.getIconLayer().getAll()), SHOP.getX()) == 1);

        // A map position is pinned on its floor, which is shown; no position takes the pin away.
        MercatorZone upstairs = new MercatorZone(1, 101, 1012, -8189474.38, 5700909.8, 0);
        mapApi.selectMapPositionLocation(upstairs);
        FloorLayer firstFloor = mapApi.getBuildingLayers(101).getFloorLayer(1012);
        waitAsTimePasses(() -> firstFloor.getPinLayer().getAll().size() == 1);
        // Selecting a position switches the building to that position's floor.
        assertEquals(1012, (int) mapApi.getBuildingLayers(101).getCurrentFloorId());
        // The camera's focus X matches the position's X to within 1e-6.
        assertEquals(upstairs.getX(), mapView.getFocusPos().getX(), 1e-6);
        mapApi.selectMapPositionLocation(null);
        waitAsTimePasses(() -> firstFloor.getPinLayer().getAll().isEmpty());
    }

    @Test
    public void theCameraCentresTurnsFollowsCommandsAndTellsWhatItLooksAt() {
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);
        CalvitiaMapView mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();

        // The selected building (North Hall) is framed, with a margin, in the middle of the view.
        mapView.setFocusPos(SOUTH_HALL, 0);
        mapApi.centerPropertyInMap();
        // The expected focus is the framed centre of North Hall (X -8189474.375, Y 5700909.805);
        // the test waits while the camera animates.
        waitAsTimePasses(() -> Math.abs(mapView.getFocusPos().getY() - 5700909.805) < 0.01);
        assertEquals(-8189474.375, mapView.getFocusPos().getX(), 0.01);
        // The api reports the same zoom as the view.
        assertEquals(mapView.getZoom(), mapApi.getZoom(), 0);
        // The reported bounds take in a ground-floor point some 43 units west of the focus.
        assertTrue(mapApi.getMapStatus().getMapBounds().contains(new MercatorZone(1, 101, 1011, -8189517.18, 5700938.34, 0)));

        // Turned and tilted by a command, then north up and seen from above again.
        mapApi.onUpdateMapEvent(viewCommands(new UpdateMapViewEvent(UpdateMapViewEvent.ROTATE, 45f), new UpdateMapViewEvent(UpdateMapViewEvent.TILT, 30f)));
        waitAsTimePasses(() -> mapView.getMapRotation() == 45f && mapView.getTilt() == 30f);
        mapApi.rotateToAlignNorth();
        // Aligning north sets the rotation to 0 and the tilt to 90, which is straight down.
        waitAsTimePasses(() -> mapView.getMapRotation() == 0f && mapView.getTilt() == 90f);

        // The zone at the focus: the floor shown, where the focus lies on it; nothing outside.
        UpdateMapEvent toShop = new UpdateMapEvent();
        toShop.setNewMapPos(new Mercator(SHOP.getX(), SHOP.getY()));
        mapApi.onUpdateMapEvent(toShop);
        // The move sets the focus exactly, so X is compared without a tolerance.
        waitAsTimePasses(() -> mapView.getFocusPos().getX() == SHOP.getX());
        MercatorZone zone = mapApi.getMapFocusZone();
        // Focus on the shop gives property 1, building 101 and the shown floor 1011.
        assertEquals(List.of(1, 101, 1011), List.of(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId()));
        // 5000 units east lies outside the property, so the focus zone's property is -1.
        mapView.setFocusPos(new MapPos(SHOP.getX() + 5000, SHOP.getY()), 0);
        assertEquals(-1, mapApi.getMapFocusZone().getPropertyId());

        // Style, perspective and language reach the layers' styles.
        CartoCssMapLayer groundFloor = mapApi.getBuildingLayers(101).getFloorLayer(1011).getEntityLayer();
        mapApi.applyMapStyle(2, activity);
        assertEquals(2, mapApi.getMapStyle());
        // The perspective is a map setting the host sets before applying it, as the map screen does.
        MapParams.mapPerspective = 30;
        mapApi.applyMapPerspective(30);
        // Perspective 30 turns the layer style's use_3d parameter on.
        assertEquals("true", styleParameter(groundFloor, "use_3d"));
        mapApi.setLanguageCode("fr");
        // The language code goes to both the core's config and each layer's lang parameter.
        assertEquals("fr", mapApi.getCoreApi().config().getLanguageCode());
        assertEquals("fr", styleParameter(groundFloor, "lang"));
    }

    @Test
    public void tapsAndCameraMovesBecomeEventsAndTheScanPicksTheBuildingInView() {
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);
        CalvitiaMapView mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();
        List<Integer> mapEvents = new CopyOnWriteArrayList<>();
        // observeForever needs no lifecycle owner, so events arrive while the test thread waits.
        mapApi.getMapEvents().observeForever(event -> mapEvents.add(event.getEventType()));
        List<MapClickEvent> clicks = new CopyOnWriteArrayList<>();
        mapApi.getMapClickEvent().observeForever(clicks::add);

        // A camera move: moved, then idle and stable.
        moveMapCamera(mapApi, SHOP, 19f);
        waitAsTimePasses(() -> mapEvents.contains(30));
        // Takes the last 10 in the list and the two events after it, so events from earlier camera
        // moves are skipped. The move must then read 10, 20, 30.
        assertEquals(List.of(10, 20, 30), mapEvents.subList(mapEvents.lastIndexOf(10), mapEvents.lastIndexOf(10) + 3));

        // A tap on a shop reports it and selects it; a tap off the property deselects.
        tapTheMiddle(mapView);
        waitAsTimePasses(() -> !clicks.isEmpty());
        MapClickEvent onShop = clicks.get(clicks.size() - 1);
        assertEquals(ClickType.CLICK_TYPE_SINGLE, onShop.getClickType());
        assertEquals(1103, onShop.getClickEntity().getEntityId());
        assertEquals(1011, onShop.getClickLocation().getFloorId());
        // A tap selects the entity as well as reporting it, and the test waits for that.
        waitAsTimePasses(() -> mapApi.getSelectedEntity() != null && mapApi.getSelectedEntity().getEntityId() == 1103);

        moveMapCamera(mapApi, new MapPos(SHOP.getX() + 5000, SHOP.getY()), 19f);
        // The click count before the tap, so that clicks.get(before) is the first click this tap
        // adds.
        int before = clicks.size();
        tapTheMiddle(mapView);
        waitAsTimePasses(() -> clicks.size() > before);
        // A tap off the property comes as a deselect click with no entity and clears the
        // selection.
        assertEquals(ClickType.CLICK_TYPE_DESELECT, clicks.get(before).getClickType());
        assertNull(clicks.get(before).getClickEntity());
        assertNull(mapApi.getSelectedEntity());

        // Looking at South Hall from afar: the on-screen scan selects it, the other hall fades.
        moveMapCamera(mapApi, SOUTH_HALL, 16f);
        waitAsTimePasses(() -> selections.contains("building 1 102 101"));
        float northOpacity = mapApi.getBuildingLayers(101).getFloorLayer(1011).getEntityLayer().getOpacity();
        // The unselected hall is partly faded, neither hidden nor fully drawn.
        assertTrue(northOpacity > 0 && northOpacity < 1);
        // The selected hall's ground floor stays fully opaque.
        assertEquals(1f, mapApi.getBuildingLayers(102).getFloorLayer(1021).getEntityLayer().getOpacity(), 0);
    }

    @Test
    public void aDownloadWhosePlaceMetadataCannotBeLoadedEndsInFailure() throws Exception {
        // The server comes back on its port without the property's metadata (GET Cms/Property/1 answers 404).
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        // Starts on the same port, so the map's server address keeps working.
        server = StubServer.start(sampleDataWithoutMetadata(), port);

        AtomicBoolean completed = new AtomicBoolean();
        AtomicReference<Exception> failure = new AtomicReference<>();
        mapApi.startPropertyDownload(activity, 1, new PropertyDownloadManager.Listener() {
            @Override
            public void onComplete(int id) {
                completed.set(true);
            }

            @Override
            public void onFail(int id, Exception exception) {
                failure.set(exception);
            }
        });
        // Waits for either outcome; only then is failure required and completion ruled out.
        waitAsTimePasses(() -> completed.get() || failure.get() != null);
        assertNotNull("the download did not fail", failure.get());
        assertFalse(completed.get());
        // The metadata request was made; it was answered with a 404.
        assertTrue(server.getRequests().stream().anyMatch(request -> request.path().equals("Cms/Property/1")));
    }

    private static void tapTheMiddle(View view) {
        // The down and up events share the down time t, and the up comes 20 ms later at the same
        // point, which makes a short single tap at the view's centre.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The sample data without the property's metadata. */
    private File sampleDataWithoutMetadata() throws Exception {
        // A fresh copy in the temporary folder, so the deletion leaves the shared sample data
        // alone.
        Path data = SdkTestSupport.copyOfSampleData(folder.newFolder("data"));
        // Files.delete throws NoSuchFileException if the file is absent, so the test fails at once
        // if the sample layout changes.
        Files.delete(data.resolve("property-1/metadata.json"));
        return data.toFile();
    }

    private Entity entity(int buildingId, int floorId, int entityId) {
        // Property 1 is fixed. The lookup may give null, which holds treats as not held.
        return mapApi.getCoreApi().propertyManager().getEntity(1, buildingId, floorId, entityId);
    }

    /** True when the floor's entity layer holds each of the building's entities (its selection answers for its own only). */
    private boolean holds(FloorLayer floor, int buildingId, int... entityIds) {
        // Stops at the first id that is missing or not answered for; with no ids the result is
        // true.
        for (int entityId : entityIds) {
            Entity entity = entity(buildingId, floor.getFloorId(), entityId);
            // The lookup uses the floor's own id, so an id from another floor of the building is
            // not found there.
            if (entity == null || !floor.getEntityLayer().handleEntitySelection(entity, false)) {
                return false;
            }
        }
        return true;
    }

    private static int polygonCount(VectorElementVector elements) {
        // Counts only Polygon elements.
        int count = 0;
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) instanceof Polygon) {
                count++;
            }
        }
        return count;
    }

    private static List<Double> xs(VectorElementVector elements) {
        // Collects the centre x of each Marker in element order and skips other elements, so tests
        // can count markers at one x with Collections.frequency.
        List<Double> xs = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            VectorElement element = elements.get(i);
            if (element instanceof Marker) {
                xs.add(element.getGeometry().getCenterPos().getX());
            }
        }
        return xs;
    }

    /** A style parameter the layer gave its decoder: what the renderer would draw by (the stand-in draws nothing). */
    @SuppressWarnings("unchecked")
    private static String styleParameter(CartoCssMapLayer layer, String name) {
        try {
            // Reads the private decoder field of CartoCssMapLayer, then VectorTileDecoder's
            // private styleParameters map, by reflection.
            Field decoderField = CartoCssMapLayer.class.getDeclaredField("decoder");
            decoderField.setAccessible(true);
            Field parameters = VectorTileDecoder.class.getDeclaredField("styleParameters");
            parameters.setAccessible(true);
            Object decoder = decoderField.get(layer);
            // Holds the decoder's monitor while reading; a parameter never set comes back as null.
            synchronized (decoder) {
                return ((Map<String, String>) parameters.get(decoder)).get(name);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of returning a value.
            throw new AssertionError(e);
        }
    }
}
