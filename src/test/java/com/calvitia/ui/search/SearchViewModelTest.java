/*
 * Runs SearchViewModel against a stub server and a core API started behind the licence, over the
 * sample property with id 1. setUp builds the model through its provider with the same
 * TagsRepository the tests write to; tearDown destroys the repository, the core API and the server
 * in that order. Searches post their rows asynchronously, so the search helper snapshots the
 * current result object, runs the search and waits until a different object is posted. Excluded
 * result types are checked by repeating a search with a narrower SearchConfig.
 */
package com.calvitia.ui.search;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.uiApiOver;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.stubs.server.StubServer;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The search's model over the sample property: recent searches, local rows, category filters, exclusions, the online offer and the online search. */
@RunWith(RobolectricTestRunner.class)
public class SearchViewModelTest {
    /**
     * Built with no exclusions, so every result type may appear.
     */
    private static final SearchViewModel.SearchConfig ALL = new SearchViewModel.SearchConfig.SearchConfigBuilder().build();

    private StubServer server;
    private CoreApi coreApi;
    private TagsRepository tags;
    private SearchViewModel model;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        coreApi = startBehindLicence();
        Application app = RuntimeEnvironment.getApplication();
        tags = TagsRepository.getInstance(app);
        // The repository handed over here is the one tests create tags in, so those tags are what
        // the model searches.
        model = SearchViewModel.createProvider(app, uiApiOver(CalvitiaMapApi.newInstance(app, coreApi)), tags, null)
                .create(SearchViewModel.class);
    }

    @After
    public void tearDown() {
        // The repository is reached through static getInstance, so it is released here after each
        // test.
        TagsRepository.onDestroy();
        coreApi.onDestroy();
        server.stop();
    }

    @Test
    public void recentStoreSearchesComeNewestFirstAndTheRootCategoriesAreOffered() throws Exception {
        RecentSearchResultsRepository recent = new RecentSearchResultsRepository(RuntimeEnvironment.getApplication());
        recent.putRecentSearchItem(1, new SearchResultItem(SearchResultItemType.STORE_INSIDE_PROPERTY, "Noodle House", 1));
        // The sleeps space out puts whose relative order the assertion checks.
        Thread.sleep(2);
        recent.putRecentSearchItem(1, new SearchResultItem(SearchResultItemType.PROPERTY, "Calvitia Sample Centre", 1));
        recent.putRecentSearchItem(1, new SearchResultItem(SearchResultItemType.STORE_INSIDE_PROPERTY, "Gadget Loft", 1));
        Thread.sleep(2);
        recent.putRecentSearchItem(1, new SearchResultItem(SearchResultItemType.STORE_INSIDE_PROPERTY, "Noodle House", 1));
        Thread.sleep(2);
        recent.putRecentSearchItem(1, new SearchResultItem(SearchResultItemType.OUTDOOR_STORE, "Help Point", 1));

        model.init(1);
        // Newest first the puts are Help Point, Noodle House (again), Gadget Loft, the property,
        // Noodle House; the property row is left out and the older Noodle House is merged into the
        // newer one.
        assertEquals(Arrays.asList("Help Point", "Noodle House", "Gadget Loft"), texts(model.getRecentSearchItemsLiveData().getValue()));
        // Root categories are loaded after init, so the test waits for them.
        waitFor(() -> model.getRootCategoryNamesLiveData().getValue() != null);
        assertEquals(Arrays.asList("Food and drink", "Fashion", "Services", "Electronics", "Restrooms"),
                model.getRootCategoryNamesLiveData().getValue());
    }

    @Test
    public void aTextFindsThePropertysCategoriesPlacesAndTagsLessTheExcludedTypes() throws Exception {
        CompletableFuture<Integer> created = new CompletableFuture<>();
        tags.createCustomTag(new Tag(Tag.TAG_TYPE_1, "Coffee meeting", 1, 101, 1011, 0, 0, 0), created::complete);
        tags.createCustomTag(new Tag(Tag.TAG_TYPE_1, "Coffee elsewhere", 2, 201, 2011, 0, 0, 0), null);
        // Only the first tag, in property 1, is awaited; the second lies in property 2 and must
        // not appear in a property-1 search.
        created.get(10, TimeUnit.SECONDS);

        List<SearchResultItem> rows = search(() -> model.searchLocallyInProperty("coffee", 1, ALL));
        // Rows come grouped as category, then store, then tag.
        assertEquals(Arrays.asList(SearchResultItemType.CATEGORY, SearchResultItemType.STORE_INSIDE_PROPERTY, SearchResultItemType.TAG), types(rows));
        assertEquals(Arrays.asList("Coffee and tea", "Brightbean Coffee", "Coffee meeting"), texts(rows));
        // A category row's id is its key ("coffee"), not its display name.
        assertEquals("coffee", rows.get(0).getId());
        // One store can span several zones; Brightbean Coffee has two.
        assertEquals(2, rows.get(1).searchEntity.getEntityZones().size());
        // posted right after the results
        waitFor(() -> model.getShowNoSearchResultsViewLiveData().getValue() != null);
        // Local rows were found, so no online search is offered.
        assertFalse(model.getShowNoSearchResultsViewLiveData().getValue().searchOnline);

        SearchViewModel.SearchConfig placesOnly = new SearchViewModel.SearchConfig.SearchConfigBuilder()
                .exclude(SearchResultItemType.CATEGORY).exclude(SearchResultItemType.TAG).build();
        assertEquals(Collections.singletonList("Brightbean Coffee"), texts(search(() -> model.searchLocallyInProperty("coffee", 1, placesOnly))));
    }

    @Test
    public void aCategoryFilterKeepsItsPlacesAndNothingFoundOffersAnOnlineSearch() throws Exception {
        // The first add returns true; adding the same key again returns false.
        assertTrue(model.addToFilteredCategories("food"));
        assertFalse(model.addToFilteredCategories("food"));
        // the filter keeps the category's places and its subcategories' (coffee is under food)
        assertEquals(Arrays.asList("Brightbean Coffee", "Green Bowl Salads", "Noodle House", "Pasta Kitchen"),
                texts(search(() -> model.searchLocallyInProperty("", 1, ALL))));
        // A text inside the filter narrows it further: only Pasta Kitchen of the food places
        // matches "pizza".
        assertEquals(Collections.singletonList("Pasta Kitchen"), texts(search(() -> model.searchLocallyInProperty("pizza", 1, ALL))));
        // Removal returns true, and the searches below run unfiltered.
        assertTrue(model.removeFromFilteredCategories("food"));

        assertTrue(search(() -> model.searchLocallyInProperty("zeppelin", 1, ALL)).isEmpty());
        // With no local rows, the model offers an online search carrying the query and the
        // property id.
        SearchViewModel.SearchOnlineConfigData offer = model.getShowNoSearchResultsViewLiveData().getValue();
        assertTrue(offer.searchOnline);
        assertEquals("zeppelin", offer.query);
        assertEquals(1, offer.propertyId);

        // The online search over property 1 returns the store as an outdoor store holding two
        // entities.
        List<SearchResultItem> online = search(() -> model.searchApi("bright", Collections.singletonList(1), ALL, true));
        assertEquals(Collections.singletonList(SearchResultItemType.OUTDOOR_STORE), types(online));
        assertEquals("Brightbean Coffee", online.get(0).text);
        assertEquals(2, online.get(0).poi.entities.size());
        // Once the online search has run, the offer is withdrawn.
        waitFor(() -> !model.getShowNoSearchResultsViewLiveData().getValue().searchOnline);
    }

    /** Runs a search and waits for the rows it posts. */
    private List<SearchResultItem> search(Runnable search) {
        LiveData<SearchViewModel.SearchResultData> results = model.getSearchResultsLiveData();
        SearchViewModel.SearchResultData before = results.getValue();
        search.run();
        // Compares by reference, so a newly posted result counts even when its rows equal the
        // previous ones.
        waitFor(() -> results.getValue() != before);
        return results.getValue().resultItems;
    }

    private static List<String> texts(List<SearchResultItem> rows) {
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(row.text));
        return texts;
    }

    private static List<Integer> types(List<SearchResultItem> rows) {
        List<Integer> types = new ArrayList<>();
        rows.forEach(row -> types.add(row.type));
        return types;
    }
}
