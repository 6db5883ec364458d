/*
 * Robolectric tests that drive the map screen shown behind the licence and check its look: style,
 * perspective and language. start() opens the screen on property 1 and keeps its map API; each
 * test then works the options popup or the device locale and reads the result back from that API
 * and from the ground floor's entity layer, reached through building 101 and floor 1011. The style
 * test closes the activity and resets the process state in between, so what it checks afterwards
 * must outlast that reset. drawnEntities reads the layer's private fields by reflection, holding
 * the layer's own lock.
 */
package com.calvitia.ui.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.styleParameter;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.layers.CartoCssMapLayer;
import com.calvitia.map.models.layers.MapLayer;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.carto.geometry.FeatureVector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The map screen's look behind the licence: its style and perspective, and its language. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapThemesAndLanguageTest {
    private StubServer server;
    private ActivityController<? extends Activity> launched;
    private CalvitiaMapApi mapApi;

    @Before
    public void setUp() throws Exception {
        // The stub server lives for one test; tearDown stops it once the screen is closed.
        server = SdkTestSupport.startMapScreenProcess();
    }

    @After
    public void tearDown() {
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    @Test
    public void theChosenMapStyleAndPerspectiveHoldAcrossRestarts() throws Exception {
        Activity activity = start();
        activity.findViewById(R.id.ib_map_options).performClick();
        View themes = popup().getContentView();
        // Freshly installed: the default style, in 2D.
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_map_type_default)).isChecked());
        assertFalse(((CompoundButton) themes.findViewById(R.id.toggle_3d)).isChecked());
        // These two clicks must change both the map API's style and perspective and the floor
        // style's use_3d parameter, which the next asserts check.
        themes.findViewById(R.id.radio_map_type_dark).performClick();
        themes.findViewById(R.id.toggle_3d).performClick();
        assertEquals(2, mapApi.getMapStyle());
        assertEquals(30, mapApi.getMapPerspective());
        assertEquals("true", styleParameter(groundFloor(), "use_3d"));
        popup().dismiss();

        // The app starts again in a new process.
        launched.pause().stop().destroy();
        // Both resets together stand in for a new process, so the values read after start() can
        // come only from what survives them.
        SdkTestSupport.resetMapProcessState();
        SdkTestSupport.resetMapScreenProcessState();
        activity = start();
        assertEquals(2, mapApi.getMapStyle());
        assertEquals(30, mapApi.getMapPerspective());
        assertEquals("true", styleParameter(groundFloor(), "use_3d"));
        activity.findViewById(R.id.ib_map_options).performClick();
        themes = popup().getContentView();
        assertTrue(((RadioButton) themes.findViewById(R.id.radio_map_type_dark)).isChecked());
        assertTrue(((CompoundButton) themes.findViewById(R.id.toggle_3d)).isChecked());
    }

    @Test
    public void aLocaleChangeReachesTheMapsLanguage() throws Exception {
        Activity activity = start();
        CartoCssMapLayer groundFloor = groundFloor();
        // Waits for English before taking the baseline, so the later comparison starts from a
        // known language.
        waitAsTimePasses(() -> "en".equals(mapApi.getCoreApi().config().getLanguageCode()));
        // Drawn, each entity has one feature in each of the floor's libraries.
        SdkTestSupport.pause(1500);
        Map<String, List<Long>> drawn = drawnEntities(groundFloor);
        assertFalse(drawn.isEmpty());
        // Each library's id list must hold no duplicates: its set is as large as the list, so [3,
        // 5, 5] gives 2 against 3 and fails.
        drawn.values().forEach(ids -> assertEquals(ids.toString(), new HashSet<>(ids).size(), ids.size()));

        // The user switches the device to French.
        RuntimeEnvironment.setQualifiers("+fr");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        waitAsTimePasses(() -> "fr".equals(mapApi.getCoreApi().config().getLanguageCode())
                && "fr".equals(styleParameter(groundFloor, "lang")));
        // The labels are drawn anew in place of the old ones, not beside them.
        waitAsTimePasses(() -> drawn.equals(drawnEntities(groundFloor)));

        // An app that handles the change itself hands it to the UI API: the map takes the new
        // locale's language, and the app's activities close to start again in it.
        Configuration portuguese = new Configuration(activity.getResources().getConfiguration());
        portuguese.setLocale(new Locale("pt", "BR"));
        MapUiApi mapUiApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi();
        // No wait follows this call, so the language must already be "pt" when it returns; the
        // activity is expected to be finishing as well.
        mapUiApi.onConfigurationChanged((AppCompatActivity) activity, portuguese);
        assertEquals("pt", mapApi.getCoreApi().config().getLanguageCode());
        assertTrue(activity.isFinishing());
    }

    private Activity start() throws Exception {
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        Activity activity = launched.get();
        mapApi = (CalvitiaMapApi) ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();
        return activity;
    }

    /** The entity ids of the features in each of the layer's libraries, sorted. */
    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> drawnEntities(CartoCssMapLayer layer) {
        try {
            // Any renamed or missing field ends the test with an AssertionError rather than an
            // empty map.
            Field lock = MapLayer.class.getDeclaredField("mMapLayerLock");
            Field binders = CartoCssMapLayer.class.getDeclaredField("libraryBinders");
            lock.setAccessible(true);
            binders.setAccessible(true);
            Map<String, List<Long>> drawn = new TreeMap<>();
            // Holding the layer's lock keeps the binders and their feature vectors from changing
            // while they are read.
            synchronized (lock.get(layer)) {
                for (Map.Entry<String, ?> library : ((Map<String, ?>) binders.get(layer)).entrySet()) {
                    // getField finds only public fields, including inherited ones;
                    // getDeclaredField is used above for the private ones.
                    Field featuresField = library.getValue().getClass().getField("features");
                    featuresField.setAccessible(true);
                    FeatureVector features = (FeatureVector) featuresField.get(library.getValue());
                    List<Long> ids = new ArrayList<>();
                    for (int i = 0; i < features.size(); i++) {
                        ids.add(features.get(i).getProperties().getObjectElement("ENTITY_ID").getLong());
                    }
                    // Sorting makes the comparison independent of the order features were added
                    // in.
                    Collections.sort(ids);
                    drawn.put(library.getKey(), ids);
                }
            }
            return drawn;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private CartoCssMapLayer groundFloor() {
        return mapApi.getBuildingLayers(101).getFloorLayer(1011).getEntityLayer();
    }

    private static PopupWindow popup() {
        // Idling the main looper runs the posted work that shows the popup before the latest one
        // is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup;
    }
}
