/*
 * End-to-end tests of the SDK running behind the licence against a stub server. Several tests
 * start a simulated walk across an outdoor plaza and collect alert, marketing, geofence and
 * position callbacks in concurrent lists, waiting until enough arrive. The analytics, push token
 * and deeplink tests instead inspect the requests the stub server records, or what a call returns.
 * The BLE test feeds a crafted advertisement to every scan callback the SDK registers. tearDown
 * destroys the core, when a test started one, and then stops the server that every test starts.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.download;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.net.Uri;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTrigger;
import com.calvitia.corepositioning.cppObjects.swig.MapAnalyticsActionType;
import com.calvitia.corepositioning.cppObjects.swig.MarketingDataCallback;
import com.calvitia.corepositioning.cppObjects.swig.MarketingEventType;
import com.calvitia.corepositioning.cppObjects.swig.MarketingInteractionType;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.template_health.ui.pushnotification.AppFirebaseMessagingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** Behind the licence: alerts, geofences and marketing events, analytics uploads, the push token, BLE ad hoc and deeplinks. */
@RunWith(RobolectricTestRunner.class)
public class AlertsAndAnalyticsTest {
    /** The plaza, outdoors between the two halls. */
    private static final double[][] PLAZA = {{-8189502.91, 5700838.47}, {-8189445.84, 5700838.47},
            {-8189445.84, 5700874.13}, {-8189502.91, 5700874.13}};
    /**
     * Halfway between the plaza's south and north edges: (5700838.47 + 5700874.13) / 2 =
     * 5700856.30.
     */
    private static final double PLAZA_Y = 5700856.3;
    /**
     * The walk starts west of the plaza's west edge, at -8189502.91, and ends east of its east
     * edge, at -8189445.84, so it enters the plaza and then leaves it.
     */
    private static final MercatorZone PLAZA_WEST = new MercatorZone(1, -1, -1, -8189538.6, PLAZA_Y, 0);
    private static final MercatorZone PLAZA_EAST = new MercatorZone(1, -1, -1, -8189410.2, PLAZA_Y, 0);

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private CoreApi coreApi;

    @After
    public void tearDown() {
        // The push token test starts no core, so coreApi may be null; the server is always set,
        // because every test starts one.
        if (coreApi != null) coreApi.onDestroy();
        server.stop();
    }

    /** The SDK started behind the licence on a simulated walk across the plaza, west to east. */
    private CalvitiaCoreApi startAWalkAcrossThePlaza() throws Exception {
        server = startServer();
        // Two path points and a tenfold walking speed make the simulator cross the plaza quickly.
        coreApi = startBehindLicence(new CalvitiaCoreDetail.Builder(context)
                .setSimulatorUserPath(Arrays.asList(PLAZA_WEST, PLAZA_EAST)).setSimulatorWalkSpeedMultiplier(10f).build());
        return (CalvitiaCoreApi) coreApi;
    }

