/*
 * Robolectric tests of the map screen's list adapters: floor ordering and tap reporting, location
 * filtering, itinerary row rules and itinerary markers. Each test builds an adapter directly with
 * a listener that records its callbacks into a local list or array, then binds rows through bind,
 * which lays out a real RecyclerView so that holders carry adapter positions and clicks reach the
 * listener. Filtering publishes its results through the main looper, so the looper is idled after
 * each filter call before counting items.
 */
package com.calvitia.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.map.adapters.FloorChooserAdapter;
import com.calvitia.ui.map.adapters.ItineraryAdapter;
import com.calvitia.ui.map.adapters.ItineraryDecorationAdapter;
import com.calvitia.ui.map.adapters.LocationChooserAdapter;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.internal.LocationChooserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The map screen's adapters' item rules. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MapScreenAdaptersTest {

    @Test
    public void floorsListLowestFirstAndATapReportsTheFloor() {
        FloorInfo ground = new FloorInfo(new CppFloorInfo(10, 0, 0), null);
        FloorInfo upper = new FloorInfo(new CppFloorInfo(11, 2, 8), null);
        FloorInfo basement = new FloorInfo(new CppFloorInfo(12, -1, -4), null);
        // The floors go in as upper, ground, basement, so the assertion below fails unless sorting
        // actually reorders them.
        List<FloorInfo> floors = new ArrayList<>(Arrays.asList(upper, ground, basement));
        Collections.sort(floors);
        assertEquals(Arrays.asList(basement, ground, upper), floors);

        List<FloorInfo> picked = new ArrayList<>();
        FloorChooserAdapter adapter = new FloorChooserAdapter(floors, picked::add);
        // After sorting, position 1 holds ground; before sorting it held basement, so the reported
        // floor shows that the adapter reads the sorted list.
        RecyclerView.ViewHolder row = bind(adapter, 1);
        row.itemView.performClick();
        assertEquals(3, adapter.getItemCount());
        assertEquals(Collections.singletonList(ground), picked);
    }

    @Test
    public void locationsFilterByNameOrCategoryAndReportTheirIds() {
        LocationChooserModel cafe = new LocationChooserModel("Blue Cafe", new EntityZone(1, 2, 3, 40));
        cafe.setCategoryName("Food");
        LocationChooserModel shop = new LocationChooserModel("Shoe shop", new EntityZone(1, 2, 4, 41));
        // The listener receives four values, and only the last is kept in slot 0; it is compared
        // with 40, the zone's fourth constructor argument.
        int[] reported = new int[4];
        LocationChooserAdapter adapter = new LocationChooserAdapter(null, Arrays.asList(cafe, shop),
                (p, b, f, e) -> reported[0] = e);

        // "FOOD" is not part of "Blue Cafe", so the single match comes from the category "Food"
        // and shows that matching ignores case.
        adapter.getFilter().filter("FOOD");
        // Results arrive through the main looper, so without idling, the count below would still
        // be the unfiltered count.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());
        bind(adapter, 0).itemView.performClick();
        assertEquals(40, reported[0]);

        // The shop has no category, so this match is by name, again ignoring case.
        adapter.getFilter().filter("sHoE");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getItemCount());
        // An empty query brings back both locations.
        adapter.getFilter().filter("");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void itineraryRowsKeepTheStartApartAndRemoveOnlyDestinationsOfLongerLists() {
        Application app = RuntimeEnvironment.getApplication();
        ItineraryStop me = ItineraryStop.createFromMyLocation(app.getResources());
        ItineraryStop empty = ItineraryStop.createEmptyStop();
        List<String> calls = new ArrayList<>();
        ItineraryAdapter adapter = new ItineraryAdapter(new ItineraryAdapter.Listener() {
            @Override
            public void onStopRemoved(ItineraryStop stop, int position) {
                calls.add("remove " + position);
            }

            @Override
            public void onChooseDestinationClicked(ItineraryStop stop, int position) {
                calls.add("choose " + position);
            }
        });
        adapter.updateList(Arrays.asList(me, empty));
        assertEquals(ItineraryAdapter.TYPE_START, adapter.getItemViewType(0));
        assertEquals(ItineraryAdapter.TYPE_DESTINATION, adapter.getItemViewType(1));
        // With only a start and one destination, that destination cannot be removed.
        assertFalse(adapter.isRemovable(1));

        adapter.updateList(Arrays.asList(me, empty, ItineraryStop.createEmptyStop()));
        // The start row is never removable, even in a longer list.
        assertFalse(adapter.isRemovable(0));
        assertTrue(adapter.isRemovable(2));
        RecyclerView.ViewHolder row = bind(adapter, 2);
        row.itemView.performClick();
        // A tap on the row reports a choice and the remove button reports a removal, both at
        // position 2, in that order.
        row.itemView.findViewById(R.id.btn_remove_stop).performClick();
        assertEquals(Arrays.asList("choose 2", "remove 2"), calls);

        ItineraryDecorationAdapter decoration = new ItineraryDecorationAdapter(null);
        // With a size of 3, markerOf gives the start icon at 0, the stop icon in the middle and
        // the destination icon at the last index.
        decoration.setSize(3);
        assertEquals(R.drawable.ic_itinerary_start, decoration.markerOf(0));
        assertEquals(R.drawable.ic_itinerary_stop, decoration.markerOf(1));
        assertEquals(R.drawable.ic_map_destination, decoration.markerOf(2));
    }

    /** A row of the adapter at the position, bound, in a list so that its positions are known. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        // Each call builds its own activity, so one test's binds share no views.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // An exact 1000 by 2000 measure and layout make the layout manager create rows; without
        // them findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Checks that the holder came from this adapter and not from another one set on the list.
        assertSame(adapter, holder.getBindingAdapter());
        return holder;
    }
}
