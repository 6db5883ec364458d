/*
 * Two independent tests. The first starts the map with no details, then with details the stub
 * server's licence check refuses; in both cases it checks the reported events and that nothing was
 * attached. The second drives MapPackageManager directly on files in a temporary folder, with no
 * server or activity.
 */
package com.calvitia.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.hostForegroundService;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapHostActivity;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.resetMapProcessState;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.calvitia.corepositioning.cppObjects.swig.MapPackageManager;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.stubs.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The rules the map rests on: what starting the map takes, and how tile packages merge. */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theMapStartsOnlyWithItsDetailsAndAVerifiedLicence() throws Exception {
        resetMapProcessState();
        StubServer server = startServer();
        hostForegroundService();
        AppCompatActivity activity = mapHostActivity();
        CalvitiaMapApi mapApi = (CalvitiaMapApi) CalvitiaMapApi.newInstance(activity);

        SdkTestSupport.MapInitRecord noDetails = new SdkTestSupport.MapInitRecord();
        // Null details are reported at once with a single event, a string resource, without any
        // wait.
        mapApi.initializeCalvitiaMapApi(null, noDetails);
        assertEquals(List.of(activity.getString(R.string.map_initializatiion_detail_null)), noDetails.events);

        // The licence server refuses: the map reports it and does not attach.
        SdkTestSupport.MapInitRecord refused = new SdkTestSupport.MapInitRecord();
        // Real details pointing at the activity's map container get past the null check, so the
        // result now depends on the licence server's answer, which arrives asynchronously.
        mapApi.initializeCalvitiaMapApi(new MapInitializationDetails(activity, activity.findViewById(SdkTestSupport.MAP_CONTAINER_ID)), refused);
        waitAsTimePasses(() -> !refused.events.isEmpty());
        assertTrue(refused.events.get(0).startsWith("Licence ERR_INCORRECT_LICENCE_FILE"));
        assertFalse(refused.events.contains("success"));
        assertFalse(mapApi.hasSetup());
        // No main map fragment exists after the refusal.
        assertNull(mapApi.getCalvitiaMapManager().getMainMapFragment());
        mapApi.onDestroy();
        server.stop();
    }

    @Test
    public void aTilePackageMergesOnlyIntoABaseLayer() throws Exception {
        File baseLayer = folder.newFile("baselayer.mbtiles");
        Files.write(baseLayer.toPath(), "base;".getBytes(StandardCharsets.UTF_8));
        File tilePackage = folder.newFile("1.mbtiles");
        Files.write(tilePackage.toPath(), "property 1;".getBytes(StandardCharsets.UTF_8));
        MapPackageManager packages = new MapPackageManager();

        // Merging before any base layer is set throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> packages.mergePackage(tilePackage.getPath(), 1));
        packages.setBaseMapLayer(baseLayer.getPath());
        packages.mergePackage(tilePackage.getPath(), 1);
        // The package's bytes are appended after the base layer's own content: "base;" followed by
        // "property 1;".
        assertEquals("base;property 1;", new String(Files.readAllBytes(baseLayer.toPath()), StandardCharsets.UTF_8));
        // A package file that does not exist fails the merge with a RuntimeException.
        assertThrows(RuntimeException.class, () -> packages.mergePackage(new File(folder.getRoot(), "missing.mbtiles").getPath(), 2));
    }
}
