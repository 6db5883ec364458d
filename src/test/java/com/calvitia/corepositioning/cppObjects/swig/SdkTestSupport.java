package com.calvitia.corepositioning.cppObjects.swig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.CalvitiaForegroundService;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.managers.ItineraryManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The tests' shared set-up: the stub backend on this machine, the SDK's foreground service hosted
 * as Android would bind it, and starts of the SDK (behind the licence check, where a job lies
 * behind it, through the core's own post-verification step).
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
     * the app runs; Robolectric leaves that to the test.
     */
    public static CalvitiaForegroundService hostForegroundService() {
        Application app = RuntimeEnvironment.getApplication();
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
        result.failure = null;
        verifyLicence(coreApi);
        waitFor(() -> result.succeeded || result.failure != null);
        if (!result.succeeded) {
            fail("the SDK did not start behind the licence: " + result.failure);
        }
        return coreApi;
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
}
