/*
 * Exercises the SDK pieces around the positioning core under Robolectric: a one-shot platform
 * location estimate, the foreground service's notification and its stop action, sensor listeners
 * that follow the process lifecycle, and the periodic worker's live-position post. setUp grants
 * fine location, enables the providers and starts a stub server before each test, and tearDown
 * stops that server. The first three tests start a core of their own and destroy it at the end.
 * Platform events are injected through Robolectric shadows, and waitFor polls until the core's own
 * threads have reacted.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.hostForegroundService;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.cppObjects.modules.positioning.PostUserPosition;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

/** What runs around the core: a quick platform fix, the foreground service, app state, and the periodic worker. */
@RunWith(RobolectricTestRunner.class)
public class PositioningServiceTest {
    /**
     * The Robolectric application, used both as the SDK's context and to reach every shadowed
     * system service.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() {
        // Permission and providers are set before any core starts, so the location paths the tests
        // drive have the permission and live GPS and network providers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Each test gets a fresh stub server; the worker test later reads its request log.
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a fix at a fixed point with 12 m accuracy, stamped with the current time; the tests
     * only compare its latitude or use it as a trigger.
     */
    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(45.5016);
        location.setLongitude(-73.5673);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aQuickRoughEstimateIsThePlatformsFix() throws Exception {
        CoreApi coreApi = SdkTestSupport.startBehindLicence();
        AtomicReference<Location> estimate = new AtomicReference<>();
        // The request is made before the fix is simulated, so a listener is already in place when
        // the shadow delivers it.
        coreApi.locationManager().getQuickRoughEstimate(context, estimate::set);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
        waitFor(() -> estimate.get() != null);
        // A 1e-9 tolerance means the estimate must be the simulated network fix itself, not a
        // value derived from it.
        assertEquals(45.5016, estimate.get().getLatitude(), 1e-9);
        coreApi.onDestroy();
    }

    @Test
    public void theServiceShowsTheAppsNotificationAndStopEndsTheProcess() throws Exception {
        // The service is hosted before initialize, so there is a service instance whose shadow
        // records the foreground notification.
        CalvitiaForegroundService service = hostForegroundService();
        CoreApi coreApi = CalvitiaCoreApi.newInstance(context);
        SdkTestSupport.InitResult started = new SdkTestSupport.InitResult();
        coreApi.initialize(new CalvitiaCoreDetail.Builder(context).setForegroundServiceDetails(new CalvitiaForegroundServiceDetails(
                android.R.drawable.ic_dialog_map, R.string.app_name, R.string.licence_is_expired)).build(), started);
        // Either outcome ends the wait; the notification is checked whether or not initialization
        // succeeded.
        waitFor(() -> started.failure != null || started.succeeded);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The expected title and text are the values of the app_name and licence_is_expired
        // resources passed to the builder.
        assertEquals("Calvitia", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The licence has expired.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_map, notification.getSmallIcon().getResId());
        assertEquals("Stop", notification.actions[0].title);

        // The action string must match the one the service checks for its stop path.
        Intent stop = new Intent(context, CalvitiaForegroundService.class).setAction("stopService");
        SecurityManager previous = System.getSecurityManager();
        // checkExit throws, so a System.exit call on the stop path becomes a catchable
        // SecurityException carrying the exit status. checkPermission is empty, so every other
        // check passes, including restoring the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            service.onStartCommand(stop, 0, 1);
            // Reached only if onStartCommand returns normally, meaning the process was not asked
            // to exit.
            throw new AssertionError("Stop did not end the process");
        } catch (SecurityException exit) {
            // The stop action must exit with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Restored in finally, so later tests run under the previous manager even when an
            // assertion fails.
            System.setSecurityManager(previous);
        }
        // The service must have left the foreground as well as requesting the exit.
        assertTrue(shadowOf(service).isForegroundStopped());
        coreApi.onDestroy();
    }

    @Test
    public void goingToTheBackgroundRestsTheSensorsAndTheForegroundWakesThem() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // One accelerometer gives the core a sensor to listen to; a registered listener is the
        // sign that its sensors are running.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CoreApi coreApi = SdkTestSupport.startBehindLicence();
        waitFor(() -> !sensors.getListeners().isEmpty());

        // The process lifecycle as Android reports it when the app's last activity stops, then one starts.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_START is sent first so the registry is in the started state, and the ON_STOP that
        // follows is a real transition its observers hear.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // An empty listener list shows the core has unregistered every sensor listener.
        waitFor(() -> sensors.getListeners().isEmpty());

        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        waitFor(() -> !sensors.getListeners().isEmpty());
        coreApi.onDestroy();
    }

    @Test
    public void thePeriodicWorkerPostsTheUsersLivePosition() throws Exception {
        // A hosted foreground service is in place before the worker starts its core, as in the
        // service test.
        hostForegroundService();
        // The live-position poster is process-wide (a post every 5 s at most): this test's app gets
        // its own, as a fresh process would.
        ReflectionHelpers.setStaticField(PostUserPosition.class, "instance", null);
        // It was made under an SDK since destroyed (its HTTP cache closed): the client it holds still posts.
        WebApiClient.initialize(context);
        // The poster is created while this SDK exists; the destroy on the next line leaves it
        // holding that SDK's client.
        PostUserPosition.getInstance();
        CalvitiaCoreApi.newInstance(context).onDestroy();
        // Parameters are built by hand with a random id, empty input data, no tags and a
        // single-thread background executor; the remaining collaborators are null.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        CalvitiaCoreWorker worker = new CalvitiaCoreWorker(context, parameters);
        // startWork returns a future and get() blocks until the work ends, so it runs on another
        // thread and leaves the test thread free to feed the location.
        Future<ListenableWorker.Result> result = Executors.newSingleThreadExecutor().submit(() -> worker.startWork().get());

        // The worker starts a core of its own: past its licence check, it posts the first position.
        waitFor(() -> worker.privateApi != null && worker.privateApi.getCpp() != null
                && worker.privateApi.getLicenceStatus() != null);
        // Completes the licence check for the worker's own core; without it the core would not get
        // past its licence check.
        SdkTestSupport.verifyLicence(worker.privateApi.getCpp());
        // The GPS fix is simulated only once the wireless layer is listening, so it reaches the
        // core rather than arriving before anyone listens.
        waitFor(() -> worker.privateApi.getCalvitiaWireless() != null && worker.privateApi.getCalvitiaWireless().isGpsCellularListening());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(LocationManager.GPS_PROVIDER));
        waitFor(result::isDone);
        // The worker finishes with success once it has handled that first position.
        assertEquals(ListenableWorker.Result.success(), result.get());
        // The post is sent asynchronously, so the test waits for the path before checking that
        // some request body carries a Position field.
        waitFor(() -> server.getRequests().stream().anyMatch(r -> r.path().equals("analytics/PostUserLivePosition")));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.body().contains("\"Position\"")));
    }
}
