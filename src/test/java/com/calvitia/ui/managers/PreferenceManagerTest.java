/*
 * Checks how PreferenceManager stores an itinerary and reads it back. A my-location stop and a tag
 * stop are written, then read through a MapApi and a SearchRepository built over that same map.
 * The read gives null while the map is built with false, after the itinerary is set to null, after
 * it is cleared, and after the stored text is overwritten with truncated JSON. The second test
 * stores a search entity found through a core started behind the licence against the stub server.
 * It checks that the read resolves that entity again by its name key within the selected property.
 */
package com.calvitia.ui.managers;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapOver;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.models.beans.map.ItineraryStop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** What PreferenceManager keeps of an itinerary: its stops, places found again by name. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceManagerTest {
    private Context context;
    private PreferenceManager preferences;

    @Before
    public void setUp() throws Exception {
        // the singleton keeps the first caller's context: each test starts it on its own application
        Field instance = PreferenceManager.class.getDeclaredField("instance");
        // getDeclaredField reaches the field whatever its visibility, and setAccessible lets the
        // set below write it even when it is private.
        instance.setAccessible(true);
        // A static field takes null as its receiver, and clearing it forces the getInstance below
        // to build a new manager.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getInstance(context);
    }

    @Test
    public void anItineraryReadsBackOnceTheMapIsSetUpAndACleanedOrBrokenOneReadsAsNone() {
        // The assertions after the read tie 12.5 to getX, -3.25 to getY and 1011 to getFloorId.
        Tag tag = new Tag(Tag.TAG_TYPE_1, "Meeting point", 1, 101, 1011, 12.5, -3.25, 0);
        tag.setId(7);
        preferences.setItineraries(Arrays.asList(ItineraryStop.createFromMyLocation(context.getResources()),
                ItineraryStop.createFromTag(tag)));
        MapApi notSetUp = mapOver(null, false, null);
        MapApi setUp = mapOver(null, true, null);
        // The stops are already stored, yet the map built with false reads as null, and the store
        // is left intact for the read that follows.
        assertNull(preferences.getItineraries(notSetUp, new SearchRepository(context, notSetUp)));

        List<ItineraryStop> stops = preferences.getItineraries(setUp, new SearchRepository(context, setUp));
        assertEquals(2, stops.size());
        assertTrue(stops.get(0).isMyLocation());
        assertEquals(context.getString(R.string.plan_my_route_my_location), stops.get(0).getName());
        Tag stored = stops.get(1).getTag();
        assertEquals(7, stored.getId());
        assertEquals("Meeting point", stored.getTitle());
        assertEquals(12.5, stored.getX(), 0);
        assertEquals(-3.25, stored.getY(), 0);
        assertEquals(1011, stored.getFloorId());
        // Besides the checks field by field, the restored stop must equal a fresh stop made from
        // the same tag, so equals covers what the stored form keeps.
        assertEquals(ItineraryStop.createFromTag(tag), stops.get(1));

        preferences.setItineraries(null);
        assertNull(preferences.getItineraries(setUp, new SearchRepository(context, setUp)));
        // Truncated JSON is written straight under the itinerary key, so the read that follows
        // must meet a parse failure and still give null.
        context.getSharedPreferences(context.getString(R.string.itinerary_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.itineraries), "[{\"name\":").commit();
        assertNull(preferences.getItineraries(setUp, new SearchRepository(context, setUp)));
        preferences.setItineraries(Arrays.asList(ItineraryStop.createFromTag(tag)));
        // Unlike setItineraries(null) above, this empties a store that holds a stop.
        preferences.clearItineraryPreferences();
        assertNull(preferences.getItineraries(setUp, new SearchRepository(context, setUp)));
    }

    @Test
    public void aStoredPlaceIsFoundAgainByNameInTheSelectedProperty() throws Exception {
        StubServer server = startServer();
        CoreApi coreApi = startBehindLicence();
        try {
            AtomicReference<SearchEntity> coffee = new AtomicReference<>();
            // The AtomicReference lets the lambda hand out the one place with that name, and the
            // next statement reads it at once, so the test expects the callback to have run by
            // then.
            coreApi.propertyManager().getSearchEntityListByPropertyId(1, places -> places.stream()
                    .filter(place -> "Brightbean Coffee".equals(place.getName())).forEach(coffee::set));
            preferences.setItineraries(Arrays.asList(ItineraryStop.createFromMyLocation(context.getResources()),
                    ItineraryStop.createFromSearchEntity(coffee.get())));
            // The third argument is 1, the id that was searched above; the last assertion passes
            // null there and the same name key then finds nothing.
            MapApi mapApi = mapOver(coreApi, true, 1);

            List<ItineraryStop> stops = preferences.getItineraries(mapApi, new SearchRepository(context, mapApi));
            SearchEntity found = (SearchEntity) stops.get(1).getSearchable();
            assertEquals("Brightbean Coffee", found.getNameKey());
            // The restored entity carries its zones and locations, not only its name: two zones,
            // and as many locations as the entity first found.
            assertEquals(2, found.getEntityZones().size());
            assertEquals(coffee.get().getLocations().size(), found.getLocations().size());
            assertNull(new SearchRepository(context, mapApi).getSearchEntityByNameKey("Nowhere"));
            assertNull(new SearchRepository(context, mapOver(coreApi, true, null)).getSearchEntityByNameKey("Brightbean Coffee"));
        } finally {
            // In a finally block, so a failed assertion still destroys the core and stops the stub
            // server before the next test.
            coreApi.onDestroy();
            server.stop();
        }
    }
}
