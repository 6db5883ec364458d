/*
 * Drives a licensed core with stubbed platform inputs and checks what it reports. start grants
 * location and Bluetooth permissions, starts the stub server, starts the core behind the licence
 * and records every reported position into positions, which lastPosition reads. tearDown destroys
 * that core and stops the server, so every test must call start first. The tests feed the core BLE
 * advertisements made by beacon, Wi-Fi scan results, sensor events made by event, or a simulated
 * path, then poll with waitFor until the listeners fire. download(coreApi, 1) is called before the
 * checks that read map data.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.download;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationResponse;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Behind the licence: the core's position from the radios, a simulated walk, the sensors and the geometry utilities. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    /**
     * Shared y of the walk's first and last points, so the simulated path starts and ends on the
     * same horizontal line.
     */
    private static final double CORRIDOR_Y = 5700909.8;
    /**
     * Thirty-two hex digits, which beacon turns into the advertisement's 16 uuid bytes.
     */
    private static final String BEACON_UUID = "c41b7a2e5d9f4e0b8a6c3d2f1e0a9b87";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because the core's threads add positions while the test thread reads
     * and polls them.
     */
    private final List<Position> positions = new CopyOnWriteArrayList<>();
    private StubServer server;
    private CoreApi coreApi;

    @After
    public void tearDown() {
        // coreApi and server are set only in start, so a test that never calls it fails here.
        coreApi.onDestroy();
        server.stop();
    }

    private void start(CalvitiaCoreDetail detail) throws Exception {
        // Permissions are granted before the core starts, so its location and Bluetooth scanning
        // have them from the outset.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        server = startServer();
        coreApi = startBehindLicence(detail);
        coreApi.locationManager().addPositionChangeListener(positions::add);
    }

    private Position lastPosition() {
        // Indexing at size - 1 throws when no position has been recorded yet.
        return positions.get(positions.size() - 1);
    }

    @Test
    public void radiosPositionTheUserAndTheListenersAgree() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // No gyroscope is added, which is what the status check below expects.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled so the core starts a BLE scan whose callback can be fetched from
        // the shadow scanner.
        shadowOf(adapter).setEnabled(true);
        start(null);
        // Without a gyroscope the heading can't be followed.
        assertEquals(ValidBlueDotErrorType.kMissingInertialSensors, coreApi.sensorManager().getValidBlueDotStatus());
        download(coreApi, 1);
        List<Position> frames = new CopyOnWriteArrayList<>();
        List<Boolean> visibility = new CopyOnWriteArrayList<>();
        List<Float> bearings = new CopyOnWriteArrayList<>();
        List<Float> compass = new CopyOnWriteArrayList<>();
        coreApi.locationManager().addPositionAnimationListener(frames::add);
        coreApi.locationManager().addPositionVisibilityChange(visibility::add);
        coreApi.locationManager().addBearingChangeListener(bearings::add);
        // compass is a second bearing listener, used to check that every bearing listener hears
        // the same values.
        coreApi.locationManager().addBearingChangeListener(compass::add);

        // North Hall's ground floor: its north-west beacon and west access point are heard loudest.
        ScanCallback scanner = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Beacon minor 1 at -62 dBm is heard much louder than minor 2 at -85 dBm.
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, 1, -62));
        scanner.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon(adapter, 2, -85));
        waitFor(() -> !positions.isEmpty());
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Two access points share the name "sample" and the loudest, at -40 dBm, has a different
        // name; all three are at 2412 MHz.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("sample", "02:ca:1b:01:01:01", "", -45, 2412),
                ShadowScanResult.newInstance("sample", "02:ca:1b:01:01:03", "", -80, 2412),
                ShadowScanResult.newInstance("other", "0a:0b:0c:0d:0e:0f", "", -40, 2412)));
        int before = positions.size();
        // The broadcast is re-sent on every poll, so the test doesn't depend on when the core's
        // receiver registers or reads results; polling stops once a position beyond the earlier
        // count arrives.
        waitFor(() -> {
            context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
            return positions.size() > before;
        });

        Position here = lastPosition();
        assertEquals(101, here.getBuildingId());
        assertEquals(1011, here.getFloorId());
        // The bounds are the hall's west edge and its middle: (-8189517.18 + -8189431.57) / 2 ≈
        // -8189474.38.
        assertTrue("west of the hall's middle", here.getX() < -8189474.38 && here.getX() > -8189517.18);
        // The y range is the hall's south and north edges, the same rectangle the geometry test
        // uses.
        assertTrue(here.getY() > 5700881.27 && here.getY() < 5700938.34);
        waitFor(() -> !frames.isEmpty() && !visibility.isEmpty());
        assertEquals(Boolean.TRUE, visibility.get(0));
        // The x is compared exactly, so the wait ends only when the last known position matches
        // the last position heard.
        waitFor(() -> coreApi.locationManager().getLastKnownPosition() != null
                && coreApi.locationManager().getLastKnownPosition().getX() == lastPosition().getX());
        IZone zone = coreApi.locationManager().getCurrentUserZone();
        assertEquals(1011, zone.getFloorId());
        assertTrue(coreApi.locationManager().getNearbyProperties().contains(1));

        AtomicReference<List<EntityZoneDistance>> nearby = new AtomicReference<>();
        coreApi.locationManager().getNearByEntities(nearby::set);
        waitFor(() -> nearby.get() != null);
        // Six entities are reported, the first being entity 1101.
        assertEquals(6, nearby.get().size());
        assertEquals(1101, nearby.get().get(0).getEntityZone().getEntityId());

        // Phone flat, top to magnetic north, then turned a quarter to the east.
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f));
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, 0, 30, -40));
        // The bearing is kept once every listener has been told it; a second listener is told too.
        waitFor(() -> coreApi.locationManager().getLastKnownBearing() != null);
        // Both lists are compared once a bearing is kept; equal lists show that the second
        // listener heard every value the first did.
        assertEquals("the second bearing listener's bearings", bearings, compass);
        waitFor(() -> !bearings.isEmpty());
        // A tolerance of 1 degree is allowed around each expected bearing.
        assertEquals(0, bearings.get(0), 1);
        sensors.sendSensorEventToListeners(event(Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40));
        waitFor(() -> bearings.size() > 1);
        assertEquals(90, bearings.get(1), 1);
    }

    @Test
    public void aSimulatedWalkAsksToConfirmTheFloorAndTheUserCanPlaceTheEstimate() throws Exception {
        // The path walks west to the lift on floor 1011, rises 4.5 at the same point onto floor
        // 1012, then walks east. The floor change at the lift is what raises the confirmation
        // request.
        MercatorZone west = new MercatorZone(1, 101, 1011, -8189510.04, CORRIDOR_Y, 0);
        MercatorZone lift = new MercatorZone(1, 101, 1011, -8189454.40, 5700898.39, 0);
        MercatorZone liftUp = new MercatorZone(1, 101, 1012, -8189454.40, 5700898.39, 4.5);
        MercatorZone east = new MercatorZone(1, 101, 1012, -8189438.71, CORRIDOR_Y, 4.5);
        List<ZoneChangeConfirmation> requests = new CopyOnWriteArrayList<>();
        start(new CalvitiaCoreDetail.Builder(context)
                .setSimulatorUserPath(Arrays.asList(west, lift, liftUp, east))
                .setSimulatorWalkSpeedMultiplier(20f)
                .build());
        ((CalvitiaCoreApi) coreApi).assistedPositioning().addZoneChangeConfirmationListener(requests::add);

        waitFor(() -> !requests.isEmpty());
        Zone asked = requests.get(0).getRequest().getNewZone();
        assertEquals(1012, asked.getFloorId());
        assertEquals(1011, requests.get(0).getRequest().getPrevZone().getFloorId());
        // Until the request is answered, the reported floor stays at 1011.
        assertEquals(1011, lastPosition().getFloorId());
        ZoneChangeConfirmationResponse yes = new ZoneChangeConfirmationResponse();
        yes.setConfirmedZone(asked);
        // Confirming the asked zone lets the position reach the east end on floor 1012, within
        // 0.01.
        requests.get(0).sendResponse(yes);
        waitFor(() -> lastPosition().getFloorId() == 1012 && Math.abs(lastPosition().getX() - east.getX()) < 0.01);

        // The user says where they are, then which floor, then which entity they stand at.
        download(coreApi, 1);
        AssistedPositioningImpl assisted = ((CalvitiaCoreApi) coreApi).assistedPositioning();
        // A user-chosen location in building 102 is applied as given, so the next position has
        // exactly that x.
        assisted.setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser, new MercatorZone(1, 102, 1021, -8189480, 5700800, 0));
        waitFor(() -> lastPosition().getBuildingId() == 102 && lastPosition().getX() == -8189480);
        // Choosing only a floor changes the floor of the current estimate.
        assisted.setAssistPosSelectedFloor(1022);
        waitFor(() -> lastPosition().getFloorId() == 1022);
        // Choosing entity 1103 on floor 1011 moves the estimate to that entity, whose x in the
        // downloaded map is checked below.
        assisted.setAssistPosSelectedNearbyEntity(new EntityZone(1, 101, 1011, 1103));
        waitFor(() -> lastPosition().getFloorId() == 1011);
        assertEquals(-8189445.84, lastPosition().getX(), 0.01);
    }

    @Test
    public void sensorsAreReportedAndTheBlueDotIsValidOnlyWithThem() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        start(null);
        CoreApi.SensorManager sensorManager = coreApi.sensorManager();
        AtomicReference<List<String>> missing = new AtomicReference<>();
        sensorManager.setMissingSensorsCallback(missing::set);
        // The missing list is read right after the callback is set, with no wait, so the callback
        // must be called during that call.
        assertEquals(Arrays.asList("Barometer", "Gravity sensor"), missing.get());
        // Of the missing sensors, the status reports the barometer.
        assertEquals(ValidBlueDotErrorType.kMissingBarometer, sensorManager.getValidBlueDotStatus());

        List<Integer> accuracies = new CopyOnWriteArrayList<>();
        sensorManager.addMagnetometerAccuracyListener(accuracies::add);
        waitFor(() -> !sensors.getListeners().isEmpty());
        // The first registered listener receives a low-accuracy change for the magnetometer.
        // Exactly that one value must reach the accuracy listener.
        sensors.getListeners().get(0).onAccuracyChanged(
                ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(Collections.singletonList(SensorManager.SENSOR_STATUS_ACCURACY_LOW), accuracies);
    }

    @Test
    public void geometryUtilitiesUseTheMapData() throws Exception {
        start(null);
        download(coreApi, 1);
        CoreApi.Utilities utilities = coreApi.utilities();
        // The x is the hall's middle. y 5700925 is inside the hall, while 5700850 is 31.27 below
        // its south edge of 5700881.27.
        Mercator inShop1102 = new Mercator(-8189474.38, 5700925.0);
        Mercator onPlaza = new Mercator(-8189474.38, 5700850.0);
        Mercator farAway = new Mercator(-8189000, 5700000);
        MercatorVector hall = new MercatorVector();
        // Corners of the North Hall rectangle, listed counter-clockwise from the south-west.
        for (double[] p : new double[][]{{-8189517.18, 5700881.27}, {-8189431.57, 5700881.27},
                {-8189431.57, 5700938.34}, {-8189517.18, 5700938.34}}) {
            hall.add(new Mercator(p[0], p[1]));
        }

        assertTrue(utilities.isPointInPolygon(inShop1102, hall));
        assertFalse(utilities.isPointInPolygon(onPlaza, hall));
        // The inside point is within floor 1012's boundary, and the plaza point is outside floor
        // 1011's.
        assertTrue(utilities.isPointWithinFloorBoundary(inShop1102, 1012));
        assertFalse(utilities.isPointWithinFloorBoundary(onPlaza, 1011));
        // A point inside the polygon is at distance 0.
        assertEquals(0, utilities.getDistFromPointToPolygon(inShop1102, hall), 0);
        // The plaza point lies 31.27 map units below the hall: about 21.9 m on the ground at 45.5°.
        assertEquals(21.9, utilities.getDistFromPointToPolygon(onPlaza, hall), 0.1);
        IZone inHall = utilities.findPropertyAndBuilding(inShop1102);
        assertEquals(101, inHall.getBuildingId());
        // The plaza point still yields a zone, but with building -1, while the far point yields
        // null.
        assertEquals(-1, utilities.findPropertyAndBuilding(onPlaza).getBuildingId());
        assertNull(utilities.findPropertyAndBuilding(farAway));
        // The plaza point and a point on the hall's south edge differ only by that same 31.27 in
        // y, so the distance is again 21.9 m.
        assertEquals(21.9, utilities.getDistance(onPlaza, new Mercator(-8189474.38, 5700881.27)), 0.1);
        // One degree of a great circle on the map's sphere (radius 6378137 m).
        assertEquals(111319.5, utilities.getDistance(new LatLng(45, -73), new LatLng(46, -73)), 0.5);
    }

    private SensorEvent event(int type, float x, float y, float z) {
        // The sensor type must already have been added to the shadow manager, or getDefaultSensor
        // returns null.
        Sensor sensor = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build();
    }

    /** An iBeacon advertisement of the sample uuid, major 101 (North Hall). */
    private static ScanResult beacon(BluetoothAdapter adapter, int minor, int rssi) {
        // The payload is 25 bytes: a 4-byte prefix, 16 uuid bytes, 2 for the major, 2 for the
        // minor and 1 final byte.
        ByteBuffer data = ByteBuffer.allocate(2 + 23);
        data.put((byte) 0x4c).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
        // Each pair of hex digits is parsed into one byte, giving 16 bytes from the 32-character
        // uuid.
        for (int i = 0; i < 32; i += 2) {
            data.put((byte) Integer.parseInt(BEACON_UUID.substring(i, i + 2), 16));
        }
        // ByteBuffer writes big-endian by default, so major 101 is stored as bytes 0x00 0x65.
        data.putShort((short) 101).putShort((short) minor).put((byte) -59);
        byte[] manufacturer = data.array();
        byte[] record = new byte[manufacturer.length + 2];
        // The payload is wrapped as a single record: its length byte is 25 + 1 = 26, counting the
        // type byte that follows.
        record[0] = (byte) (manufacturer.length + 1);
        record[1] = (byte) 0xff;
        System.arraycopy(manufacturer, 0, record, 2, manufacturer.length);
        // The device address ends with the minor, so minor 1 gives 00:11:22:33:44:01 and each
        // beacon is a distinct device. This only works for single-digit minors.
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:0" + minor), ScanRecord.parseFromBytes(record),
                rssi, System.nanoTime());
    }

}
