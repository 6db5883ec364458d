/*
 * Runs the app's launch end to end under Robolectric with native graphics and a fixed screen size,
 * against a stub server started for each test after the map process state is reset. One test lets
 * the licence check fail and checks the hidden map and the screenshot. The others start the map
 * screen behind the licence and check which property is selected, either from a launch extra or
 * from a simulated user's position. Two tests follow the core's lifetime: a back press and destroy
 * release the SDK's service and replace the application's core, while a recreate keeps it. Each
 * test keeps its controller in launched so tearDown can close the screen before the server stops.
 */
package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.calvitia.CalvitiaBaseApplication;
import com.calvitia.StartApp;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.CoreApi;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/**
 * The program as it starts: the app's launcher activity under the licence check, and behind it,
 * with the property chosen by the launch or by the user's position.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class CalvitiaMapActivityTest {
    private StubServer server;
    private ActivityController<? extends Activity> launched;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetMapProcessState();
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        // The screen is closed while the server is still answering, and the server is stopped
        // afterwards.
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    @Test
    public void theStartEndsAtTheRefusedLicenceAndLeavesAScreenshot() throws Exception {
        // File.length is 0 for a missing file, so deleting the old screenshot first means the
        // final length check passes only on a file this run wrote.
        StartApp.SCREENSHOT.delete();
        launched = StartApp.launch(null);
        Activity activity = launched.get();
        // The first settle waits until a licence status shows, and the second runs with no
        // condition before the assertions.
        StartApp.settle(activity, () -> StartApp.licenceStatus(activity) != null);
        StartApp.settle(activity, null);

        // the user was asked for the permissions, and the licence was refused: the map stays hidden
        // and the activity shows no error
        assertEquals("ERR_INCORRECT_LICENCE_FILE: The licence is invalid: the licence file is incorrect.",
                StartApp.licenceStatus(activity));
        assertFalse(StartApp.texts(activity).stream().anyMatch(text -> text.startsWith("Licence")));
        assertEquals(View.GONE, activity.findViewById(R.id.fl_map_fragment).getVisibility());
        assertTrue(StartApp.screenshot(activity).length() > 0);
    }

    @Test
    public void theLaunchedPropertyIsDrawnBehindTheLicenceAndBackReleasesTheSdk() throws Exception {
        CalvitiaBaseApplication app = (CalvitiaBaseApplication) RuntimeEnvironment.getApplication();
        // Taken before the launch so that the last assertion can show this core was replaced once
        // the activity went.
        CoreApi appCore = app.getCoreApi(app);
        Bundle extras = new Bundle();
        // Property id 1 arrives through the extra, and the assertions then expect building 101 to
        // be selected.
        extras.putInt(CalvitiaMapActivity.SET_PROPERTY_ID, 1);
        launched = SdkTestSupport.startMapScreenBehindLicence(extras);
        FragmentActivity activity = (FragmentActivity) launched.get();
        MapApi mapApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();

        assertEquals(Integer.valueOf(1), mapApi.getSelectedPropertyId());
        assertEquals(101, mapApi.getSelectedLocation().getBuildingId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_map_fragment).getVisibility());
        // Exactly one MapFragment is present, so the launch does not add the map twice.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MapFragment).count());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
        // isFinishing alone does not destroy the activity, so the controller drives pause, stop
        // and destroy to let the release happen.
        launched.pause().stop().destroy();
        // Release shows as CalvitiaServiceNotInitException from getCalvitiaPrivateApi; if the call
        // returns, fail is reached.
        try {
            ((CalvitiaCoreApi) mapApi.getCoreApi()).getCalvitiaPrivateApi();
            fail("the SDK's service is still bound");
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException released) {
            // the map's core let its service go
        }
        // the application's own core went with its last activity
        assertNotSame(appCore, app.getCoreApi(app));
    }

    @Test
    public void aRotationOfTheOnlyActivityKeepsTheApplicationsCore() throws Exception {
        CalvitiaBaseApplication app = (CalvitiaBaseApplication) RuntimeEnvironment.getApplication();
        launched = StartApp.launch(null);
        CoreApi appCore = app.getCoreApi(app);
        SdkTestSupport.initialize(appCore);

        // Turned: the activity is destroyed and created anew; the application's core stays, bound.
        launched.recreate();
        // This is the same instance, and the uncaught getCalvitiaPrivateApi call after it would
        // throw if the recreate had released its service.
        assertSame(appCore, app.getCoreApi(app));
        ((CalvitiaCoreApi) appCore).getCalvitiaPrivateApi();
    }

    @Test
    public void withoutALaunchedPropertyTheOneTheUserStandsInIsDrawn() throws Exception {
        // The same zone given twice as the simulator path keeps the simulated user at one spot, on
        // property 1.
        MercatorZone corridor = new MercatorZone(1, 101, 1011, -8189510.04, 5700898.39, 0);
        CalvitiaCoreDetail.set(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                .setSimulatorUserPath(Arrays.asList(corridor, corridor))
                .build());
        // No extras are passed, so the selected property can only come from where the simulated
        // user stands.
        launched = SdkTestSupport.startMapScreenBehindLicence(null);
        FragmentActivity activity = (FragmentActivity) launched.get();
        MapApi mapApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();

        assertEquals(Integer.valueOf(1), mapApi.getSelectedPropertyId());
        // The fragment found by MapFragment.TAG is the same one that occupies fl_map_fragment, so
        // the map sits in that container under that tag.
        assertSame(activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG),
                activity.getSupportFragmentManager().findFragmentById(R.id.fl_map_fragment));
    }
}
