/*
 * Drives the map screen's positioning dialogs while a simulated user walks a given path at a given
 * speed, with a map screen process started before each test. startWalking configures the simulator
 * and launches the screen on property 1. It keeps the activity, map API and core in fields that
 * position() and dialog() read, so these helpers need it to have run first. The tests wait on
 * conditions with waitAsTimePasses, then check the core's last known position, the floor layer
 * drawn, or the dialogs shown. One test builds the timed confirmation fragment alone in a bare
 * activity to check its texts and its timeout callback.
 */
package com.calvitia.ui.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.tapText;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvitia.StartApp;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The map screen's positioning screens behind the licence: the user corrects the core's estimate
 * (assisted positioning), answers the floor changes the core detects, and is told when the blue
 * dot can't be trusted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapPositioningScreensTest {
    /** North Hall's ground floor corridor, by the lift, and the lift's landing on Level 1. */
    private static final MercatorZone WEST = new MercatorZone(1, 101, 1011, -8189510.04, 5700898.39, 0);
    /**
     * LIFT_UP shares LIFT's x and y, and WEST_UP shares WEST's, but each is on floor 1012 at
     * height 4.5, so a move between a pair changes only the floor. LIFT lies 55.64 units from WEST
     * along x.
     */
    private static final MercatorZone LIFT = new MercatorZone(1, 101, 1011, -8189454.40, 5700898.39, 0);
    private static final MercatorZone LIFT_UP = new MercatorZone(1, 101, 1012, -8189454.40, 5700898.39, 4.5);
    private static final MercatorZone WEST_UP = new MercatorZone(1, 101, 1012, -8189510.04, 5700898.39, 4.5);

    private StubServer server;
    private ActivityController<? extends Activity> launched;
    private FragmentActivity activity;
    private CalvitiaMapApi mapApi;
    private CoreApi coreApi;

    @Before
    public void setUp() throws Exception {
        // startMapScreenProcess returns the stub server, which tearDown stops.
        server = SdkTestSupport.startMapScreenProcess();
    }

    @After
    public void tearDown() {
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    @Test
    public void theUserCorrectsTheFloorThenThePlaceFromANearbyListThenOnTheMap() throws Exception {
        // Speed 1, and a second point 2.04 units along x from WEST, keep the user by the corridor
        // while the test waits for the button.
        startWalking(1f, WEST, new MercatorZone(1, 101, 1011, -8189508, 5700898.39, 0));
        View button = activity.findViewById(R.id.assisted_positioning_btn);
        waitAsTimePasses(button::isShown);

        // Incorrect floor: the selected building's floors; Level 1 is where the user is.
        button.performClick();
        // popup() idles the main looper first, so the menu opened by the click is the latest
        // popup.
        tapText(popup().getContentView(), "Incorrect floor");
        DialogFragment floors = dialog(FloorChooserDialog.TAG);
        assertTrue(StartApp.texts(activity).containsAll(List.of("Ground floor", "Level 1")));
        tapText(floors.getDialog().getWindow().getDecorView(), "Level 1");
        // Both the core's estimate and the drawn floor layer must reach 1012, the floor reached by
        // tapping Level 1.
        waitAsTimePasses(() -> position().getFloorId() == 1012 && mapApi.getBuildingLayers(101).getCurFloorLayer().getFloorId() == 1012);

        // Incorrect location: the places nearby, the user's floor first; the user stands at one.
        button.performClick();
        tapText(popup().getContentView(), "Incorrect location");
        DialogFragment places = dialog(LocationChooserDialog.TAG);
        tapText(places.getDialog().getWindow().getDecorView(), "Noodle House");
        // The estimate jumps to the chosen place: its x is within 0.01 of -8189445.84, and it
        // stays on floor 1012.
        waitAsTimePasses(() -> Math.abs(position().getX() - (-8189445.84)) < 0.01 && position().getFloorId() == 1012);

        // Or on the map: the chooser's manual choice puts a pin at the map's centre.
        button.performClick();
        tapText(popup().getContentView(), "Incorrect location");
        places = dialog(LocationChooserDialog.TAG);
        places.getDialog().findViewById(R.id.btn_set_location_manually).performClick();
        // The null check comes first because the pin's button may not exist yet, and calling
        // isShown on null would throw.
        waitAsTimePasses(() -> activity.findViewById(R.id.btn_set_location) != null && activity.findViewById(R.id.btn_set_location).isShown());
        // The chooser is dismissed by hand, and the map centre is then moved to (-8189490,
        // 5700920) by an UpdateMapEvent rather than by a drag.
        ShadowDialog.getLatestDialog().dismiss();
        UpdateMapEvent toTheCorridor = new UpdateMapEvent();
        toTheCorridor.setNewMapPos(new Mercator(-8189490, 5700920));
        mapApi.onUpdateMapEvent(toTheCorridor);
        // Waits for the focus zone to take the new centre, so the pin click below uses it.
        waitAsTimePasses(() -> mapApi.getMapFocusZone() != null && mapApi.getMapFocusZone().getX() == -8189490);
        activity.findViewById(R.id.btn_set_location).performClick();
        // Exact equality holds here: the estimate takes the centre's coordinates unchanged, on
        // floor 1012, which was chosen earlier.
        waitAsTimePasses(() -> position().getX() == -8189490 && position().getY() == 5700920 && position().getFloorId() == 1012);
        // After the manual placement, the assisted positioning button shows again.
        assertTrue(button.isShown());
    }

    @Test
    public void aDeclinedFloorChangeIsAskedAgainAndAnUnansweredOneTimesOut() throws Exception {
        // The user takes the lift up and walks on along Level 1.
        startWalking(4f, WEST, LIFT, LIFT_UP, WEST_UP, LIFT_UP, WEST_UP);
        // At speed 4 the ride up the lift comes quickly, and the question is awaited among the map
        // fragment's child fragments.
        DialogFragment question = dialog(TimerConfirmationFragment.TAG);
        View sheet = question.getDialog().getWindow().getDecorView();
        assertTrue(StartApp.texts(activity).containsAll(List.of("Did you go up to Level 1?", "No", "Yes")));

        // Declined: the core keeps the ground floor, so the next step upstairs asks again.
        tapText(sheet, "No");
        // DialogFragment.getDialog is null once the fragment is dismissed, which shows the No
        // answer closed it.
        waitAsTimePasses(() -> question.getDialog() == null);
        assertEquals(1011, position().getFloorId());
        // The path goes back through LIFT_UP and WEST_UP, so the core meets a second upstairs step
        // and asks through a new fragment.
        DialogFragment again = dialog(TimerConfirmationFragment.TAG);
        assertNotSame(question, again);

        // Left unanswered, the question times out and the core takes Level 1.
        waitAsTimePasses(() -> position().getFloorId() == 1012 && again.getDialog() == null);
    }

    @Test
    public void aConfirmedFloorChangeMovesTheEstimateAtOnce() throws Exception {
        startWalking(4f, WEST, LIFT, LIFT_UP, WEST_UP);
        DialogFragment question = dialog(TimerConfirmationFragment.TAG);
        // The clock is read just after the question shows, so the bound below measures the time
        // from the answer to the move.
        long asked = System.currentTimeMillis();
        tapText(question.getDialog().getWindow().getDecorView(), "Yes");
        waitAsTimePasses(() -> position().getFloorId() == 1012 && question.getDialog() == null);
        // The floor changes within 3 s of the question showing.
        assertTrue(System.currentTimeMillis() - asked < 3000);
    }

    @Test
    public void theConfirmationShowsTheTextsAndTimeoutItIsGiven() {
        // A bare FragmentActivity, so the fragment runs without the map screen or a core.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TimerConfirmationFragment question = TimerConfirmationFragment.newInstance("Back on the roof?", "Went up", "Stayed");
        // A timeout of 1000 ms; the test later expects the timeout answer within 4000 ms of the
        // question showing.
        question.setTimeout(1000);
        AtomicReference<String> answer = new AtomicReference<>();
        question.setListener(new TimerConfirmationFragment.Listener() {
            @Override
            public void onResponsePositive() {
                answer.set("yes");
            }

            @Override
            public void onResponseTimeoutPositive() {
                answer.set("timed out");
            }

            @Override
            public void onResponseNegative() {
                answer.set("no");
            }
        });
        question.show(host.getSupportFragmentManager(), TimerConfirmationFragment.TAG);
        // Idling the main looper lets the dialog's views exist before their texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = StartApp.texts(host);
        // The list of texts is the failure message, so a failure shows what did appear.
        assertTrue(shown.toString(), shown.containsAll(List.of("Back on the roof?", "Went up", "Stayed")));
        long asked = System.currentTimeMillis();
        waitAsTimePasses(() -> answer.get() != null);
        // No button is tapped, so only onResponseTimeoutPositive may set the answer; either of the
        // other callbacks would set a different word.
        assertEquals("timed out", answer.get());
        assertTrue(System.currentTimeMillis() - asked < 4000);
    }

    @Test
    public void theBlueDotDialogsTellOfMissingSensorsOnceAndOfUnreliableDataOncePerSpell() throws Exception {
        // The test device has no motion sensors: the screen says so once.
        startWalking(1f, WEST, WEST);
        // The texts are compared exactly, so any change to these strings breaks the test.
        String missingSensors = "This device lacks the sensors indoor positioning needs.";
        waitAsTimePasses(() -> StartApp.texts(activity).contains(missingSensors));
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK, got it");
        // getLatestDialog still returns the dismissed dialog, so isShowing is what shows it
        // closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The core finds its data unreliable: told once, until the data is good again.
        CalvitiaPrivateApi core = ((CalvitiaCoreApi) coreApi).getCalvitiaPrivateApi();
        String unreliable = "Your position is unreliable here right now.";
        // The core's blue dot callback is called directly, rather than waiting for the core to
        // judge its own data.
        core.onValidBlueDotStateChange(ValidBlueDotErrorType.kUnreliableData);
        Dialog told = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(activity).contains(unreliable));
        tapText(told.getWindow().getDecorView(), "OK, got it");
        core.onValidBlueDotStateChange(ValidBlueDotErrorType.kUnreliableData);
        // A second kUnreliableData in the same spell opens no dialog: the latest one is still the
        // dismissed one.
        assertSame(told, ShadowDialog.getLatestDialog());
        assertFalse(told.isShowing());
        // kNoError ends the spell, so the kUnreliableData that follows opens a new dialog.
        core.onValidBlueDotStateChange(ValidBlueDotErrorType.kNoError);
        core.onValidBlueDotStateChange(ValidBlueDotErrorType.kUnreliableData);
        assertNotSame(told, ShadowDialog.getLatestDialog());
        assertTrue(StartApp.texts(activity).contains(unreliable));
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK, got it");

        // The screen again in the same process: the missing sensors are not told twice.
        launched.pause().stop().destroy();
        // The destroyed controller is replaced by a new launch in the same process, and tearDown
        // closes this new one.
        startWalking(1f, WEST, WEST);
        // Idling lets any dialog that would show appear before its text is checked to be absent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StartApp.texts(activity).contains(missingSensors));
    }

    /** Starts the map screen on the sample place while a simulated user walks the path. */
    private void startWalking(float speed, MercatorZone... path) throws Exception {
        // The simulator's path and walk speed multiplier are set first, and then the screen starts
        // on property 1.
        CalvitiaCoreDetail.set(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                .setSimulatorUserPath(Arrays.asList(path)).setSimulatorWalkSpeedMultiplier(speed).build());
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        activity = (FragmentActivity) launched.get();
        // The cast to CalvitiaMapApi gives onUpdateMapEvent and getMapFocusZone.
        mapApi = (CalvitiaMapApi) ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();
        coreApi = mapApi.getCoreApi();
    }

    private Position position() {
        // Each call reads afresh, so the conditions passed to waitAsTimePasses see the latest
        // estimate.
        return coreApi.locationManager().getLastKnownPosition();
    }

    private static PopupWindow popup() {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails at once if the latest popup is closed, for example an older popup left over when
        // the menu did not open.
        assertTrue(popup.isShowing());
        return popup;
    }

    /** The map screen's dialog with that tag, once it shows. */
    private DialogFragment dialog(String tag) {
        // The dialogs are looked up in MapFragment's child fragment manager; a dialog shown
        // through the activity's own manager would not be found here.
        FragmentManager fragments = activity.getSupportFragmentManager().findFragmentByTag(MapFragment.TAG).getChildFragmentManager();
        // Each condition relies on the one before it: the instance check guards the cast, and the
        // null check guards isShowing.
        waitAsTimePasses(() -> fragments.findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) fragments.findFragmentByTag(tag)).getDialog().isShowing());
        // Looked up again after the wait, which returns the instance that met the condition.
        return (DialogFragment) fragments.findFragmentByTag(tag);
    }
}