    private List<StubServer.Recorded> posted(String path) {
        // Keeps the requests recorded for one path, in the order the server received them.
        return server.getRequests().stream().filter(r -> r.path().equals(path)).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void alertsGeofencesAndMarketingFireAsAWalkCrossesTheirZoneAndStopOnceRemoved() throws Exception {
        CalvitiaCoreApi calvitia = startAWalkAcrossThePlaza();
        List<String> alerts = new CopyOnWriteArrayList<>();
        List<String> marketing = new CopyOnWriteArrayList<>();
        List<String> geofences = new CopyOnWriteArrayList<>();
        // Alerts are recorded as action:id:url; the expected list shows action 1 for each alert on
        // entry and action 2 on exit.
        calvitia.coreAlerts().addAlertEventListener((action, id, url) -> alerts.add(action + ":" + id + ":" + url));
        coreApi.marketingManager().addMarketingEventListener(new MarketingEventCallback() {
            @Override
            public void onMarketingContentRequest(int actionType, MarketingDataCallback callback) {
                // Answers each content request at once with "coupon <type>"; the core later holds
                // "coupon 3" for the sale alert, whose type is 3.
                callback.onMarketingDataReady(actionType, true, "coupon " + actionType);
            }

            @Override
            public void onMarketingEvent(int action, String eventId, String eventInfo) {
                marketing.add(action + ":" + eventId + ":" + eventInfo);
            }
        });
        // Arrays.deepToString renders the plaza as nested brackets, such as [[x, y], ...], which
        // the alert's JSON takes as its polygon. Only this alert carries marketing text, so only
        // it produces marketing events.
        calvitia.coreAlerts().addAlert("{\"alertType\": 3, \"geofenceKey\": \"plaza-sale\", \"url\": \"https://example.com/sale\","
                + " \"propertyId\": 1, \"polygon\": " + Arrays.deepToString(PLAZA) + ", \"marketing\": \"10% off today\"}");
        calvitia.coreAlerts().addAlert("{\"alertType\": 4, \"geofenceKey\": \"plaza-works\", \"url\": \"https://example.com/works\","
                + " \"propertyId\": 1, \"polygon\": " + Arrays.deepToString(PLAZA) + "}");
        assertTrue(calvitia.coreGeofences().setGeofenceCallback((clientId, key, entered) -> geofences.add(clientId + ":" + key + ":" + entered)));
        assertTrue(calvitia.coreGeofences().addGeofence(7, new CppGeofenceTrigger("plaza", 1, -1, -1, polygon(PLAZA))));
        // Adding the same client id and key a second time returns false.
        assertFalse(calvitia.coreGeofences().addGeofence(7, new CppGeofenceTrigger("plaza", 1, -1, -1, polygon(PLAZA))));

        // Four alerts (two alerts, each entered and left) and two geofence events (enter and exit)
        // mean the whole crossing has been seen.
        waitFor(() -> alerts.size() == 4 && geofences.size() == 2);
        assertEquals(Arrays.asList("1:plaza-sale:https://example.com/sale", "1:plaza-works:https://example.com/works",
                "2:plaza-sale:https://example.com/sale", "2:plaza-works:https://example.com/works"), alerts);
        assertEquals(Arrays.asList("1:plaza-sale:10% off today", "2:plaza-sale:10% off today"), marketing);
        assertEquals(Arrays.asList("7:plaza:true", "7:plaza:false"), geofences);
        // Entering the sale's zone asked the app for its content, and the answer went back to the core.
        assertEquals("coupon 3", calvitia.getCalvitiaPrivateApi().getCpp().getMarketingContent(3));

        calvitia.coreAlerts().removeAlerts(3);
        calvitia.coreAlerts().removeAlert(1, "plaza-works");
        assertTrue(calvitia.coreGeofences().removeGeofence(7, "plaza"));
        List<Position> positions = new CopyOnWriteArrayList<>();
        coreApi.locationManager().addPositionChangeListener(positions::add);
        // After all removals, a user-selected position inside the plaza is injected; once it
        // arrives, the alert and geofence counts must be unchanged.
        calvitia.assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser,
                new MercatorZone(1, -1, -1, -8189474.4, PLAZA_Y, 0));
        waitFor(() -> positions.stream().anyMatch(p -> p.getX() == -8189474.4));
        assertEquals(4, alerts.size());
        assertEquals(2, geofences.size());
    }

