/*
 * Exercises the map screen's property list and floor selector, each test starting its own stub
 * server, one of them over a copy of the sample data with a second property written to a temporary
 * folder. The property list test hooks PropertyDownloadManager's progress callback. It holds the
 * sample property's download on its third progress event until a latch is released, so the states
 * in flight can be seen. rows(), row() and floors() read the visible RecyclerView children into
 * strings or views; rows() turns each action icon into a word, and floors() orders floors by their
 * top on screen. server is assigned inside each test, and tearDown stops it after closing the
 * screen.
 */
package com.calvitia.ui.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.StartApp;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.fragments.property_list.SimplePropertyListFragment;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The map screen's places and floors behind the licence: the property list (its rows, filter,
 * downloads, deletes and opening) and the floor selector.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MapPropertiesAndFloorsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    private ActivityController<? extends Activity> launched;

    @Before
    public void setUp() throws Exception {
        // Both process states are reset here, but no server starts: each test starts its own, over
        // its own data.
        SdkTestSupport.resetMapProcessState();
        SdkTestSupport.resetMapScreenProcessState();
    }

    @After
    public void tearDown() {
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    @Test
    public void eachRowOfThePropertyListDownloadsStopsDeletesAndOpensItsOwnPlace() throws Exception {
        // Served from the extended copy, so the list holds a second place.
        server = SdkTestSupport.startServer(sampleDataWithASecondPlace());
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        FragmentActivity activity = (FragmentActivity) launched.get();
        MapApi mapApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();

        // The button opens the list: the drawn place is on the device, the other one is not.
        activity.findViewById(R.id.ib_goto_property_list).performClick();
        // The order matters: the sample place is row 0 and the second place is row 1, each as
        // name, size text and action word.
        waitAsTimePasses(() -> rows(activity).equals(Arrays.asList(
                "Calvitia Sample Centre: Downloaded [delete]", "Harbour Point: Available to download [download]")));

        // Names starting with the text come first, then names holding it; other places go.
        SearchView filter = activity.findViewById(R.id.sv_property_list_title);
        // Filtering ignores case: "harb" and "centre" match names written with capitals.
        filter.setQuery("harb", false);
        waitAsTimePasses(() -> rows(activity).equals(List.of("Harbour Point: Available to download [download]")));
        filter.setQuery("centre", false);
        waitAsTimePasses(() -> rows(activity).equals(List.of("Calvitia Sample Centre: Downloaded [delete]")));
        // An empty query brings both rows back.
        filter.setQuery("", false);
        waitAsTimePasses(() -> rows(activity).size() == 2);

        // Deleted after the user confirms.
        row(activity, "Calvitia Sample Centre").findViewById(R.id.iv_data_action).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete Calvitia Sample Centre?",
                ((TextView) confirm.findViewById(R.id.tv_popup_text)).getText().toString());
        confirm.findViewById(R.id.btn_popup_positive).performClick();
        // Row 0 stays the sample place after the delete, with its state back to available.
        waitAsTimePasses(() -> rows(activity).get(0).equals("Calvitia Sample Centre: Available to download [download]"));

        // Downloaded again; the download is held once the place's own data is stored, while its
        // buildings' data is on the way.
        PropertyDownloadManager downloads = ((CalvitiaCoreApi) mapApi.getCoreApi()).getCalvitiaPrivateApi().getPropertyDownloadManager();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger filesOfTheSample = new AtomicInteger();
        downloads.addListener(new PropertyDownloadManager.Listener() {
            @Override
            public void onProgress(int propertyId, int progress, int total) {
                // Only property 1's progress events are counted. On the third one the listener
                // signals held and blocks the thread that reported progress for up to 20 s, until
                // release counts down.
                if (propertyId == 1 && filesOfTheSample.incrementAndGet() == 3) {
                    held.countDown();
                    try {
                        // The result of await is ignored, so after 20 s without a release the
                        // download goes on anyway.
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // await clears the interrupt flag when it throws, so the flag is set again
                        // here.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void onComplete(int propertyId) {
            }

            @Override
            public void onFail(int propertyId, Exception exception) {
            }
        });
        // Clicking a row that is available starts its download.
        row(activity, "Calvitia Sample Centre").performClick();
        // Waiting on held first means the row is caught while its download is held.
        assertTrue(held.await(20, TimeUnit.SECONDS));
        // While held, the row reads 20% and offers stop.
        waitAsTimePasses(() -> rows(activity).get(0).equals("Calvitia Sample Centre: Downloading: 20% [stop]"));

        // The other place waits behind it; the user stops that one before it starts.
        row(activity, "Harbour Point").performClick();
        // The second place, queued behind the first, already offers stop.
        waitAsTimePasses(() -> rows(activity).get(1).endsWith("[stop]"));
        // Its action icon, now stop, cancels the queued download.
        row(activity, "Harbour Point").findViewById(R.id.iv_data_action).performClick();
        waitAsTimePasses(() -> rows(activity).get(1).equals("Harbour Point: Available to download [download]"));

        // The first download goes on to its end; each row keeps its own state.
        release.countDown();
        // The countDown above releases the held thread, so the first download runs to its end.
        waitAsTimePasses(() -> rows(activity).get(0).equals("Calvitia Sample Centre: Downloaded [delete]"));
        assertEquals("Harbour Point: Available to download [download]", rows(activity).get(1));
        // No request to MapData/PropertyFiles carried mapDataId 2 in its JSON body, so the stopped
        // place never fetched its files.
        assertFalse(server.getRequests().stream().anyMatch(request -> request.path().equals("MapData/PropertyFiles")
                && JsonParser.parseString(request.body()).getAsJsonObject().get("mapDataId").getAsInt() == 2));

        // A place downloaded from the list and then deleted is available to download again.
        row(activity, "Calvitia Sample Centre").findViewById(R.id.iv_data_action).performClick();
        // The delete is confirmed on the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_positive).performClick();
        waitAsTimePasses(() -> rows(activity).get(0).equals("Calvitia Sample Centre: Available to download [download]"));
        // This download is not held: the counter is already past 3 and incrementAndGet never
        // returns 3 again.
        row(activity, "Calvitia Sample Centre").performClick();
        waitAsTimePasses(() -> rows(activity).get(0).equals("Calvitia Sample Centre: Downloaded [delete]"));

        // Opened: the place is drawn and the list goes.
        row(activity, "Calvitia Sample Centre").performClick();
        // Clicking a downloaded row opens its place, and the list is gone once findViewById
        // returns null.
        waitAsTimePasses(() -> activity.findViewById(R.id.rv_property_data_list) == null);
        assertEquals(Integer.valueOf(1), mapApi.getSelectedPropertyId());
        assertEquals(101, mapApi.getSelectedLocation().getBuildingId());
        // A current floor layer in building 101 shows that the place was drawn.
        assertNotNull(mapApi.getBuildingLayers(101).getCurFloorLayer());
    }

    @Test
    public void withoutPlacesTheListSaysWhetherTheConnectionOrTheLicenceIsToBlame() throws Exception {
        server = SdkTestSupport.startServer();
        // The licence is refused: the core knows no place.
        launched = StartApp.launch(null);
        FragmentActivity activity = (FragmentActivity) launched.get();
        // The list is added only after the licence result, when the core has given its answer.
        StartApp.settle(activity, () -> StartApp.licenceStatus(activity) != null);
        SimplePropertyListFragment list = new SimplePropertyListFragment();
        // commitNow makes the fragment's view exist at once for the lookup below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        TextView message = list.getView().findViewById(R.id.tv_no_property_found);
        waitAsTimePasses(() -> message.isShown() && message.getText().length() > 0);
        assertEquals("No places found. Check your licence.", message.getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same empty list blames the connection instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((SearchView) list.getView().findViewById(R.id.sv_property_list_title)).setQuery("a", false);
        // Setting a query updates the message at once, so it is checked without waiting.
        assertEquals("No places found. Check your internet connection.", message.getText().toString());
    }

    @Test
    public void theFloorSelectorListsTheBuildingsFloorsSwitchesTheMapAndFollowsTheUser() throws Exception {
        // The user walks up and down Level 1 of North Hall.
        MercatorZone west = new MercatorZone(1, 101, 1012, -8189510.04, 5700898.39, 4.5);
        // The path alternates between two points on floor 1012, so the simulated user stays on
        // Level 1 throughout.
        MercatorZone east = new MercatorZone(1, 101, 1012, -8189454.40, 5700898.39, 4.5);
        CalvitiaCoreDetail.set(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                .setSimulatorUserPath(Arrays.asList(west, east, west, east, west, east)).build());
        server = SdkTestSupport.startServer();
        launched = SdkTestSupport.startMapScreenBehindLicence(1);
        FragmentActivity activity = (FragmentActivity) launched.get();
        MapApi mapApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi().getMapApi();
        TextView selected = activity.findViewById(R.id.floor_selector_selected);

        // The selector follows the user to Level 1.
        waitAsTimePasses(() -> "L1".contentEquals(selected.getText()));

        // Opened, it lists the building's floors, the user's one marked; another one is chosen.
        selected.performClick();
        // floors() sorts rows by their top, so "L1*" coming before "G" means Level 1 is drawn
        // above the ground floor and marked.
        waitAsTimePasses(() -> floors(activity).equals(List.of("L1*", "G")));
        SdkTestSupport.tapText(activity.findViewById(R.id.floor_selector_recycler), "G");
        // The map's floor layer turns to 1011, the label reads G, and the selector stays shown.
        waitAsTimePasses(() -> mapApi.getBuildingLayers(101).getCurFloorLayer().getFloorId() == 1011
                && "G".contentEquals(selected.getText()) && selected.isShown());
        // A floor picked by hand turns camera following off.
        assertFalse(mapApi.isCameraFollowUser());
        // The choice holds while the user walks on.
        long chosen = System.currentTimeMillis();
        // More than a second passes while the user keeps walking on Level 1.
        waitAsTimePasses(() -> System.currentTimeMillis() - chosen > 1000);
        assertEquals("G", selected.getText().toString());
        // The user is still on 1012, so the selector shows the floor that was chosen, not the
        // user's floor.
        assertEquals(1012, mapApi.getCoreApi().locationManager().getCurrentUserZone().getFloorId());

        // Another building selected: its own floors.
        mapApi.setSelectedBuilding(102);
        waitAsTimePasses(() -> mapApi.getSelectedLocation().getBuildingId() == 102);
        shadowOf(Looper.getMainLooper()).idle();
        // Building 102 also starts out labelled G.
        assertEquals("G", selected.getText().toString());
        // One floor up in building 102 gives floor 1022, labelled L1.
        activity.findViewById(R.id.floor_changer_up).performClick();
        waitAsTimePasses(() -> mapApi.getBuildingLayers(102).getCurFloorLayer().getFloorId() == 1022
                && "L1".contentEquals(selected.getText()));
        // The user's zone stays in building 101: selecting another building moves only the map.
        assertEquals(101, mapApi.getCoreApi().locationManager().getCurrentUserZone().getBuildingId());
    }

    /** The sample data with a second place, Harbour Point (id 2, no buildings). */
    private File sampleDataWithASecondPlace() throws IOException {
        // copyOfSampleData gives the data root, and the second place is written under property-2.
        Path data = SdkTestSupport.copyOfSampleData(folder.newFolder("data"));
        // Creating PropertyData puts info.json and metadata.json one level up, inside property-2,
        // through the ../ paths that write() normalizes.
        Path harbour = Files.createDirectories(data.resolve("property-2/PropertyData"));
        write(harbour.resolve("../info.json"), "{\"propertyId\": 2, \"propertyDataMaxVersion\": 1,"
                + " \"latitude\": 45.49, \"longitude\": -73.55, \"buildings\": []}");
        write(harbour.resolve("../metadata.json"), "{\"propertyId\": 2, \"longName\": {\"en\": \"Harbour Point\"},"
                + " \"shortName\": {\"en\": \"Harbour\"}, \"buildings\": []}");
        // The boundary lists three corners and repeats the first one to close the ring.
        write(harbour.resolve("200.json"), "{\"boundary\": [[-8187100, 5698700], [-8187000, 5698700],"
                + " [-8187000, 5698800], [-8187100, 5698700]], \"entities\": []}");
        return data.toFile();
    }

    private static void write(Path file, String text) throws IOException {
        // normalize folds the ../ segment before writing, turning
        // property-2/PropertyData/../info.json into property-2/info.json.
        Files.write(file.normalize(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The property list's rows: name, download state and the action's icon. */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.rv_property_data_list);
        // list is null when the property list is not shown, which gives an empty result instead of
        // a failure.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView action = row.findViewById(R.id.iv_data_action);
            // A hidden icon counts as 0 and reads as "none"; a shown icon is known by the drawable
            // resource it was created from.
            int icon = action.isShown() ? shadowOf(action.getDrawable()).getCreatedFromResId() : 0;
            rows.add(((TextView) row.findViewById(R.id.tv_data_name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.tv_data_size)).getText() + " ["
                    + (icon == R.drawable.ic_action_download_red ? "download" : icon == R.drawable.ic_download_stop ? "stop"
                    : icon == R.drawable.ic_action_cross ? "delete" : "none") + "]");
        }
        return rows;
    }

    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rv_property_data_list);
        // Only the children currently laid out are searched, so a row that is off screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_data_name)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The floors the opened selector lists, top first, the selected one marked with a star. */
    private static List<String> floors(Activity activity) {
        List<String> floors = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.floor_selector_recycler);
        // A hidden selector gives an empty list, which keeps the caller's wait polling.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.selector_item_title);
            // Each entry is written as top|title so that it can be sorted by its position on
            // screen.
            floors.add(row.getTop() + "|" + title.getText() + (title.isSelected() ? "*" : ""));
        }
        // Sorting by top in pixels puts the highest row first, whatever the adapter's order. The
        // prefix is then cut away, leaving entries such as "L1*".
        floors.sort((a, b) -> Integer.compare(Integer.parseInt(a.split("\\|")[0]), Integer.parseInt(b.split("\\|")[0])));
        floors.replaceAll(floor -> floor.split("\\|")[1]);
        return floors;
    }
}
