/*
 * Exercises the map-data tables that downloads write to, reading the data back the way the native
 * core does through CalvitiaDatabase. Property and building data are keyed by ids written as
 * "owner_type_version", such as "12_200_3" for property 12, object type 200, version 3. Objects no
 * larger than DbHelper.BLOB_SIZE_LIMIT are stored as blobs. Larger ones live as files under the
 * data directory, and storing a newer version removes the file of the older one. The table
 * singletons and the core view all depend on CalvitiaDb.Initialize, which setUp runs before each
 * test.
 */
package com.calvitia.positioning.core.database;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvitia.corepositioning.cppObjects.swig.ByteArray;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;
import com.calvitia.positioning.core.map_download.BuildingListFilesResponse;
import com.calvitia.positioning.core.map_download.PropertyFilesResponse;
import com.calvitia.positioning.core.models.beans.BuildingVersions;
import com.calvitia.positioning.core.models.beans.PropertyVersions;
import com.calvitia.positioning.core.models.database.UnsentDataItem;
import com.calvitia.positioning.core.network.gets.PropertyList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The map-data tables as the core and the downloads use them, through CalvitiaDb. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapDataTablesTest {

    /**
     * The table singletons are created once per test instance. They work through the CalvitiaDb
     * that setUp initializes, so they are used only after that has run.
     */
    private final PropertyDataTable properties = PropertyDataTable.getInstance();
    private final BuildingDataTable buildings = BuildingDataTable.getInstance();
    /**
     * The core-side reader; the tests hand it a null argument and use it only to read back what
     * the tables stored.
     */
    private final CalvitiaDatabase core = new CalvitiaDatabase(null);

    @Before
    public void setUp() {
        CalvitiaDb.Initialize(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void propertyListIsStoredAsInfoJsonAndRefreshDropsUnlisted() {
        // Lists properties 1 and 2; each entry carries only its id, which ends up inside the
        // stored info JSON.
        properties.refreshProperties(propertyList(1, 2));

        StringVector jsons = new StringVector();
        // The same vector is filled again further down and then holds one entry, so
        // populatePropertyInfoJsonList replaces its contents rather than appending to them.
        core.populatePropertyInfoJsonList(jsons);
        assertEquals(2, jsons.size());
        assertTrue(core.getPropertyInfoJson(1).contains("\"propertyId\":1"));

        // A refresh listing only property 2 removes property 1's info instead of leaving it stale.
        properties.refreshProperties(propertyList(2));

        core.populatePropertyInfoJsonList(jsons);
        assertEquals(1, jsons.size());
        assertNull(core.getPropertyInfoJson(1));
        assertNotNull(core.getPropertyInfoJson(2));
    }

    @Test
    public void smallObjectsAreBlobsLargeOnesFilesReplacingEarlierVersions() {
        byte[] small = bytes(100, 1);
        // One byte over the limit is enough to move an object from a blob to a file; "larger" is
        // another file-sized value.
        byte[] large = bytes(DbHelper.BLOB_SIZE_LIMIT + 1, 2);
        byte[] larger = bytes(DbHelper.BLOB_SIZE_LIMIT + 10, 3);

        // Argument order is object type, property id, version, data, which matches the "12_200_3"
        // file name checked below.
        properties.insertOrUpdate(200, 12, 3, small);
        properties.insertOrUpdate(400, 12, 3, large);
        assertArrayEquals(small, read(properties.getObjectData(12, 200)));
        assertArrayEquals(large, read(properties.getObjectData(12, 400)));
        // The 100-byte object leaves no file behind, while the oversized one is written as
        // 12_400_3.
        assertFalse(propertyFile("12_200_3").exists());
        assertTrue(propertyFile("12_400_3").exists());

        // Version 4 of the same type replaces version 3, and the old file is deleted with it.
        properties.insertOrUpdate(400, 12, 4, larger);
        assertFalse(propertyFile("12_400_3").exists());
        assertArrayEquals(larger, read(properties.getObjectData(12, 400)));

        // Shrinking back under the limit turns the object into a blob again and still removes the
        // version-4 file; an object type never stored reads as null.
        properties.insertOrUpdate(400, 12, 5, small);
        assertFalse(propertyFile("12_400_4").exists());
        assertArrayEquals(small, read(properties.getObjectData(12, 400)));
        assertNull(properties.getObjectData(12, 500));
    }

    @Test
    public void downloadedVersionDecidesTheDownloadStatusUntilDeleted() throws IOException {
        // Before anything is downloaded, the version reads 0 and the download status reads 1.
        assertEquals(0, properties.getPropertyDataVersion(12));
        assertEquals(1, properties.getDownloadStatus(12).getStatus());

        properties.refreshProperties(propertyList(12));
        // Files are placed where a download leaves them; the response names them by data id, and
        // insertOrUpdate then registers them.
        unzipped("PropertyData", "12_200_3", "a");
        unzipped("PropertyData", "12_400_5", "b");
        assertTrue(properties.insertOrUpdate(filesResponse("12_200_3", "12_400_5")));

        assertTrue(properties.isPropertyDataDownloaded(12));
        // With items at versions 3 and 5, the property version reads 5, and getVersions also holds
        // that value under the key -2000 next to the per-type entries.
        assertEquals(5, properties.getPropertyDataVersion(12));
        PropertyVersions versions = properties.getVersions(12);
        assertEquals(Integer.valueOf(3), versions.getVersions().get(200));
        assertEquals(Integer.valueOf(5), versions.getVersions().get(-2000));

        // Deletion removes the rows and their files but keeps the property's info JSON from the
        // property list.
        properties.deletePropertyData(12);

        // After deletion the version reads -1, unlike the 0 of a property never downloaded, while
        // the download status goes back to 1.
        assertEquals(-1, properties.getPropertyDataVersion(12));
        assertFalse(properties.isPropertyDataDownloaded(12));
        assertEquals(1, properties.getDownloadStatus(12).getStatus());
        assertNull(properties.getObjectData(12, 200));
        assertFalse(propertyFile("12_200_3").exists());
        assertNotNull(core.getPropertyInfoJson(12));
    }

    @Test
    public void filesResponseReplacesEarlierRowsAndRejectsMalformedIds() throws IOException {
        unzipped("PropertyData", "12_200_3", "old");
        // A second response for the same object type replaces the row and deletes the file of the
        // older version.
        assertTrue(properties.insertOrUpdate(filesResponse("12_200_3")));
        unzipped("PropertyData", "12_200_4", "new");
        assertTrue(properties.insertOrUpdate(filesResponse("12_200_4")));

        assertEquals("new", text(properties.getObjectData(12, 200)));
        assertFalse(propertyFile("12_200_3").exists());
        assertEquals(4, properties.getPropertyDataVersion(12));

        // One id without its version part makes the whole response fail, and even the well-formed
        // first item of property 13 is not stored.
        assertFalse(properties.insertOrUpdate(filesResponse("13_200_1", "13_200")));
        // A non-numeric type part is rejected as well.
        assertFalse(properties.insertOrUpdate(filesResponse("13_x_1")));
        // Property 13 still reads 0 (never downloaded), so the rejected responses left no trace.
        assertEquals(0, properties.getPropertyDataVersion(13));
        assertNull(properties.getObjectData(13, 200));
    }

    @Test
    public void deleteRemovesOneItemAndItsFile() {
        properties.insertOrUpdate(200, 12, 1, bytes(10, 1));
        properties.insertOrUpdate(400, 12, 1, bytes(DbHelper.BLOB_SIZE_LIMIT + 1, 1));

        // delete takes the object type first, then the property, and removes only that object and
        // its file.
        properties.delete(400, 12);

        assertNull(properties.getObjectData(12, 400));
        assertFalse(propertyFile("12_400_1").exists());
        assertNotNull(properties.getObjectData(12, 200));
    }

    @Test
    public void coreGetsTheObjectsOfItsGroupsOnly() throws IOException {
        // Five objects are stored: blob 200, JSON 700 and blob 900 for property 12, a blob for
        // property 13, and file 1100 for property 12.
        properties.insertOrUpdate(200, 12, 1, bytes(10, 1));
        properties.insertOrUpdateJson(700, 12, 1, "{\"a\":1}");
        properties.insertOrUpdate(900, 12, 1, bytes(10, 2));
        properties.insertOrUpdate(200, 13, 1, bytes(10, 3));
        unzipped("PropertyData", "12_1100_1", "file");
        assertTrue(properties.insertOrUpdate(filesResponse("12_1100_1")));

        ObjectDataMap map = new ObjectDataMap();
        // Only 200, 700 and 1100 come back: type 900 is stored for property 12 but not returned,
        // and property 13's object is excluded.
        assertEquals(3, core.getPropertyData(12, map));
        assertEquals(3, map.size());
        assertArrayEquals(bytes(10, 1), read(map.get(200)));
        assertEquals("{\"a\":1}", text(map.get(700)));
        assertEquals("file", text(map.get(1100)));
    }

    @Test
    public void buildingFilesAreStoredServedAndDeleted() throws IOException {
        unzipped("BuildingData", "101_800_2", "outline");
        unzipped("BuildingData", "101_1400_3", "graph");
        // Building items use filerId where property items use dataId, with the same
        // "building_type_version" form.
        assertTrue(buildings.insertOrUpdate(buildingItem(101, "101_800_2", "101_1400_3")));

        assertTrue(buildings.isBuildingDataDownloaded(101));
        // Items at versions 2 and 3 give the building version 3.
        assertEquals(3, buildings.getBuildingDataVersion(101));
        BuildingVersions versions = buildings.getVersions(101);
        assertEquals(Integer.valueOf(2), versions.getVersions().get(800));

        ObjectDataMap map = new ObjectDataMap();
        // With a null second argument, the core receives every stored object of the building, and
        // the count equals the map size.
        assertEquals(2, core.getBuildingData(101, null, map));
        assertEquals("outline", text(map.get(800)));
        assertEquals("graph", text(map.get(1400)));

        // Deleting the building's data empties what the core can read and removes the files from
        // BuildingData.
        buildings.deleteBuildingData(101);

        assertEquals(-1, buildings.getBuildingDataVersion(101));
        assertEquals(1, buildings.getDownloadStatus(101).getStatus());
        assertEquals(0, core.getBuildingData(101, null, new ObjectDataMap()));
        assertFalse(new File(CalvitiaDb.getDataDir() + "/BuildingData/101_800_2").exists());
    }

    @Test
    public void anUploadedPackageIsDeletedAloneTheOthersStayQueued() {
        UnsentDataTable unsent = new UnsentDataTable(null);
        // MobileAnalytics rows with no calibration; -1 is passed as the first argument of each
        // insert and query.
        int type = UnsentDataTable.DataType.MobileAnalytics;
        int mode = Common.CalibrationMode.NO_CALIBRATION.swigValue();
        unsent.insertData(-1, type, mode, new ByteArray(bytes(10, 1)));
        // The first package's timestamp is the key that deleteData uses below.
        long uploaded = unsent.getUnsentDataItems(-1, type, false).get(0).getTimestamp();
        // A row is told apart by its type and timestamp: the next package is queued a millisecond on.
        waitFor(() -> System.currentTimeMillis() > uploaded);
        unsent.insertData(-1, type, mode, new ByteArray(bytes(10, 2)));

        // Deleting by type and timestamp removes only the first package; the one queued a
        // millisecond later stays.
        UnsentDataTable.deleteData(type, uploaded);

        List<UnsentDataItem> queued = unsent.getUnsentDataItems(-1, type, true);
        assertEquals("packages still queued", 1, queued.size());
        assertArrayEquals(bytes(10, 2), queued.get(0).getObjectData());
    }

    /**
     * Builds a property list keyed by each id, with only propertyId set on each entry.
     */
    private static PropertyList.Response propertyList(int... ids) {
        PropertyList.Response response = new PropertyList.Response();
        response.propertyMap = new HashMap<>();
        for (int id : ids) {
            PropertyList.PropertyInfoResponse info = new PropertyList.PropertyInfoResponse();
            info.propertyId = id;
            response.propertyMap.put(id, info);
        }
        return response;
    }

    /**
     * Only dataId is set, so the table must derive the property, type and version from that string
     * alone.
     */
    private static PropertyFilesResponse filesResponse(String... dataIds) {
        PropertyFilesResponse response = new PropertyFilesResponse();
        for (String dataId : dataIds) {
            PropertyFilesResponse.DataItem item = new PropertyFilesResponse.DataItem();
            item.dataId = dataId;
            response.dataItems.add(item);
        }
        return response;
    }

    /**
     * Same as filesResponse, but for one building; each filerId names a file already placed in
     * BuildingData.
     */
    private static BuildingListFilesResponse.BuildingDataItem buildingItem(int buildingId, String... filerIds) {
        BuildingListFilesResponse.BuildingDataItem building = new BuildingListFilesResponse.BuildingDataItem();
        building.buildingId = buildingId;
        for (String filerId : filerIds) {
            BuildingListFilesResponse.BuildingDataItem.DataItem item = new BuildingListFilesResponse.BuildingDataItem.DataItem();
            item.filerId = filerId;
            building.dataItems.add(item);
        }
        return building;
    }

    /** A file as the download leaves it: unzipped into the table's folder under its data id. */
    private static void unzipped(String table, String dataId, String content) throws IOException {
        // Assumes the table's folder already exists under the data directory; FileOutputStream
        // does not create it.
        try (FileOutputStream out = new FileOutputStream(CalvitiaDb.getDataDir() + "/" + table + "/" + dataId)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static File propertyFile(String name) {
        return new File(CalvitiaDb.getDataDir() + "/PropertyData/" + name);
    }

    /**
     * Fills with the seed and ends in 0xFF, so bytes(3, 1) is {1, 1, -1}; arrays of equal length
     * but different seeds still differ. A length of 0 would throw.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) seed);
        data[length - 1] = (byte) 0xFF;
        return data;
    }

    /**
     * Converts the native char vector back to bytes so the tests can compare it with the data they
     * stored.
     */
    private static byte[] read(ByteArray array) {
        return DbHelper.CharVectorToByteArray(array.getCharArray());
    }

    private static String text(ByteArray array) {
        return new String(read(array), StandardCharsets.UTF_8);
    }
}
