/*
 * Robolectric tests that start the map on the sample property through CalvitiaMapApi and then feed
 * it inputs: Bluetooth scan results, sensor events, camera moves and the stub server's answers.
 * Each test polls until the map's layers, the server's recorded requests, the overlay database or
 * the merged base-layer file reach the expected state. setUp resets process state, starts the
 * server and builds the host activity, in that order. Every test then calls
 * startTheMapOnTheSampleProperty, which tearDown relies on because it destroys mapApi. Static
 * helpers filter layer elements by visibility and type and compare a marker's centre with a
 * position.
 */
package com.calvitia.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.downloadWithTheMap;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapHostActivity;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.moveMapCamera;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.resetMapProcessState;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.sampleBeacon;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.selectSampleProperty;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.sensorEvent;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startMapBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.appcompat.app.AppCompatActivity;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.carto.core.MapPos;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.utils.MapPackageDownloader;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.map.views.MapParams;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Behind the licence, what the map shows from elsewhere: the user's position from the core (the
 * blue dot, its accuracy and heading, the camera following it), the overlays and the tile packages
 * from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPositionAndServerDataTest {
    /**
     * The Robolectric application, used here for system services, the overlay database path and
     * the permission shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AppCompatActivity activity;
    /**
     * Null until startTheMapOnTheSampleProperty assigns it, so a test must start the map before
     * tearDown runs.
     */
    private CalvitiaMapApi mapApi;

    @Before
    public void setUp() throws Exception {
        resetMapProcessState();
        server = startServer();
        activity = mapHostActivity();
    }

    @After
    public void tearDown() {
        mapApi.onDestroy();
        server.stop();
        // The overlay flag is static and is switched on by one test; turning it off here keeps it
        // from carrying into later tests in the same process.
        MapParams.enableMapOverlayFeature.set(false);
    }

    /**
     * The map has to start behind the licence before the download and the property selection,
     * because both calls take the started mapApi.
     */
    private void startTheMapOnTheSampleProperty() throws Exception {
        mapApi = startMapBehindLicence(activity, new SdkTestSupport.MapInitRecord());
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);
    }

    @Test
    public void theBlueDotShowsTheCoresPositionAccuracyAndHeadingFollowedByTheCamera() throws Exception {
        // Permissions and an enabled adapter are set up before the map starts, so a Bluetooth LE
        // scan callback is registered by the time the test fetches it from the scanner shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // Both an accelerometer and a magnetometer are registered because the heading checks below
        // send events from each type.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        startTheMapOnTheSampleProperty();
        VectorElementMapLayer topLayer = mapApi.getLayerManager().getTopLayer();

        // Heard near North Hall's west beacon: the dot (with heading, indoors) and its accuracy ring.
        ScanCallback scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The scanner is the first registered callback; iterator().next() throws if the map never
        // started a scan. The second reading is stronger here, and the two values are swapped
        // later to move the fix east.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sampleBeacon(adapter, 1, -62));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sampleBeacon(adapter, 2, -85));
        // The two visible elements are the position marker and its accuracy polygon, the two types
        // picked out below.
        waitAsTimePasses(() -> visible(topLayer.getAll()).size() == 2);
        // Captured once, so the later fix can be compared against this first one.
        Position position = mapApi.getCoreApi().locationManager().getLastKnownPosition();
        // Re-reads the last known position on every poll, because fixes can keep arriving while
        // the marker catches up.
        waitAsTimePasses(() -> at(markers(visible(topLayer.getAll())).get(0), mapApi.getCoreApi().locationManager().getLastKnownPosition()));
        Polygon accuracy = (Polygon) visible(topLayer.getAll()).stream().filter(e -> e instanceof Polygon).findFirst().get();
        MapPos ringCentre = accuracy.getGeometry().getCenterPos();
        // The ring's centre gets a looser 0.5 tolerance than the marker's 1e-6 check.
        assertEquals(position.getX(), ringCentre.getX(), 0.5);
        assertEquals(position.getY(), ringCentre.getY(), 0.5);
        // A non-zero width shows that the ring was drawn with a radius and is not just a point.
        assertTrue(accuracy.getGeometry().getBounds().getDelta().getX() > 0);

        // The phone turned to the east: the dot's heading turns with it.
        sensors.sendSensorEventToListeners(sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
        // Gravity lies along z and the field's horizontal part along negative x. The usual
        // rotation-matrix formula gives an azimuth of 90°, east, for that input. The marker's
        // rotation is expected at -90°, within 1°.
        sensors.sendSensorEventToListeners(sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40));
        waitAsTimePasses(() -> Math.abs(markers(visible(topLayer.getAll())).get(0).getRotation() + 90) < 1);

        // Followed by the camera, the user moves east.
        mapApi.setCameraFollowUser(true);
        // The readings are swapped from before, now favouring the second beacon, and the next wait
        // expects the fix's x to grow.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sampleBeacon(adapter, 1, -85));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sampleBeacon(adapter, 2, -60));
        CalvitiaMapView mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();
        // Exact equality requires the camera's focus x to sit on the fix itself while following,
        // not merely near it.
        waitAsTimePasses(() -> mapApi.getCoreApi().locationManager().getLastKnownPosition().getX() > position.getX()
                && mapView.getFocusPos().getX() == mapApi.getCoreApi().locationManager().getLastKnownPosition().getX());

        // Hidden, the dot stays hidden even as the phone turns.
        mapApi.hideUserPositionMarkerOnMap();
        // Checked without waiting: hiding takes effect before this call returns.
        assertTrue(visible(topLayer.getAll()).isEmpty());
        // With the field's horizontal part now along positive y, the same formula gives an azimuth
        // of 0°, north, so the rotation is expected near 0.
        sensors.sendSensorEventToListeners(sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40));
        // The marker is read from all elements, hidden ones included, because it still turns while
        // it is not visible.
        waitAsTimePasses(() -> Math.abs(markers(topLayer.getAll()).get(0).getRotation()) < 1);
        assertTrue(visible(topLayer.getAll()).isEmpty());
    }

    @Test
    public void theBlueDotShowsNothingBeforeTheFirstFixAndShowsFromThatFixOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        startTheMapOnTheSampleProperty();
        VectorElementMapLayer topLayer = mapApi.getLayerManager().getTopLayer();

        // Position visibility switched on before any fix shows nothing: there is no position yet.
        // Then it is off again, as the core has it until its first fix.
        mapApi.getCalvitiaMapManager().getMainMapFragment().setPositionVisibility(true);
        // Checked at once: the request for visibility draws nothing while the core has no
        // position.
        assertEquals(0, visible(topLayer.getAll()).size());
        // Restores the off state, so the next wait shows the core itself turning the dot on at its
        // first fix.
        mapApi.hideUserPositionMarkerOnMap();

        // One fix, after which the core switches the visibility on: the dot and its ring, at the fix.
        ScanCallback scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A single beacon reading is enough for the first fix here.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, sampleBeacon(adapter, 1, -62));
        // The null check comes first so the short-circuit keeps at() from being called with no
        // position.
        waitAsTimePasses(() -> mapApi.getCoreApi().locationManager().getLastKnownPosition() != null
                && visible(topLayer.getAll()).size() == 2
                && at(markers(visible(topLayer.getAll())).get(0), mapApi.getCoreApi().locationManager().getLastKnownPosition()));
    }

    @Test
    public void overlaysComeFromTheServerAreKeptInTheDatabaseAndFadeWithTheZoom() throws Exception {
        // Set before the map starts so that overlays are requested during start-up; tearDown
        // switches it back off.
        MapParams.enableMapOverlayFeature.set(true);
        startTheMapOnTheSampleProperty();

        // The plaza's overlay on the property, the corridor's on North Hall's ground floor: each a
        // polygon and its label.
        VectorElementMapLayer plaza = mapApi.getPropertyLayer(1).getOverlayLayer();
        VectorElementMapLayer corridor = mapApi.getBuildingLayers(101).getFloorLayer(1011).getOverlayLayer();
        // Each overlay layer holds a polygon and its label, so two elements apiece.
        waitAsTimePasses(() -> plaza.getAll().size() == 2 && corridor.getAll().size() == 2);
        // The polygon is expected at index 0 and the text at index 1; the zoom checks below cast
        // index 0.
        assertTrue(plaza.getAll().get(0) instanceof Polygon && plaza.getAll().get(1) instanceof Text);
        // Only requests whose path is mapOverlays count; their query strings show which property,
        // building and floor were asked for.
        List<String> asked = server.getRequests().stream().filter(r -> r.path().equals("mapOverlays"))
                .map(StubServer.Recorded::query).collect(Collectors.toList());
        // The list itself is the failure message, so a mismatch shows what was actually requested.
        assertTrue(asked.toString(), asked.contains("property=1") && asked.contains("property=1&building=101&floor=1011"));
        // Opened read-only and closed by try-with-resources together with the cursor.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("MapOverlaysDb").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT BUILDING_ID, FLOOR_ID, MAP_OVERLAY_ITEMS_JSON FROM MapOverlays ORDER BY BUILDING_ID", null)) {
            assertTrue(rows.moveToFirst());
            // Ordering by BUILDING_ID puts the property-level row, stored with building -1, ahead
            // of building 101's row.
            assertEquals(-1, rows.getInt(0));
            assertTrue(rows.getString(2).contains("Events on the plaza"));
            assertTrue(rows.moveToNext());
            // The second row is North Hall's, holding the corridor overlay's floor.
            assertEquals(1011, rows.getInt(1));
        }

        // Between zoom 16 (transparent) and 19 (fill at 0.6): at 17.5 the fill is at 0.3; below
        // 16 the overlay is hidden.
        Polygon plazaShape = (Polygon) plaza.getAll().get(0);
        // At 17.5 the fade is (17.5 - 16) / (19 - 16) = 0.5 of the way, so the fill alpha is 0.5 ×
        // 0.6 = 0.3. As a byte that is 0.3 × 255 = 76.5, which the short cast truncates to 76.
        moveMapCamera(mapApi, new MapPos(-8189474.375, 5700856.3), 17.5f);
        waitAsTimePasses(() -> plazaShape.getStyle().getColor().getA() == (short) (0.3f * 255));
        assertTrue(plazaShape.isVisible());
        moveMapCamera(mapApi, new MapPos(-8189474.375, 5700856.4), 15f);
        waitAsTimePasses(() -> !plazaShape.isVisible());
        // Below zoom 16 the polygon is hidden and its alpha is also back to 0.
        assertEquals(0, plazaShape.getStyle().getColor().getA());
    }

    @Test
    public void tilePackagesComeFromTheServerAndMergeIntoTheBaseLayer() throws Exception {
        startTheMapOnTheSampleProperty();

        // The base layer is copied from the app's assets, then the downloaded packages (the
        // regional base layer and the property's) are merged into it.
        File baseLayer = new File(MapPackageDownloader.getBaseLayerPath(activity));
        // read() returns an empty string while the file does not exist yet, so the poll simply
        // keeps waiting until the property's package name shows up in the file.
        waitAsTimePasses(() -> read(baseLayer).contains("\"1.mbtiles\""));
        String merged = read(baseLayer);
        // The merged file must begin with the bundled asset's exact content, so merging adds after
        // the copied base layer and leaves it unchanged.
        assertTrue(merged.startsWith(new String(activity.getAssets().open("baselayer.mbtiles").readAllBytes(), StandardCharsets.UTF_8)));
        assertTrue(merged.contains("\"baselayer_canada.mbtiles\""));
        List<String> fetched = server.getRequests().stream().map(StubServer.Recorded::path).filter(p -> p.endsWith(".mbtiles"))
                .collect(Collectors.toList());
        // Exactly two package downloads, the regional base layer before the property's.
        assertEquals(List.of("calvitia-map-packages/baselayer_canada.mbtiles", "calvitia-map-packages/1.mbtiles"), fetched);
        // The preference flag is written after the base-layer download, so it is polled rather
        // than read once.
        waitAsTimePasses(() -> activity.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE).getBoolean("baselayerdownloaded", false));
        // The transfers ran with the transfer service's network-loss handler, as on a device (this
        // throws without it).
        TransferNetworkLossHandler.getInstance();

        // Once downloaded, a package is not fetched again.
        MapPackageDownloader downloader = MapPackageDownloader.sharedInstance(activity, () -> { });
        // A no-op callback is enough; only the server's request count afterwards matters.
        downloader.downloadBaseMapLayer();
        downloader.checkMapForProperty(1);
        // Still two package requests after asking again for both packages.
        assertEquals(2, server.getRequests().stream().filter(r -> r.path().endsWith(".mbtiles")).count());
    }

    /**
     * The IOException is rethrown as an AssertionError so it can escape the polling lambdas, which
     * cannot throw checked exceptions, and fail the test.
     */
    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Copies by index into a Java list, keeping only visible elements in layer order, so that
     * streams and size checks can be used.
     */
    private static List<VectorElement> visible(VectorElementVector elements) {
        List<VectorElement> list = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).isVisible()) {
                list.add(elements.get(i));
            }
        }
        return list;
    }

    /**
     * Hidden markers are included, which the heading check needs while the dot is hidden.
     */
    private static List<Marker> markers(VectorElementVector elements) {
        List<Marker> list = new ArrayList<>();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i) instanceof Marker) {
                list.add((Marker) elements.get(i));
            }
        }
        return list;
    }

    /**
     * Same filter for a list that has already been narrowed to visible elements.
     */
    private static List<Marker> markers(List<VectorElement> elements) {
        return elements.stream().filter(e -> e instanceof Marker).map(e -> (Marker) e).collect(Collectors.toList());
    }

    /**
     * Each axis must match within 1e-6, so the marker has to sit on the fix itself.
     */
    private static boolean at(Marker marker, Position position) {
        MapPos pos = marker.getGeometry().getCenterPos();
        return Math.abs(pos.getX() - position.getX()) < 1e-6 && Math.abs(pos.getY() - position.getY()) < 1e-6;
    }
}