    @Test
    public void aGeofenceListenerMayRemoveItsGeofenceWhenEnteringIt() throws Exception {
        CalvitiaCoreApi calvitia = startAWalkAcrossThePlaza();
        List<String> geofences = new CopyOnWriteArrayList<>();
        List<Position> positions = new CopyOnWriteArrayList<>();
        coreApi.locationManager().addPositionChangeListener(positions::add);
        // A one-off geofence: its listener removes it once it is entered.
        calvitia.coreGeofences().setGeofenceCallback((clientId, key, entered) -> {
            geofences.add(clientId + ":" + key + ":" + entered);
            if (entered) calvitia.coreGeofences().removeGeofence(clientId, key);
        });
        // The east-end zone spans x from -8189420 to -8189400 and contains the walk's end at
        // -8189410.2, so it is entered only once the walk has crossed the plaza.
        double[][] eastEnd = {{-8189420, 5700838.47}, {-8189400, 5700838.47}, {-8189400, 5700874.13}, {-8189420, 5700874.13}};
        assertTrue(calvitia.coreGeofences().addGeofence(7, new CppGeofenceTrigger("plaza", 1, -1, -1, polygon(PLAZA))));
        assertTrue(calvitia.coreGeofences().addGeofence(7, new CppGeofenceTrigger("east-end", 1, -1, -1, polygon(eastEnd))));

        waitFor(() -> !geofences.isEmpty());
        // The walk goes on past the plaza to its end, and the next geofence is told too.
        waitFor(() -> positions.stream().anyMatch(p -> p.getX() == PLAZA_EAST.getX()));
        assertEquals(Arrays.asList("7:plaza:true", "7:east-end:true"), geofences);
        // The plaza geofence was already removed by its listener, so removing it again returns
        // false.
        assertFalse(calvitia.coreGeofences().removeGeofence(7, "plaza"));
    }

    @Test
    public void analyticsReachTheServerAsPackagesAndFailedUploadsStayQueuedUntilRetried() throws Exception {
        server = startServer();
        coreApi = startBehindLicence();
        // The session and internal-state packages are posted on start; waiting for both first
        // means later checks look at the mobile analytics package alone.
        waitFor(() -> !posted("Analytics/PostAnalyticsSessionPackage").isEmpty()
                && !posted("Analytics/PostCppInternalStatePackage").isEmpty());

        AtomicReference<List<SearchEntity>> places = new AtomicReference<>();
        // The search list arrives through a callback; its first entry is the place used for the
        // map analytics event.
        coreApi.propertyManager().getSearchEntityListByPropertyId(1, places::set);
        CalvitiaAnalyticsApi analytics = (CalvitiaAnalyticsApi) coreApi.analyticsManager();
        analytics.updateScreen("Map");
        analytics.addSearchEvent("coffee", "search-bar", "request-1", new CalvitiaAnalyticsApi.AnalyticsBundleBuilder().setPropertyId(1).build());
        analytics.addMarketingAnalyticsEvent("Sale", MarketingEventType.ALERT, MarketingInteractionType.OPENED);
        analytics.addMapAnalyticsEvent(places.get().get(0), MapAnalyticsActionType.SELECTED);
        waitFor(() -> !posted("MobileAnalytics/PostMobileAnalyticsPackage").isEmpty());
        String events = posted("MobileAnalytics/PostMobileAnalyticsPackage").get(0).body();
        for (String expected : new String[]{"\"screen\":\"Map\"", "\"searchString\":\"coffee\"", "\"interaction\":\"OPENED\"", "\"action\":\"SELECTED\""}) {
            assertTrue(events, events.contains(expected));
        }
        // The successful upload empties the unsent queue before the outage is simulated.
        waitFor(() -> queued() == 0);

        // The server is down: the package stays queued, and goes once it is back.
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        analytics.updateScreen("Search");
        // With the server down, the new screen event stays in the queue; after half a second it is
        // still exactly one item, neither dropped nor duplicated.
        waitFor(() -> queued() == 1);
        Thread.sleep(500);
        assertEquals(1, queued());
        server = StubServer.start(new java.io.File("stubs/server/data"), port);
        CalvitiaPrivateApi privateApi = ((CalvitiaCoreApi) coreApi).getCalvitiaPrivateApi();
        // Requesting a sync retries the queued package against the restarted server.
        privateApi.getSyncManager().requestSync(privateApi);
        waitFor(() -> queued() == 0);
        // The restarted server records only new requests, so its first analytics post is the
        // retried package.
        assertTrue(posted("MobileAnalytics/PostMobileAnalyticsPackage").get(0).body().contains("\"screen\":\"Search\""));
    }

    private static int queued() {
        // Counts the MobileAnalytics items still unsent in the local queue table.
        return new com.calvitia.positioning.core.database.UnsentDataTable(null).getUnsentDataItems(-1,
                com.calvitia.positioning.core.database.UnsentDataTable.DataType.MobileAnalytics, false).size();
    }

