package com.calvitia.corepositioning.cppObjects.swig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.calvitia.StartApp;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.MapApi;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.MapPackageDownloader;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.CalvitiaForegroundService;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.cppObjects.modules.background.CalvitiaBackgroundManager;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.map.MapFragment;
import com.carto.core.MapPos;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The tests' shared set-up: the stub backend on this machine, the SDK's foreground service hosted
 * as Android would bind it, and starts of the SDK (behind the licence check, where a test's work
 * lies behind it, through the core's own post-verification step).
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Starts the stub backend and points the SDK's setting at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(new File("stubs/server/data"));
        System.setProperty("calvitia.api.url", server.getBaseUrl());
        return server;
    }

    /**
     * Creates the foreground service and hands its binder to whoever binds it, as Android does.
     * Android also creates the manifest's start-up provider (WorkManager, process lifecycle) before
     * the app runs; Robolectric leaves that to the test. Each test's app is a fresh process, but
     * static singletons outlive a test while Robolectric drops what was left on the main looper:
     * the app-state manager, whose observer an earlier test's SDK had posted to drop, starts anew.
     */
    public static CalvitiaForegroundService hostForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CalvitiaBackgroundManager.class, "instance", null);
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        }
        CalvitiaForegroundService service = Robolectric.buildService(CalvitiaForegroundService.class).create().get();
        Intent intent = new Intent(app, CalvitiaForegroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, CalvitiaForegroundService.class), service.onBind(intent));
        return service;
    }

    /** What an initialize call heard. */
    public static class InitResult implements CoreApi.CoreInitCallback {
        public volatile boolean succeeded;
        public volatile SdkError failure;
        public final List<MessageType> messages = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            succeeded = true;
        }

        @Override
        public void onFailure(SdkError error) {
            failure = error;
        }

        @Override
        public void onMessage(MessageType type, String message) {
            messages.add(type);
        }
    }

    /** Starts the SDK as an app does and waits until the licence check has answered. */
    public static InitResult initialize(CoreApi coreApi) {
        InitResult result = new InitResult();
        coreApi.initialize(null, result);
        waitFor(() -> result.failure != null || result.succeeded);
        return result;
    }

    /** A started SDK, past the licence check. */
    public static CoreApi startBehindLicence() throws Exception {
        return startBehindLicence(null);
    }

    /** A started SDK, past the licence check, started with the given details (a simulated walk…). */
    public static CoreApi startBehindLicence(CalvitiaCoreDetail detail) throws Exception {
        hostForegroundService();
        CoreApi coreApi = CalvitiaCoreApi.newInstance(RuntimeEnvironment.getApplication());
        InitResult result = new InitResult();
        coreApi.initialize(detail, result);
        waitFor(() -> result.failure != null || result.succeeded);
        // Only an answer after the refusal counts.
        SdkError refused = result.failure;
        verifyLicence(coreApi);
        waitFor(() -> result.succeeded || result.failure != refused);
        if (!result.succeeded) {
            fail("the SDK did not start behind the licence: " + result.failure);
        }
        return coreApi;
    }

    /**
     * The app's launcher activity, launched as the start command launches it (with the extras, if
     * any), behind the licence: the start reaches the refused licence, the core's post-verification
     * step runs, and the map screen (MapFragment) shows with a building selected. The caller
     * destroys the activity.
     */
    public static ActivityController<? extends Activity> startMapScreenBehindLicence(Bundle extras) throws Exception {
        ActivityController<? extends Activity> launched = StartApp.launch(extras);
        FragmentActivity activity = (FragmentActivity) launched.get();
        StartApp.settle(activity, () -> StartApp.licenceStatus(activity) != null);
        MapApi mapApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();
        verifyLicence(mapApi.getCoreApi());
        StartApp.settle(activity, () -> {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG);
            return fragment != null && fragment.getView() != null && mapApi.getSelectedLocation().getBuildingId() > 0;
        });
        return launched;
    }

    /** Downloads the property's map data as an app does, and waits for it. */
    public static void download(CoreApi coreApi, int propertyId) {
        coreApi.propertyManager().startDownload(propertyId, new PropertyDownloadManager.Listener() {
            @Override
            public void onComplete(int id) {
            }

            @Override
            public void onFail(int id, Exception exception) {
                fail("download failed: " + exception);
            }
        });
        waitFor(() -> coreApi.propertyManager().getDownloadStatus(propertyId).getStatus() == 3);
    }

    /** The map's style and perspective as a new process starts with them. */
    private static final int[] MAP_LOOK_AT_START = {MapParams.baseMapStyle, MapParams.mapPerspective};

    /**
     * Forgets what the map keeps for the whole process, as a new process would: the tile package
     * downloader (with its S3 client for the previous test's server) and the AWS SDK's network-loss
     * handler, the core details the map stored, and the map settings.
     */
    public static void resetMapProcessState() throws Exception {
        for (String name : new String[]{"packageDownloader", "transferUtility"}) {
            Field field = MapPackageDownloader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (Class<?> owner : new Class<?>[]{TransferNetworkLossHandler.class, TransferService.class}) {
            Field field = owner.getDeclaredField("transferNetworkLossHandler");
            field.setAccessible(true);
            field.set(null, null);
        }
        CalvitiaCoreDetail.set(null);
        MapParams.cameraFollowUser.set(false);
        MapParams.enableMapOverlayFeature.set(false);
        MapParams.allowAutomatedClickProcessing.set(true);
        MapParams.baseMapStyle = MAP_LOOK_AT_START[0];
        MapParams.mapPerspective = MAP_LOOK_AT_START[1];
    }

    /** An app's activity with an empty container (with an id) for the map. */
    public static AppCompatActivity mapHostActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(MAP_CONTAINER_ID);
        activity.setContentView(container);
        return activity;
    }

    public static final int MAP_CONTAINER_ID = View.generateViewId();

    /** What a map initialization heard, in order: "core", "success", or the failure's message. */
    public static class MapInitRecord implements MapApi.MapInitCallback {
        public final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onCoreInitiated() {
            events.add("core");
        }

        @Override
        public void onMessage(MessageType type, String message) {
        }

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onFailure(SdkError error) {
            events.add(error.errorMessage);
        }
    }

    /**
     * Starts the map in the host activity's container as an app does, behind the licence check
     * (the check refuses, then the core's post-verification step runs), and waits until the map
     * fragment shows in the container.
     */
    public static CalvitiaMapApi startMapBehindLicence(AppCompatActivity activity, MapInitRecord record) throws Exception {
        hostForegroundService();
        CalvitiaMapApi mapApi = (CalvitiaMapApi) CalvitiaMapApi.newInstance(activity);
        mapApi.initializeCalvitiaMapApi(new MapInitializationDetails(activity, activity.findViewById(MAP_CONTAINER_ID)), record);
        waitFor(() -> !record.events.isEmpty());
        verifyLicence(mapApi.getCoreApi());
        waitAsTimePasses(() -> record.events.contains("success"));
        waitAsTimePasses(() -> mapApi.getCalvitiaMapManager().getMainMapFragment().getView() != null);
        return mapApi;
    }

    /** Downloads the property as the map's property list does (map data, then its metadata). */
    public static void downloadWithTheMap(CalvitiaMapApi mapApi, Context context, int propertyId) {
        AtomicBoolean done = new AtomicBoolean();
        mapApi.startPropertyDownload(context, propertyId, new PropertyDownloadManager.Listener() {
            @Override
            public void onComplete(int id) {
                done.set(true);
            }

            @Override
            public void onFail(int id, Exception exception) {
                fail("download failed: " + exception);
            }
        });
        waitAsTimePasses(done::get);
    }

    /** Selects the sample property and waits until its first building (101) is drawn and selected. */
    public static void selectSampleProperty(CalvitiaMapApi mapApi) {
        AtomicBoolean plotted = new AtomicBoolean();
        mapApi.selectPropertyAndDrawIfNeeded(1, new MapApi.DefaultSelectPropertyListener() {
            @Override
            public void onPlotted(boolean success, int propertyId) {
                plotted.set(success);
            }
        });
        waitAsTimePasses(() -> plotted.get() && mapApi.getSelectedLocation().getBuildingId() == 101);
    }

    /**
     * Moves the map's camera as the UI does (UpdateMapEvent): zooms, then, past the 200 ms in which
     * the map's on-screen scan runs once, moves the focus (the stand-in's camera jumps, so each
     * command is a single move).
     */
    public static void moveMapCamera(CalvitiaMapApi mapApi, MapPos to, float zoom) {
        CalvitiaMapView mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();
        mapApi.onUpdateMapEvent(viewCommands(new UpdateMapViewEvent(UpdateMapViewEvent.ZOOM, zoom)));
        long zoomed = System.currentTimeMillis();
        waitAsTimePasses(() -> mapView.getZoom() == zoom && System.currentTimeMillis() - zoomed > 250);
        UpdateMapEvent event = new UpdateMapEvent();
        event.setNewMapPos(new Mercator(to.getX(), to.getY()));
        mapApi.onUpdateMapEvent(event);
        waitAsTimePasses(() -> mapView.getFocusPos().getX() == to.getX());
    }

    public static UpdateMapEvent viewCommands(UpdateMapViewEvent... commands) {
        UpdateMapEvent event = new UpdateMapEvent();
        event.setUpdateMapViewEvents(new ArrayList<>(Arrays.asList(commands)));
        return event;
    }

    /** The developer option "Wi-Fi scan throttling" (which ShadowWifiManager does not model), switched on. */
    @Implements(WifiManager.class)
    public static class ThrottledWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean isScanThrottleEnabled() {
            return true;
        }
    }

    /** An iBeacon advertisement of the sample data's uuid, major 101 (North Hall), with the given minor. */
    public static ScanResult sampleBeacon(BluetoothAdapter adapter, int minor, int rssi) {
        ByteBuffer data = ByteBuffer.allocate(2 + 23);
        data.put((byte) 0x4c).put((byte) 0x00).put((byte) 0x02).put((byte) 0x15);
        String uuid = "c41b7a2e5d9f4e0b8a6c3d2f1e0a9b87";
        for (int i = 0; i < 32; i += 2) {
            data.put((byte) Integer.parseInt(uuid.substring(i, i + 2), 16));
        }
        data.putShort((short) 101).putShort((short) minor).put((byte) -59);
        byte[] manufacturer = data.array();
        byte[] record = new byte[manufacturer.length + 2];
        record[0] = (byte) (manufacturer.length + 1);
        record[1] = (byte) 0xff;
        System.arraycopy(manufacturer, 0, record, 2, manufacturer.length);
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:0" + minor), ScanRecord.parseFromBytes(record),
                rssi, System.nanoTime());
    }

    /** A reading of the device's sensor of that type. */
    public static SensorEvent sensorEvent(int type, float x, float y, float z) {
        Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build();
    }

    /** Runs the core's own step that follows a verified licence. */
    public static void verifyLicence(CoreApi coreApi) throws Exception {
        verifyLicence(((CalvitiaCoreApi) coreApi).getCalvitiaPrivateApi().getCpp());
    }

    public static void verifyLicence(CalvitiaPositioningCpp core) {
        core.onLicenceVerified("test-licence");
    }

    /**
     * A map over the core, set up or not, with the property selected (or none), as far as the UI's
     * models ask: it answers hasSetup, getSelectedPropertyId and getCoreApi (other calls throw).
     */
    public static MapApi mapOver(CoreApi coreApi, boolean setUp, Integer propertyId) {
        return (MapApi) Proxy.newProxyInstance(MapApi.class.getClassLoader(), new Class<?>[]{MapApi.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hasSetup":
                            return setUp;
                        case "getSelectedPropertyId":
                            return propertyId;
                        case "getCoreApi":
                            return coreApi;
                        default:
                            return objectMethod(proxy, method.getName(), args);
                    }
                });
    }

    /** A UI API over the given map, as the UI's screens and models reach it (getMapApi; other calls throw). */
    public static MapUiApi uiApiOver(MapApi mapApi) {
        return uiApiOver(mapApi, null);
    }

    /** As above, answering itineraryManager with the given itinerary too. */
    public static MapUiApi uiApiOver(MapApi mapApi, ItineraryManager itineraryManager) {
        return (MapUiApi) Proxy.newProxyInstance(MapUiApi.class.getClassLoader(), new Class<?>[]{MapUiApi.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getMapApi")) {
                        return mapApi;
                    }
                    if (method.getName().equals("itineraryManager") && itineraryManager != null) {
                        return itineraryManager;
                    }
                    return objectMethod(proxy, method.getName(), args);
                });
    }

    private static Object objectMethod(Object proxy, String name, Object[] args) {
        switch (name) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "test double " + System.identityHashCode(proxy);
            default:
                throw new UnsupportedOperationException(name);
        }
    }

    /** A copy of the stub server's sample data in the given new folder, for a test to change. */
    public static Path copyOfSampleData(File folder) throws IOException {
        Path data = folder.toPath();
        Path sample = new File("stubs/server/data").toPath();
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(sample.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        return data;
    }

    /** Starts the stub backend on the given data folder and points the SDK's setting at it. */
    public static StubServer startServer(File dataDir) {
        StubServer server = StubServer.start(dataDir);
        System.setProperty("calvitia.api.url", server.getBaseUrl());
        return server;
    }

    /** A map-screen test's start as a new process: the map's and the screen's process state forgotten, the stub server started. */
    public static StubServer startMapScreenProcess() throws Exception {
        resetMapProcessState();
        resetMapScreenProcessState();
        return startServer();
    }

    /** A map-screen test's end: the launched activity, if still alive, paused, stopped and destroyed. */
    public static void closeMapScreen(ActivityController<? extends Activity> launched) {
        if (launched != null && !launched.get().isDestroyed()) {
            launched.pause().stop().destroy();
        }
    }

    /**
     * Forgets what the map screen keeps for the whole process besides the map: the blue-dot
     * dialogs already shown, and the preferences and language holders bound to the first context
     * they were given, as a new process would.
     */
    public static void resetMapScreenProcessState() throws Exception {
        for (String name : new String[]{"alreadyShownBlueDotNavUnAvailablePermanentlyDialog",
                "alreadyShownBlueDotNavUnAvailableTemporaryDialog"}) {
            Field field = MapFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, false);
        }
        for (Class<?> holder : new Class<?>[]{com.calvitia.ui.managers.PreferenceManager.class,
                com.calvitia.ui.managers.LocaleManager.class}) {
            Field field = holder.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The map screen behind the licence, launched on the property with that id. */
    public static ActivityController<? extends Activity> startMapScreenBehindLicence(int propertyId) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(com.calvitia.ui.map.CalvitiaMapActivity.SET_PROPERTY_ID, propertyId);
        return startMapScreenBehindLicence(extras);
    }

    /**
     * Taps the shown text under the root as a user would: the text's view, or the nearest view
     * around it that listens to taps. Fails if the text is not shown.
     */
    public static void tapText(View root, String text) {
        View view = shownViewWithText(root, text);
        if (view == null) {
            fail("not shown: " + text);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The shown view under the root whose text is the given one; null if there is none. */
    public static View shownViewWithText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownViewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A style parameter the layer's decoder was given (the renderer stand-in only keeps them). */
    @SuppressWarnings("unchecked")
    public static String styleParameter(com.calvitia.map.models.layers.CartoCssMapLayer layer, String name) {
        try {
            Field decoderField = com.calvitia.map.models.layers.CartoCssMapLayer.class.getDeclaredField("decoder");
            decoderField.setAccessible(true);
            Field parameters = com.carto.vectortiles.VectorTileDecoder.class.getDeclaredField("styleParameters");
            parameters.setAccessible(true);
            Object decoder = decoderField.get(layer);
            synchronized (decoder) {
                return ((java.util.Map<String, String>) parameters.get(decoder)).get(name);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * As waitFor, with Android's clock (which Robolectric holds still) moved on as real time
     * passes, so that messages posted with a delay, on any looper, come due as on a device.
     */
    public static void waitAsTimePasses(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper run for the time, Android's clock moving with it (the user looks at the screen). */
    public static void pause(long millis) {
        long start = System.currentTimeMillis();
        waitAsTimePasses(() -> System.currentTimeMillis() - start > millis);
    }

    /** Lets the main looper run until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps the map at the position as a user does: the camera moves there (zoom 19) and the middle
     * of the map is tapped. Then 150 ms pass by the wall clock, which the map reads: it holds a tap
     * on nothing it reports by itself (an overlay, a floor's corridor) 100 ms before reporting it.
     */
    public static void tapMap(CalvitiaMapApi mapApi, MapPos at) throws InterruptedException {
        moveMapCamera(mapApi, at, 19f);
        View mapView = mapApi.getCalvitiaMapManager().getMainMapFragment().getMapView();
        long t = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        Thread.sleep(150);
    }
}
