/*
 * Robolectric tests, with Wi-Fi scans throttled by a shadow, for the map's own screens. The first
 * test starts a stub server and a map behind the licence, then drives the notification bar through
 * fake sensor callbacks, checking row heights, the height listener and the dialogs each row's
 * "learn more" opens. The second test swaps about-panel fragments into the host activity's map
 * container and checks the intents they start and how each panel leaves the container. Both wait
 * on the main looper, and helpers search the view tree for a bar row by its message. tearDown
 * destroys the map before it stops the server.
 */
package com.calvitia.map;

import static com.calvitia.StartApp.texts;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.MAP_CONTAINER_ID;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapHostActivity;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.resetMapProcessState;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startMapBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapCompassInstructionDialog;
import com.calvitia.map.views.WifiThrottleDisableWebFragment;
import com.calvitia.map.views.about.AboutSettingFragment;
import com.calvitia.map.views.about.AboutSettingsDialogFragment;
import com.calvitia.map.views.about.ContactUsFragment;
import com.calvitia.map.views.about.attribution.AttributionActivity;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map's own screens: the notification bar above the map with its explanations (Wi-Fi
 * throttling guide, compass calibration), and the about, attribution and contact screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTestSupport.ThrottledWifiManager.class)
public class MapScreensTest {
    /**
     * Only the notification test sets this field and mapApi; the about test leaves both null,
     * which is why tearDown checks each before using it.
     */
    private StubServer server;
    private CalvitiaMapApi mapApi;

    @After
    public void tearDown() {
        // The map is destroyed while the stub server is still up; the server stops only
        // afterwards.
        if (mapApi != null) {
            mapApi.onDestroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theNotificationBarExplainsWifiThrottlingAndTheCompass() throws Exception {
        // With manufacturer and brand unknown, the guide page opened later is the one expected for
        // the default make.
        ShadowBuild.setManufacturer("unknown");
        ShadowBuild.setBrand("unknown");
        Context context = RuntimeEnvironment.getApplication();
        // Registers an accelerometer and a magnetometer with the shadow sensor manager, so the
        // compass can attach listeners whose accuracy the test drives later.
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        // Resets the map process state before this test starts its own server and map.
        resetMapProcessState();
        server = startServer();
        AppCompatActivity activity = mapHostActivity();
        mapApi = startMapBehindLicence(activity, new SdkTestSupport.MapInitRecord());
        MainMapFragment fragment = mapApi.getCalvitiaMapManager().getMainMapFragment();
        // Collects every height the bar reports to the listener; the compass step expects exactly
        // one report, the height with both rows showing.
        List<Integer> heights = new CopyOnWriteArrayList<>();
        mapApi.addTopNotificationBarHeightListener(heights::add);

        // Wi-Fi scans are throttled: a row says so; its "learn more" opens the guide's page.
        View wifiRow = waitForRow(fragment, R.string.disable_wifi_throttling_message);
        // The Wi-Fi row alone must give the bar at least one 40 dp row of height; this value is
        // the baseline the compass row adds to.
        int barHeight = mapApi.getTopNotificationBarHeight();
        int rowHeight = (int) context.getResources().getDimension(R.dimen.dp_40);
        assertTrue(barHeight >= rowHeight);
        wifiRow.findViewById(R.id.bt_learn_more).performClick();
        // The guide is a child of the map fragment, so it is looked up in the child fragment
        // manager and not in the activity's.
        DialogFragment guide = waitForDialog(fragment.getChildFragmentManager(), WifiThrottleDisableWebFragment.TAG);
        WebView page = guide.getView().findViewById(R.id.web_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals("https://wifi-guide.example/wifi-throttle-setting/make/default/", shadowOf(page).getLastLoadedUrl());
        guide.getView().findViewById(R.id.btn_close).performClick();
        // Closing dismisses through a fragment transaction; idling the main looper runs it before
        // the tag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment.getChildFragmentManager().findFragmentByTag(WifiThrottleDisableWebFragment.TAG));

        // The compass reads poorly: a second row; its "learn more" shows how to calibrate, until
        // the compass reads well, which also takes the row away.
        waitAsTimePasses(() -> !sensors.getListeners().isEmpty());
        Sensor magnetometer = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Reports low magnetometer accuracy to every listener, which should bring up the
        // calibration row.
        sensors.getListeners().forEach(listener -> listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW));
        View compassRow = waitForRow(fragment, R.string.calibrate_compass_message);
        // Example: with the Wi-Fi row at 40 dp the bar is barHeight, so the second row must make
        // it exactly barHeight + rowHeight.
        assertEquals(barHeight + rowHeight, mapApi.getTopNotificationBarHeight());
        assertEquals(List.of(barHeight + rowHeight), heights);
        compassRow.findViewById(R.id.bt_learn_more).performClick();
        DialogFragment calibration = waitForDialog(fragment.getChildFragmentManager(), MapCompassInstructionDialog.TAG);
        assertTrue(texts(calibration.getView()).contains(context.getString(R.string.map_compass_instruction)));
        // High accuracy should both close the calibration dialog and remove the compass row; the
        // wait below checks both together.
        sensors.getListeners().forEach(listener -> listener.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH));
        waitAsTimePasses(() -> fragment.getChildFragmentManager().findFragmentByTag(MapCompassInstructionDialog.TAG) == null
                && mapApi.getTopNotificationBarHeight() == barHeight);
    }

    /**
     * Needs no server or map: each panel is placed in the host activity's map container and the
     * test checks what the container holds afterwards.
     */
    @Test
    public void theAboutPanelOpensTermsContactAndAttributionsAndClosesByItself() {
        AppCompatActivity activity = mapHostActivity();
        FragmentManager fragments = activity.getSupportFragmentManager();

        // The panel's rows; terms open the website's terms page in a browser, closing the panel.
        AboutSettingFragment about = showAbout(fragments);
        // The panel's three rows are found by their visible labels anywhere in its view tree.
        assertTrue(texts(about.getView()).containsAll(List.of("Terms of service", "Attributions", "Contact us")));
        about.getView().findViewById(R.id.rl_terms_service).performClick();
        // getNextStartedActivity takes the intent the click started out of the shadow's queue, so
        // each later check sees only newer intents.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.link_term_of_service), browser.getDataString());
        // The panel removes itself after opening the link; idling runs that removal so the
        // container can be seen empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentById(MAP_CONTAINER_ID));

        // Contact takes the panel's place and links to the website.
        showAbout(fragments).getView().findViewById(R.id.rl_contact_us).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment contact = fragments.findFragmentById(MAP_CONTAINER_ID);
        assertTrue(contact instanceof ContactUsFragment);
        assertTrue(texts(contact.getView()).contains(activity.getString(R.string.about_contact_us_message)));
        contact.getView().findViewById(R.id.iv_contact_us_url).performClick();
        assertEquals(activity.getString(R.string.link_main_calvitia), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the website link also clears the contact screen from the container.
        assertNull(fragments.findFragmentById(MAP_CONTAINER_ID));

        // Attributions open their own screen: the SDK's name and version over the libraries.
        showAbout(fragments).getView().findViewById(R.id.rl_attribution).performClick();
        Intent attributions = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttributionActivity.class.getName(), attributions.getComponent().getClassName());
        // Builds the attribution screen from the intent the panel started, as the system would,
        // through its full setup.
        AttributionActivity screen = Robolectric.buildActivity(AttributionActivity.class, attributions).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(R.id.fl_attribution));
        // The libraries' list loads in the background.
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Version " + LibraryInfo.VERSION_NAME));

        // Left alone, the panel closes after 3 s.
        showAbout(fragments);
        // Advancing the looper clock by 3 s runs the panel's delayed close without the test
        // sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(fragments.findFragmentById(MAP_CONTAINER_ID));

        // The dialog form: legal opens the terms, and the dialog goes.
        AboutSettingsDialogFragment dialog = new AboutSettingsDialogFragment();
        // The dialog form is shown under the "about" tag, and that tag is what the check below
        // uses to confirm it closed.
        dialog.show(fragments, "about");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getView().findViewById(R.id.legal).performClick();
        assertEquals(activity.getString(R.string.link_term_of_service), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragments.findFragmentByTag("about"));
    }