    @Test
    public void aRefreshedPushTokenReachesTheServer() {
        server = startServer();
        // Only the messaging service is built; no core is started, yet the new token still reaches
        // the server.
        AppFirebaseMessagingService service = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        service.onNewToken("token-123");
        waitFor(() -> !posted("firebase/PostUserFirebaseToken").isEmpty());
        assertTrue(posted("firebase/PostUserFirebaseToken").get(0).body().contains("token-123"));
    }

    @Test
    public void nearbyDevicesShareTheirPositionsOverBleAdHoc() throws Exception {
        // Location and Bluetooth scan and advertise permissions, and an enabled adapter, are set
        // before the core starts, so the SDK can scan and advertise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        server = startServer();
        coreApi = startBehindLicence();
        // Downloads the data of property 1, which holds the North Hall floor the peer names.
        download(coreApi, 1);
        List<Position> positions = new CopyOnWriteArrayList<>();
        coreApi.locationManager().addPositionChangeListener(positions::add);

        // A device on North Hall's first floor advertises where it stands; this one hears it loud.
        // 42.8 m east and 28.5 m north (in map units) of the hall's south-west corner.
        byte[] peer = ByteBuffer.allocate(10).putInt(1012).putShort((short) 428).putShort((short) 285)
                .put((byte) 2).put((byte) 0).array();
        // The peer's advertisement with a signal strength of -50 and a timestamp of now.
        ScanResult packet = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:99"), adHocRecord(peer), -50, System.nanoTime());
        // Packets can only be delivered once the SDK has registered a scan callback; every
        // registered callback then receives the packet.
        waitFor(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, packet);
        }
        waitFor(() -> !positions.isEmpty());
        Position here = positions.get(positions.size() - 1);
        assertEquals(1012, here.getFloorId());
        // The new position lies on the peer's floor, offset east from the hall corner by the
        // distance the peer advertised.
        assertEquals(-8189517.18 + 42.8, here.getX(), 0.01);

        // And this device advertises its own position in turn.
        waitFor(() -> shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount() > 0);
    }

    @Test
    public void aDeeplinkToAPlaceReachesTheCallback() throws Exception {
        server = startServer();
        coreApi = startBehindLicence();
        AtomicReference<EntityZone> target = new AtomicReference<>();
        // A link in the SDK's own scheme is accepted and its entity reaches the callback, with
        // floor -1; a web link is refused with false.
        assertTrue(coreApi.processDeeplink(Uri.parse("calvitia://map?propertyId=1&buildingId=101&entityId=1103"), target::set));
        assertEquals(1103, target.get().getEntityId());
        assertEquals(-1, target.get().getFloorId());
        assertFalse(coreApi.processDeeplink(Uri.parse("https://example.com/map?propertyId=1"), target::set));
    }

    private static MercatorVector polygon(double[][] points) {
        MercatorVector vector = new MercatorVector();
        for (double[] p : points) vector.add(new Mercator(p[0], p[1]));
        return vector;
    }

    /** An advertisement of the SDK's ad hoc service with the given service data, and its TX power. */
    private static ScanRecord adHocRecord(byte[] serviceData) {
        UUID service = UUID.fromString("CDB7950D-73F1-4D4D-8E47-C090502DBD63");
        // Writing the least significant half first, little-endian, reverses all 16 bytes of the
        // UUID.
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        // Example: with 10 bytes of service data the record is 2 + 16 + 10 + 3 = 31 bytes, and the
        // first length byte is 1 + 16 + 10 = 27, covering its type, UUID and data.
        ByteBuffer record = ByteBuffer.allocate(2 + 16 + serviceData.length + 3);
        record.put((byte) (1 + 16 + serviceData.length)).put((byte) 0x21).put(uuid.array()).put(serviceData);
        record.put((byte) 2).put((byte) 0x0a).put((byte) -59);
        return ScanRecord.parseFromBytes(record.array());
    }
}
