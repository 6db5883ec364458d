/*
 * Starts the SDK against a stub server and checks how the start ends. The first test makes two
 * starts in a row: one with no licence file, then one with a file whose key the server refuses.
 * The second test stops the server before the start and expects a network error. Each start runs
 * the same steps in order: hostForegroundService, a new CalvitiaCoreApi, then initialize, which
 * collects the outcome. The stub server is shared through a field: setUp starts it and tearDown
 * stops it.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.hostForegroundService;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.initialize;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.SDKPermissions;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

/** A start of the SDK as an app makes it: the licence check decides, and the server's absence is reported. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /**
     * Stub server standing in for the licence service; its recorded requests let a test check what
     * the SDK sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void realStartEndsAtTheLicenceStatusAndItsMessage() throws Exception {
        // No licence file has been written yet, so this first start can only fail at the
        // licence-file step.
        hostForegroundService();
        CoreApi coreApi = CalvitiaCoreApi.newInstance(RuntimeEnvironment.getApplication());
        SdkTestSupport.InitResult noFile = initialize(coreApi);

        assertFalse(noFile.succeeded);
        // The actual error text is passed as the assertion message, so a failure shows what the
        // SDK reported.
        assertTrue(noFile.failure.errorMessage, noFile.failure.errorMessage.contains("ERR_INCORRECT_LICENCE_FILE"));
        LicenceStatus status = coreApi.licenceManager().getLicenceStatus();
        assertEquals(LicenceStatus.ERR_INCORRECT_LICENCE_FILE, status);
        // Despite its name, getLicenceStatusCode returns the readable text for a status, not a
        // code.
        assertEquals("The licence is invalid: the licence file is incorrect.", coreApi.licenceManager().getLicenceStatusCode(status));
        // The first instance is destroyed, and the main looper is idled so its queued main-thread
        // work runs before the second start begins.
        coreApi.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        // A licence file whose key the licence server refuses.
        try (FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "calvitia_licence.json"))) {
            // The key written here is the value the assertion below looks for in the body of the
            // validation request.
            writer.write("{\"key\": \"refused-key\"}");
        }
        // The second start repeats the full sequence, now with the licence file present in the
        // app's files directory.
        hostForegroundService();
        coreApi = CalvitiaCoreApi.newInstance(RuntimeEnvironment.getApplication());
        SdkTestSupport.InitResult refused = initialize(coreApi);

        assertFalse(refused.succeeded);
        // CHECK_LICENCE among the messages shows the start got past reading the file and reached
        // the licence check.
        assertTrue(refused.messages.contains(MessageType.CHECK_LICENCE));
        assertTrue(refused.failure.errorMessage, refused.failure.errorMessage.contains("ERR_INVALID"));
        assertEquals(LicenceStatus.ERR_INVALID, coreApi.licenceManager().getLicenceStatus());
        assertEquals("The licence is invalid.", coreApi.licenceManager().getLicenceStatusCode(LicenceStatus.ERR_INVALID));
        // Proves the refusal came from the server: a request to Auth/ValidateLicence carried the
        // key from the file.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.path().equals("Auth/ValidateLicence") && r.body().contains("refused-key")));
        // After a refused licence, routing stays off and no property infos have been loaded.
        assertFalse(SDKPermissions.isRouting());
        assertTrue(coreApi.propertyManager().getInfos().isEmpty());
    }

    @Test
    public void aServerThatIsDownEndsTheStartWithANetworkError() throws Exception {
        // The server is stopped before the start, so every licence request fails at the network
        // level.
        server.stop();
        hostForegroundService();
        CoreApi coreApi = CalvitiaCoreApi.newInstance(RuntimeEnvironment.getApplication());
        SdkTestSupport.InitResult result = initialize(coreApi);
        SdkError refused = result.failure;
        // The failure of the first start is kept, then verifyLicence runs another check; the wait
        // ends when a different SdkError object replaces it (a reference comparison, so even an
        // equal-looking error counts) or the start succeeds.
        SdkTestSupport.verifyLicence(coreApi);
        SdkTestSupport.waitFor(() -> result.failure != refused || result.succeeded);

        assertFalse(result.succeeded);
        assertTrue(result.failure.isNetworkError());
    }
}
