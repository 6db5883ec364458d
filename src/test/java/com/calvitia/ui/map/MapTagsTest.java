package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.StartApp;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.MapApi;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.positioning.CalvitiaInitCallback;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.CalvitiaSdkController;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagInfo;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.map.routing.preview.RoutePreviewFragment;
import com.calvitia.ui.map.tags.TagCreationDialogFragment;
import com.calvitia.ui.map.tags.TagDetailFragment;
import com.calvitia.ui.map.tags.TagsListFragment;
import com.carto.core.MapPos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The user's custom tags on the map screen behind the licence: from the tags button, from the
 * SDK's API in a host app, and routing to a tag from its detail sheet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MapTagsTest {
    /** The west end of North Hall's ground floor corridor, and its east end. */
    private static final MercatorZone CORRIDOR_WEST = new MercatorZone(1, 101, 1011, -8189510.04, 5700909.8, 0);
    private static final MercatorZone CORRIDOR_EAST = new MercatorZone(1, 101, 1011, -8189438.71, 5700909.8, 0);

    private StubServer server;
    private ActivityController<? extends Activity> launched;
    private FragmentActivity activity;
    private MapUiApi mapUiApi;
    private CalvitiaMapApi mapApi;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetMapProcessState();
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        UiParams.enableTagUI.set(true);
        SdkTestSupport.closeMapScreen(launched);
        server.stop();
    }

    @Test
    public void theTagsButtonListsCreatesRenamesAndDeletesTagsAndItsSwitchShowsThePins() throws Exception {
        store(new Tag(Tag.TAG_TYPE_DEFAULT, "Reception", CORRIDOR_EAST));
        start();

        // the tags button lists the stored tags
        click(mapFragment().getView(), R.id.map_tags);
        Fragment list = await(TagsListFragment.TAG);
        await(() -> StartApp.texts(activity).contains("Reception"));

        // Create tag: the point is picked on the map, then named; an empty name is refused
        click(list.getView(), R.id.tags_create);
        pickOnTheMap(CORRIDOR_WEST);
        DialogFragment naming = awaitDialog(null);
        click(naming.getView(), R.id.btn_save);
        assertEquals(activity.getString(R.string.invalid_name), ShadowToast.getTextOfLatestToast());
        assertTrue(naming.getDialog().isShowing());
        name(naming, "Desk");
        Fragment detail = await(TagDetailFragment.TAG);
        // the chooser closed with the pick: it is not left behind the detail
        assertNull(mapFragment().getChildFragmentManager().findFragmentByTag(ChooseUserPositionFragment.TAG));
        await(() -> StartApp.texts(activity).contains("Desk"));
        Tag desk = storedTag("Desk");
        assertEquals(CORRIDOR_WEST.getFloorId(), desk.getFloorId());
        assertEquals(CORRIDOR_WEST.getX(), desk.getX(), 0.01);
        // both tags are pinned while the detail shows
        awaitPins(CORRIDOR_WEST.getX(), CORRIDOR_EAST.getX());

        // rename it
        click(detail.getView(), R.id.btn_edit);
        DialogFragment renaming = awaitDialog(naming);
        assertEquals("Desk", ((EditText) renaming.getView().findViewById(R.id.et_name)).getText().toString());
        name(renaming, "Front desk");
        await(() -> storedTag("Front desk") != null);
        assertEquals(desk.getId(), storedTag("Front desk").getId());

        // delete it, once confirmed
        click(detail.getView(), R.id.btn_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(activity).contains(activity.getString(R.string.delete_tag_title)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> titles(storedTags()).equals(List.of("Reception")));

        // the list pins the tags while it shows; with "show tags on map" on they stay when it closes
        click(mapFragment().getView(), R.id.map_tags);
        list = await(TagsListFragment.TAG, list);
        awaitPins(CORRIDOR_EAST.getX());
        CompoundButton showTags = list.getView().findViewById(R.id.switch_show_tags);
        showTags.performClick();
        click(mapFragment().getView(), R.id.map_tags);
        Fragment shownList = list;
        await(() -> !shownList.isAdded());
        awaitPins(CORRIDOR_EAST.getX());
        click(mapFragment().getView(), R.id.map_tags);
        list = await(TagsListFragment.TAG, shownList);
        showTags = list.getView().findViewById(R.id.switch_show_tags);
        assertTrue(showTags.isChecked());
        showTags.performClick();
        awaitPins();
        showTags.performClick();
        awaitPins(CORRIDOR_EAST.getX());

        // a tag deleted from the list takes its pin with it
        RecyclerView rows = list.getView().findViewById(R.id.rv_tags);
        click(rows.getChildAt(0), R.id.btn_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitPins();
        assertTrue(storedTags().isEmpty());
    }

    @Test
    public void theSdkApisTagCallsReachTheMapScreenTheControllerShows() throws Exception {
        startHostApp();
        assertSame(mapUiApi.getMapFragment(), mapFragment());

        AtomicReference<MercatorZone> chosen = new AtomicReference<>();
        mapUiApi.chooseMercatorZone(chosen::set);
        pickOnTheMap(CORRIDOR_WEST);
        await(() -> chosen.get() != null);
        assertEquals(CORRIDOR_WEST.getFloorId(), chosen.get().getFloorId());
        await(() -> mapFragment().getChildFragmentManager().findFragmentByTag(ChooseUserPositionFragment.TAG) == null);

        AtomicReference<Tag> desk = new AtomicReference<>();
        AtomicReference<Tag> lift = new AtomicReference<>();
        mapUiApi.createCustomTag(new TagInfo.Builder().tagName("Desk").build(), chosen.get(), desk::set);
        mapUiApi.createCustomTag(new TagInfo.Builder().tagName("Lift").build(), CORRIDOR_EAST, lift::set);
        await(() -> desk.get() != null && lift.get() != null);
        AtomicReference<Tag> renamed = new AtomicReference<>();
        mapUiApi.updateCustomTag(new TagInfo.Builder().tagId(desk.get().getId()).tagName("Front desk").build(), renamed::set);
        await(() -> renamed.get() != null);
        assertEquals(List.of("Front desk", "Lift"), titles(requestAllCustomsTags()));

        // a tag set by the host opens in its detail; the host shows and removes all tag pins
        mapUiApi.setCustomTag(lift.get());
        await(TagDetailFragment.TAG);
        await(() -> StartApp.texts(activity).contains("Lift"));
        awaitPins(CORRIDOR_WEST.getX(), CORRIDOR_EAST.getX());
        mapUiApi.showAllCustomTagsOnMap(false);
        awaitPins();
        mapUiApi.showAllCustomTagsOnMap(true);
        awaitPins(CORRIDOR_WEST.getX(), CORRIDOR_EAST.getX());

        // deleted tags take their pins with them
        AtomicReference<Tag> deleted = new AtomicReference<>();
        mapUiApi.deleteCustomTag(lift.get().getId(), deleted::set);
        await(() -> deleted.get() != null);
        assertEquals("Lift", deleted.get().getTitle());
        awaitPins(CORRIDOR_WEST.getX());
        AtomicReference<Boolean> allDeleted = new AtomicReference<>();
        mapUiApi.deleteCustomTags(new ArrayList<>(List.of(desk.get().getId())), allDeleted::set);
        await(() -> allDeleted.get() != null);
        assertTrue(allDeleted.get());
        assertTrue(requestAllCustomsTags().isEmpty());
        awaitPins();

        // without the tag UI, the map screen set up again has no tags button
        mapUiApi.setEnableTagUI(false);
        FragmentManager fragments = activity.getSupportFragmentManager();
        MapFragment screen = mapFragment();
        fragments.beginTransaction().detach(screen).commitNow();
        fragments.beginTransaction().attach(screen).commitNow();
        assertEquals(View.GONE, screen.getView().findViewById(R.id.map_tags).getVisibility());
    }

    @Test
    public void navigateOnATagsDetailWithoutAPositionOffersWhereToStartAndPreviewsTheRouteToTheTag() throws Exception {
        store(new Tag(Tag.TAG_TYPE_DEFAULT, "Lift", CORRIDOR_EAST));
        start();

        click(mapFragment().getView(), R.id.map_tags);
        Fragment list = await(TagsListFragment.TAG);
        RecyclerView rows = list.getView().findViewById(R.id.rv_tags);
        await(() -> rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        Fragment detail = await(TagDetailFragment.TAG);
        await(() -> StartApp.texts(activity).contains("Lift"));

        // the route from the user to the tag is asked for; the core can't place the user, so the
        // sheet offers the property's places to start from, or a point set on the map
        View navigate = detail.getView().findViewById(R.id.btn_navigate);
        navigate.performClick();
        assertFalse(navigate.isEnabled());
        await(() -> navigate.isEnabled()
                && detail.getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG) != null);
        await(() -> StartApp.texts(activity).containsAll(List.of("Help Point", "Set it on the map")));

        // a place picked to start from: the route from it to the tag is previewed
        DialogFragment chooser = (DialogFragment) detail.getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG);
        SdkTestSupport.tapText(chooser.getDialog().getWindow().getDecorView(), "Help Point");
        await(RoutePreviewFragment.TAG);
        await(() -> "Lift".equals(((TextView) activity.findViewById(R.id.tv_to)).getText().toString()));
        assertEquals(activity.getString(R.string.startLocation), ((TextView) activity.findViewById(R.id.tv_from)).getText().toString());
    }

    @Test
    public void aRotationWithTheTagsListOpenShowsTheListAgain() throws Exception {
        store(new Tag(Tag.TAG_TYPE_DEFAULT, "Lift", CORRIDOR_EAST));
        start();
        click(mapFragment().getView(), R.id.map_tags);
        await(TagsListFragment.TAG);
        await(() -> StartApp.texts(activity).contains("Lift"));

        // turned: the activity is created anew with its fragments restored; the list shows again
        launched.recreate();
        activity = (FragmentActivity) launched.get();
        await(TagsListFragment.TAG);
        await(() -> StartApp.texts(activity).contains("Lift"));
    }

    // ---- the screen

    private void start() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(CalvitiaMapActivity.SET_PROPERTY_ID, 1);
        launched = SdkTestSupport.startMapScreenBehindLicence(extras);
        activity = (FragmentActivity) launched.get();
        mapUiApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi();
        mapApi = (CalvitiaMapApi) mapUiApi.getMapApi();
    }

    /**
     * A host app's activity that shows the map UI through the controller's 4-argument
     * initializeCalvitiaSDK: the map in one container, the map screen the controller shows in
     * another. It opens the sample property once the SDK has started.
     */
    public static class HostApp extends AppCompatActivity implements CalvitiaMapUiApiProvider {
        private MapUiApi mapUiApi;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mapUiApi = CalvitiaSdkController.newInstance(this);
            FrameLayout map = new FrameLayout(this);
            map.setId(View.generateViewId());
            FrameLayout screen = new FrameLayout(this);
            screen.setId(View.generateViewId());
            FrameLayout root = new FrameLayout(this);
            root.addView(map);
            root.addView(screen);
            setContentView(root);
            mapUiApi.initializeCalvitiaSDK(this, screen, map, new CalvitiaInitCallback() {
                @Override
                public void onCoreInitialized() {
                }

                @Override
                public void onSuccess() {
                    mapUiApi.getMapApi().selectPropertyAndDrawIfNeeded(1, new MapApi.DefaultSelectPropertyListener() {
                    });
                }

                @Override
                public void onFailure(SdkError sdkError) {
                }

                @Override
                public void onMapInitialized() {
                }

                @Override
                public void onMessage(MessageType messageType, String message) {
                }
            });
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (!mapUiApi.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            mapUiApi.onResume();
        }

        @Override
        protected void onPause() {
            mapUiApi.onPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            mapUiApi.onDestroy();
            super.onDestroy();
        }

        @Override
        public MapUiApi provideCalvitiaUiApi() {
            return mapUiApi;
        }
    }

    /** The host app behind the licence: the start reaches the refused licence, the core's post-verification step runs, and the map screen shows on a building. */
    private void startHostApp() throws Exception {
        launched = StartApp.launch(HostApp.class, null);
        activity = (FragmentActivity) launched.get();
        mapUiApi = ((CalvitiaMapUiApiProvider) activity).provideCalvitiaUiApi();
        mapApi = (CalvitiaMapApi) mapUiApi.getMapApi();
        await(() -> StartApp.licenceStatus(activity) != null);
        SdkTestSupport.verifyLicence(mapApi.getCoreApi());
        await(() -> mapFragment() != null && mapFragment().getView() != null && mapApi.getSelectedLocation().getBuildingId() > 0);
    }

    /** The map screen: the activity's MapFragment (the one the app adds, or the one the controller shows). */
    private MapFragment mapFragment() {
        return (MapFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof MapFragment).findFirst().orElse(null);
    }

    /** The sheet's fragment under the tag, once its view shows. */
    private Fragment await(String tag) throws InterruptedException {
        return await(tag, null);
    }

    /** As above, another one than the given fragment. */
    private Fragment await(String tag, Fragment other) throws InterruptedException {
        AtomicReference<Fragment> found = new AtomicReference<>();
        await(() -> {
            Fragment fragment = mapFragment().getChildFragmentManager().findFragmentByTag(tag);
            found.set(fragment);
            return fragment != other && fragment != null && fragment.isResumed() && fragment.getView() != null;
        });
        return found.get();
    }

    /** The tag naming dialog, once shown (another one than the given dialog). */
    private DialogFragment awaitDialog(DialogFragment other) throws InterruptedException {
        return (DialogFragment) await(TagCreationDialogFragment.TAG, other);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        StartApp.settle(activity, condition);
        assertTrue(condition.getAsBoolean());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** The chooser shows with its hint; the user reads it, pans the map to the point and sets it. */
    private void pickOnTheMap(MercatorZone point) throws InterruptedException {
        Fragment chooser = await(ChooseUserPositionFragment.TAG);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(activity).contains(activity.getString(R.string.pan_the_map_to_set_location)));
        hint.dismiss();
        SdkTestSupport.moveMapCamera(mapApi, new MapPos(point.getX(), point.getY()), 19);
        click(chooser.getView(), R.id.btn_set_location);
    }

    private static void name(DialogFragment dialog, String name) {
        ((EditText) dialog.getView().findViewById(R.id.et_name)).setText(name);
        click(dialog.getView(), R.id.btn_save);
    }

    /** The pins on North Hall's ground floor are at these x, in any order, once the map settles on them. */
    private void awaitPins(Double... xs) throws InterruptedException {
        VectorElementMapLayer pins = mapApi.getBuildingLayers(101).getFloorLayer(1011).getPinLayer();
        List<Double> expected = Arrays.stream(xs).sorted().collect(Collectors.toList());
        await(() -> xs(pins).stream().sorted().collect(Collectors.toList()).equals(expected));
    }

    private static List<Double> xs(VectorElementMapLayer layer) {
        List<Double> xs = new ArrayList<>();
        for (int i = 0; i < layer.getAll().size(); i++) {
            if (layer.getAll().get(i).isVisible()) {
                xs.add(layer.getAll().get(i).getGeometry().getCenterPos().getX());
            }
        }
        return xs;
    }

    // ---- the tags store

    private static void store(Tag tag) {
        AtomicReference<Integer> id = new AtomicReference<>();
        TagsRepository.getInstance(RuntimeEnvironment.getApplication()).createCustomTag(tag, id::set);
        SdkTestSupport.waitFor(() -> id.get() != null);
    }

    private static List<Tag> storedTags() {
        AtomicReference<List<Tag>> tags = new AtomicReference<>();
        TagsRepository.getInstance(RuntimeEnvironment.getApplication()).fetchTags(tags::set);
        SdkTestSupport.waitFor(() -> tags.get() != null);
        return tags.get();
    }

    private static Tag storedTag(String title) {
        return storedTags().stream().filter(tag -> title.equals(tag.getTitle())).findFirst().orElse(null);
    }

    private List<Tag> requestAllCustomsTags() throws InterruptedException {
        AtomicReference<List<Tag>> tags = new AtomicReference<>();
        mapUiApi.requestAllCustomsTags(tags::set);
        await(() -> tags.get() != null);
        return tags.get();
    }

    private static List<String> titles(List<Tag> tags) {
        return tags.stream().map(Tag::getTitle).sorted().collect(Collectors.toList());
    }
}
