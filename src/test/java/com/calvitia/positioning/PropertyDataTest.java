/*
 * Runs the SDK under Robolectric against a stub server and checks the sample property. It covers
 * what the started SDK lists, a calibration request that the server answers with nothing, and a
 * download followed by cache reads, unloading and deletion. It also covers searching the
 * property's points of interest. setUp gives each test its own stub server and an SDK started
 * behind the licence, and tearDown destroys the SDK before it stops the server. Asynchronous
 * answers are caught in AtomicReferences and polled with waitFor.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.download;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.CategoriesResult;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.PoiFilter;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.interfaces.PropertyDataDownloadListener;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Behind the licence: the sample property's info, its download and cache, and its points of interest. */
@RunWith(RobolectricTestRunner.class)
public class PropertyDataTest {
    /**
     * The stub records every request it receives, so a test can check what the SDK asked for as
     * well as what it got back.
     */
    private StubServer server;
    private CoreApi coreApi;

    @Before
    public void setUp() throws Exception {
        // The server is started before the SDK, so any request the SDK makes while starting finds
        // the stub listening.
        server = startServer();
        coreApi = startBehindLicence();
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse order of setUp: the SDK is shut down while the server it
        // talks to still exists.
        coreApi.onDestroy();
        server.stop();
    }

    @Test
    public void theStartedSdkListsTheSampleProperty() {
        PropertyInfo info = coreApi.propertyManager().getInfo(1);
        // The sample holds exactly one property, id 1. It has buildings 101 and 102, and building
        // 101 has floors 1011 and 1012. Building ids map back to their property, so building 102
        // reports property 1.
        assertEquals(Collections.singleton(1), coreApi.propertyManager().getAllIds());
        assertEquals(1, coreApi.propertyManager().getAll().size());
        assertEquals("Calvitia Sample Centre", coreApi.propertyManager().getInfos().get(1).getLongName());
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), info.getBuildingInfoMap().keySet());
        assertEquals(new HashSet<>(Arrays.asList(1011, 1012)), info.getBuildingInfoMap().get(101).getFloorInfoMap().keySet());
        assertEquals(1, coreApi.buildingManager().getBuildingInfo(102).getPropertyId());
    }

    @Test
    public void aBuildingsCalibrationIsAskedOfTheServerWhichHasNone() throws Exception {
        CalvitiaPrivateApi privateApi = ((CalvitiaCoreApi) coreApi).getCalvitiaPrivateApi();
        // The stub has no calibration for building 101, so the call answers false. The next
        // assertion checks that the request was still sent, with the building id as its JSON body.
        assertFalse(privateApi.calvitiaNetwork.downloadBuildingCalibrationHexs(101));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.path().equals("Calibration/GetUpdatedCalibrationData")
                && r.body().equals("{\"buildingId\":101}")));
    }

    @Test
    public void aDownloadedPropertyIsCachedParsedUnloadedAndDeleted() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // null means the download has not finished yet. onComplete sets true and onFail sets
        // false, so the wait below ends either way and the assertion tells success from failure.
        AtomicReference<Boolean> done = new AtomicReference<>();
        coreApi.propertyManager().startDownload(1, new PropertyDownloadManager.Listener() {
            @Override
            public void onProgress(int propertyId, int progressCount, int total) {
                // Integer percentage. For example, 3 of 4 gives 300 / 4 = 75. Because the division
                // truncates, only a call with progressCount equal to total reports 100.
                progress.add(progressCount * 100 / total);
            }

            @Override
            public void onComplete(int propertyId) {
                done.set(true);
            }

            @Override
            public void onFail(int propertyId, Exception exception) {
                done.set(false);
            }
        });
        // The wait needs both the listener's answer and status 3 from the manager, because the
        // callback alone may arrive before the status is updated. After delete, the same call
        // reports 1.
        waitFor(() -> done.get() != null && coreApi.propertyManager().getDownloadStatus(1).getStatus() == 3);
        assertTrue(done.get());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(Collections.singleton(1), coreApi.propertyManager().getCachedPropertyIds());
        assertEquals(1, coreApi.propertyManager().getNumCachedProperties());

        PropertyData cached = coreApi.propertyManager().getCached(1);
        // The cached property data holds entities 1, 2 and 3 at the top level.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), cached.getPropertyEntities().keySet());
        AtomicReference<PropertyData> downloaded = new AtomicReference<>();
        // Three asynchronous loads are started together and waited on as one. Only the
        // deserialised data is a native object.
        coreApi.propertyManager().downloadAndCache(1, downloaded::set);
        AtomicReference<CppPropertyData> deserialized = new AtomicReference<>();
        coreApi.propertyManager().deserializePropertyDataAsync(1, new PropertyDataDownloadListener() {
            @Override
            public void onPropertyDataReady(CppPropertyData propertyData) {
                deserialized.set(propertyData);
            }

            @Override
            public void onPropertyDataProgress(int downloadPercentage, int loadingPercentage) {
            }
        });
        AtomicReference<BuildingData> building = new AtomicReference<>();
        coreApi.buildingManager().getBuildingData(101, building::set);
        waitFor(() -> downloaded.get() != null && deserialized.get() != null && building.get() != null);
        assertNotNull(downloaded.get().getEntity(3));
        assertEquals(1, deserialized.get().getPropertyInfo().getPropertyId());
        // Building 101 holds 12 entities. A single entity can then be looked up by its full path:
        // property 1, building 101, floor 1012, entity 1203.
        assertEquals(12, building.get().getBuildingEntities().size());
        assertNotNull(coreApi.propertyManager().getEntity(1, 101, 1012, 1203));

        // Unloading keeps the property cached, so its id is still listed. Only delete removes it.
        coreApi.propertyManager().unload(1);
        assertEquals(Collections.singleton(1), coreApi.propertyManager().getCachedPropertyIds());

        coreApi.propertyManager().delete(1);
        // Delete clears the property's cache and the building data derived from it.
        assertEquals(1, coreApi.propertyManager().getDownloadStatus(1).getStatus());
        assertTrue(coreApi.propertyManager().getCachedPropertyIds().isEmpty());
        assertNull(coreApi.propertyManager().getCached(1));
        assertNull(coreApi.buildingManager().getCachedBuildingData(101));

        // Downloads cancelled all at once stop none that is started later.
        ((CalvitiaCoreApi) coreApi).getCalvitiaPrivateApi().getPropertyDownloadManager().cancelAll();
        // download re-fetches property 1 and blocks until it is cached again, so the assertion
        // below checks that the earlier cancelAll did not stop it.
        download(coreApi, 1);
        assertEquals(Collections.singleton(1), coreApi.propertyManager().getCachedPropertyIds());
    }

    @Test
    public void pointsOfInterestAreSearchedByNameAndCategory() {
        AtomicReference<List<SearchEntity>> all = new AtomicReference<>();
        // The list is read with no wait, so this test relies on the callback having run before the
        // call returns.
        coreApi.propertyManager().getSearchEntityListByPropertyId(1, all::set);
        List<String> names = all.get().stream().map(SearchEntity::getName).collect(Collectors.toList());
        // The search list comes back sorted by name, ignoring case.
        assertEquals(names.stream().sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()), names);
        // get() throws if the name is absent, which fails the test.
        SearchEntity coffee = all.get().stream().filter(e -> e.getName().equals("Brightbean Coffee")).findFirst().get();
        // One point of interest can have zones in several buildings. Brightbean Coffee has zones
        // in both 101 and 102.
        assertEquals(new HashSet<>(Arrays.asList(101, 102)),
                coffee.getEntityZones().stream().map(EntityZone::getBuildingId).collect(Collectors.toSet()));
        assertEquals("Coffee and tea", coffee.getCategoryName());

        AtomicReference<List<SearchEntity>> noodles = new AtomicReference<>();
        // The lowercase query "noodle" finds "Noodle House", so name matching does not depend on
        // case. A query that matches nothing gets an empty list, not null.
        coreApi.propertyManager().findEntityByName("noodle", 1, noodles::set);
        assertEquals(Collections.singletonList("Noodle House"),
                noodles.get().stream().map(SearchEntity::getName).collect(Collectors.toList()));
        AtomicReference<List<SearchEntity>> none = new AtomicReference<>();
        coreApi.propertyManager().findEntityByName("zeppelin", 1, none::set);
        assertTrue(none.get().isEmpty());

        AtomicReference<CategoriesResult> categories = new AtomicReference<>();
        coreApi.propertyManager().getCategories(1, categories::set);
        AtomicReference<List<? extends ISearchable>> food = new AtomicReference<>();
        // Filters points of interest by the category id "food".
        coreApi.propertyManager().searchPoi(1, new PoiFilter(Collections.singleton("food")), food::set);
        waitFor(() -> categories.get() != null && food.get() != null);
        // Categories keep the order in which the server lists them.
        assertEquals(Arrays.asList("food", "fashion", "services", "electronics", "restrooms"),
                categories.get().getCategories().stream().map(Category::getCategoryId).collect(Collectors.toList()));
        Set<String> foodNames = food.get().stream().map(ISearchable::getName).collect(Collectors.toSet());
        assertTrue(foodNames.contains("Brightbean Coffee"));
        assertTrue(foodNames.contains("Noodle House"));
        // Maple Threads is a shop outside the food category, so the filter has to leave it out.
        assertTrue(!foodNames.contains("Maple Threads"));
    }
}