    /**
     * commitNow runs the replacement at once, so the returned panel already has its view and
     * callers can click its rows immediately.
     */
    private static AboutSettingFragment showAbout(FragmentManager fragments) {
        AboutSettingFragment about = new AboutSettingFragment();
        fragments.beginTransaction().replace(MAP_CONTAINER_ID, about).commitNow();
        return about;
    }

    /**
     * Resolves the message once, then waits as time passes until a bar row shows it. The
     * one-element array carries the found row out of the lambda, which cannot assign a local
     * variable.
     */
    private static View waitForRow(MainMapFragment fragment, int messageId) {
        String message = fragment.getString(messageId);
        View[] row = new View[1];
        waitAsTimePasses(() -> (row[0] = rowWith(fragment.getView(), message)) != null);
        return row[0];
    }

    /** The row of the notification bar (a RecyclerView above the map) showing the message. */
    private static View rowWith(View view, String message) {
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                View row = ((RecyclerView) view).getChildAt(i);
                TextView text = row.findViewById(R.id.tv_notification_message);
                if (text != null && message.contentEquals(text.getText())) {
                    return row;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWith(((ViewGroup) view).getChildAt(i), message);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until the dialog is both added under its tag and has a view, because callers read its
     * view straight away.
     */
    private static DialogFragment waitForDialog(FragmentManager fragments, String tag) {
        waitAsTimePasses(() -> fragments.findFragmentByTag(tag) != null && fragments.findFragmentByTag(tag).getView() != null);
        return (DialogFragment) fragments.findFragmentByTag(tag);
    }
}
