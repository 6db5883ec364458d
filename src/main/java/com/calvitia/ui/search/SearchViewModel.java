/*
 * Runs the search dialog's searches on one background thread and publishes their outcome through
 * LiveData. init shows recent searches and loads root category names. searchLocallyInProperty
 * builds property, building, category and place rows on the worker, and collects tags and map
 * overlays from callbacks through CompletableFutures. searchApi matches place names in the
 * metadata of several properties and groups them into Poi rows. Both searches increment the same
 * generation counter, and a finished search posts results only if no later call has started. Any
 * exception inside a search posts a single error event instead of results.
 */
package com.calvitia.ui.search;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.map.map_overlay.datasource.MapOverlayRepository;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.PoiFilter;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.SearchFilterHelpers;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The search dialog's state: recent searches, root category names, category filters, and local and online results. */
public class SearchViewModel extends AndroidViewModel {
    /** How long a search waits for the tags and map overlays it asked for, in seconds. */
    private static final long PART_TIMEOUT_S = 10;

    private final MapUiApi mapUiApi;
    private final TagsRepository tagsRepository;
    private final RecentSearchResultsRepository recentRepository;
    /**
     * Carries the error message that postError builds from a string resource.
     */
    private final MutableLiveData<ConsumableEvents.Event<String>> errorEventLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<SearchResultItem>> recentSearchItemsLiveData = new MutableLiveData<>();
    private final MutableLiveData<SearchResultData> searchResultsLiveData = new MutableLiveData<>();
    private final MutableLiveData<SearchOnlineConfigData> showNoSearchResultsViewLiveData = new MutableLiveData<>();
    private final MutableLiveData<List<String>> rootCategoryNamesLiveData = new MutableLiveData<>();
    /** Category ids results must belong to; changed on the main thread, copied by each search. */
    private final Set<String> filteredCategories = new LinkedHashSet<>();
    /** Searches run one at a time; only the newest one posts its results. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented by every search call, including the cleared-field case. Each worker compares the
     * number it captured at the start with the current one before posting.
     */
    private final AtomicInteger searchGeneration = new AtomicInteger();

    /**
     * The host's callbacks are not used here: the dialog hands the taps it can't show on the map to
     * them.
     */
    public static ViewModelProvider.Factory createProvider(Application application, MapUiApi mapUiApi,
                                                           TagsRepository tagsRepository,
                                                           SearchCallbacksProvider callbacksProvider) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // Accepts SearchViewModel or a supertype of it; the callbacks provider is not
                // passed on.
                if (modelClass.isAssignableFrom(SearchViewModel.class)) {
                    return (T) new SearchViewModel(application, mapUiApi, tagsRepository);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    /**
     * The recent-searches repository is built here, over the application.
     */
    SearchViewModel(Application application, MapUiApi mapUiApi, TagsRepository tagsRepository) {
        super(application);
        this.mapUiApi = mapUiApi;
        this.tagsRepository = tagsRepository;
        this.recentRepository = new RecentSearchResultsRepository(application);
    }

    /** Shows the property's recent searches and root category names (-1: outdoors, no property). */
    public void init(int propertyId) {
        // setValue must run on the main thread, so init has to be called from there.
        recentSearchItemsLiveData.setValue(recentRepository.getRecentSearchItems(propertyId));
        // For -1, no categories are requested and the root names keep their previous value.
        if (propertyId != -1) {
            // The callback posts with postValue, so it may run on any thread; names keep the order
            // the result gives.
            getCoreApi().propertyManager().getCategories(propertyId, result -> {
                List<String> names = new ArrayList<>();
                for (Category category : result.getCategories()) {
                    names.add(category.getName());
                }
                rootCategoryNamesLiveData.postValue(names);
            });
        }
    }

    public LiveData<ConsumableEvents.Event<String>> getErrorEventLiveData() {
        return errorEventLiveData;
    }

    public LiveData<List<SearchResultItem>> getRecentSearchItemsLiveData() {
        return recentSearchItemsLiveData;
    }

    public LiveData<SearchResultData> getSearchResultsLiveData() {
        return searchResultsLiveData;
    }

    /** Whether to offer a search online: after a local search that found nothing for a typed text. */
    public LiveData<SearchOnlineConfigData> getShowNoSearchResultsViewLiveData() {
        return showNoSearchResultsViewLiveData;
    }

    public LiveData<List<String>> getRootCategoryNamesLiveData() {
        return rootCategoryNamesLiveData;
    }

    /** True when the category was not a filter yet; results must then belong to one of the filters. */
    public boolean addToFilteredCategories(String categoryId) {
        // A LinkedHashSet, so a duplicate id returns false. A change affects only searches started
        // after it, because a running search works on a copy.
        return filteredCategories.add(categoryId);
    }

    public boolean removeFromFilteredCategories(String categoryId) {
        return filteredCategories.remove(categoryId);
    }

    /**
     * Searches the property's places (in the filtered categories), and with no filter the property
     * itself, its buildings, categories, tags and map overlays, by name; the rows come in the
     * order property, buildings, categories, places, tags, overlays, less the excluded types.
     * An empty text without filters (the field cleared) searches nothing: it posts data of no query,
     * no search online and the recent searches again, and a search still running posts nothing.
     */
    public void searchLocallyInProperty(String query, int propertyId, SearchConfig searchConfig) {
        // The snapshot lets the worker read the filters while the main thread keeps changing the
        // live set.
        Set<String> filters = new HashSet<>(filteredCategories);
        // Incremented before the early return below, which is how a search still running learns
        // that it is out of date.
        int generation = searchGeneration.incrementAndGet();
        if (TextUtils.isEmpty(query) && filters.isEmpty()) {
            showNoSearchResultsViewLiveData.postValue(new SearchOnlineConfigData(false, query, propertyId, searchConfig));
            recentSearchItemsLiveData.postValue(recentRepository.getRecentSearchItems(propertyId));
            searchResultsLiveData.postValue(new SearchResultData(null, Collections.emptyList()));
            return;
        }
        // On the single thread, searches queue. An outdated search still runs to the end, and only
        // its posting is skipped.
        executor.execute(() -> {
            try {
                List<SearchResultItem> items = new ArrayList<>();
                // These are completed by the repository callbacks. If a callback never fires,
                // waitFor gives up after PART_TIMEOUT_S and uses an empty list.
                CompletableFuture<List<Tag>> tags = new CompletableFuture<>();
                CompletableFuture<List<MapOverlayItem>> overlays = new CompletableFuture<>();
                MapOverlayRepository overlayRepository = mapUiApi.getMapApi().mapOverLayRepository();
                if (filters.isEmpty()) {
                    // Tags and overlays are searched only without category filters, since filters
                    // apply to places alone.
                    tagsRepository.searchTags(propertyId, query, tags::complete);
                } else {
                    tags.complete(Collections.emptyList());
                }
                // With no overlay repository, there are simply no overlay rows.
                if (filters.isEmpty() && overlayRepository != null) {
                    overlayRepository.getPropertyMapOverlays(query, propertyId, overlays::complete);
                } else {
                    overlays.complete(Collections.emptyList());
                }
                // the places first: their search loads the property's metadata, which holds its categories
                List<SearchResultItem> places = placeItems(query, propertyId, filters);
                // Property, building and category rows are left out whenever any filter is set.
                if (filters.isEmpty()) {
                    items.addAll(propertyAndBuildingItems(query, propertyId));
                    items.addAll(categoryItems(query, propertyId));
                }
                // The places go in after the categories, although they were searched first.
                items.addAll(places);
                for (Tag tag : waitFor(tags)) {
                    // The tag's numeric id becomes the row id as a string.
                    SearchResultItem item = new SearchResultItem(SearchResultItemType.TAG, tag.getTitle(), propertyId);
                    item.setId(String.valueOf(tag.getId()));
                    items.add(item);
                }
                for (MapOverlayItem overlay : waitFor(overlays)) {
                    SearchResultItem item = new SearchResultItem(SearchResultItemType.MAP_OVERLAY, overlay.getTooltip(), propertyId);
                    item.setId(overlay.getId());
                    item.setMapOverlayItem(overlay);
                    items.add(item);
                }
                // Excluded types are removed only after every part has run. For example, excluding
                // TAG still runs the tag search, but its rows are dropped here.
                items.removeIf(item -> searchConfig.excludedTypes.contains(item.type));
                if (generation == searchGeneration.get()) {
                    searchResultsLiveData.postValue(new SearchResultData(query, items));
                    // A search online is offered only when nothing was found and text was typed.
                    // An empty result for filters alone offers none.
                    showNoSearchResultsViewLiveData.postValue(new SearchOnlineConfigData(
                            items.isEmpty() && !TextUtils.isEmpty(query), query, propertyId, searchConfig));
                }
            } catch (Exception e) {
                // The error is posted whatever the generation, and no results are posted.
                postError();
            }
        });
    }

    /**
     * Searches the places of the given properties' metadata (loaded from the server if need be) by
     * name; places of one name make one row (a Poi). After the user's own online search no other
     * is offered.
     */
    public void searchApi(String query, List<Integer> propertyIds, SearchConfig searchConfig, boolean isOnlineSearch) {
        // Shares the counter with the local search, so a newer call of either kind stops this one
        // from posting.
        int generation = searchGeneration.incrementAndGet();
        executor.execute(() -> {
            try {
                // Assumes the core API is a CalvitiaCoreApi. Any other implementation throws here,
                // and the error event is posted.
                MetadataRepository repository = ((CalvitiaCoreApi) getCoreApi()).getMetadataRepository();
                MetadataRepository.SearchResult found = new MetadataRepository.SearchResult();
                // A null query becomes "", which every name contains, so all named places match.
                // For example, " Cafe " becomes "cafe" and matches "Main Cafe".
                String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
                // get() blocks the worker until the properties are loaded; only the ids that
                // loadProperties returns are searched.
                for (int propertyId : repository.loadProperties(propertyIds).get()) {
                    for (Cms.Entity entity : repository.getProperty(propertyId).entities) {
                        String name = Cms.localized(entity.longName);
                        // The match is a case-insensitive substring of the localized long name;
                        // places with no name are skipped.
                        if (name != null && name.toLowerCase(Locale.ROOT).contains(text)) {
                            found.entities.add(entity);
                        }
                    }
                }
                List<SearchResultItem> items = new ArrayList<>();
                // If OUTDOOR_STORE is excluded, the matching still runs and an empty list is
                // posted.
                if (!searchConfig.excludedTypes.contains(SearchResultItemType.OUTDOOR_STORE)) {
                    for (Poi poi : Poi.createPoiList(found)) {
                        // The first entity's name, property and icon stand for the whole Poi row.
                        Cms.Entity first = poi.entities.get(0);
                        SearchResultItem item = new SearchResultItem(SearchResultItemType.OUTDOOR_STORE,
                                Cms.localized(first.longName), first.propertyId);
                        item.setId(poi.entityNameId);
                        item.setIconUrl(first.iconUrl);
                        item.setPoi(poi);
                        items.add(item);
                    }
                }
                if (generation == searchGeneration.get()) {
                    searchResultsLiveData.postValue(new SearchResultData(query, items));
                    if (isOnlineSearch) {
                        // Posted only for the user's own online search, with no further search
                        // offered; it reports the first property id, or -1 when there are none.
                        showNoSearchResultsViewLiveData.postValue(new SearchOnlineConfigData(
                                false, query, propertyIds.isEmpty() ? -1 : propertyIds.get(0), searchConfig));
                    }
                }
            } catch (Exception e) {
                postError();
            }
        });
    }

    @Override
    protected void onCleared() {
        // Interrupts a running search and drops the queued ones when the view model goes away.
        executor.shutdownNow();
        super.onCleared();
    }

    /** Rows of the property and of its buildings whose name holds the text. */
    private List<SearchResultItem> propertyAndBuildingItems(String query, int propertyId) {
        List<SearchResultItem> items = new ArrayList<>();
        PropertyInfo property = getCoreApi().propertyManager().getInfo(propertyId);
        // An empty text or an unknown property gives no rows.
        if (TextUtils.isEmpty(query) || property == null) {
            return items;
        }
        // Only long names are matched. For example, " north" matches the building "North Wing",
        // whose row then shows the property's long name below it.
        String text = query.trim().toLowerCase(Locale.ROOT);
        if (property.getLongName() != null && property.getLongName().toLowerCase(Locale.ROOT).contains(text)) {
            SearchResultItem item = new SearchResultItem(SearchResultItemType.PROPERTY, property.getLongName(), propertyId);
            item.setId(String.valueOf(propertyId));
            items.add(item);
        }
        for (BuildingInfo building : property.getBuildingInfos().values()) {
            if (building.getLongName() != null && building.getLongName().toLowerCase(Locale.ROOT).contains(text)) {
                SearchResultItem item = new SearchResultItem(SearchResultItemType.BUILDING, building.getLongName(), propertyId);
                item.setId(String.valueOf(building.getBuildingId()));
                item.subTitle1 = property.getLongName();
                items.add(item);
            }
        }
        return items;
    }

    /** Rows of the property's categories (any level) whose name holds the text. */
    private List<SearchResultItem> categoryItems(String query, int propertyId) throws CalvitiaCoreApi.CalvitiaServiceNotInitException {
        List<SearchResultItem> items = new ArrayList<>();
        // Gives no category rows when the core API is not a CalvitiaCoreApi.
        if (TextUtils.isEmpty(query) || !(getCoreApi() instanceof CalvitiaCoreApi)) {
            return items;
        }
        MetadataRepository repository = ((CalvitiaCoreApi) getCoreApi()).getMetadataRepository();
        Cms.Property property = repository.getProperty(propertyId);
        String text = query.trim().toLowerCase(Locale.ROOT);
        // An unloaded property (null) yields no categories.
        for (Category category : property != null ? property.categories : Collections.<Category>emptyList()) {
            if (category.getName() != null && category.getName().toLowerCase(Locale.ROOT).contains(text)) {
                SearchResultItem item = new SearchResultItem(SearchResultItemType.CATEGORY, category.getName(), propertyId);
                // The category id becomes the row id, so a tap on the row can refer to the
                // category.
                item.setId(category.getCategoryId());
                item.setIconUrl(category.getIconUrl());
                items.add(item);
            }
        }
        return items;
    }

    /** Rows of the property's places in the filtered categories, best match first. */
    private List<SearchResultItem> placeItems(String query, int propertyId, Set<String> filters) {
        List<SearchEntity> places = new ArrayList<>();
        // The filter is built from the snapshot, not from the live set.
        PoiFilter filter = new PoiFilter(filters);
        getCoreApi().propertyManager().getSearchEntityListByPropertyId(propertyId, all -> {
            for (SearchEntity entity : all) {
                if (PoiFilter.includePoi(filter, entity)) {
                    places.add(entity);
                }
            }
        });
        List<SearchResultItem> items = new ArrayList<>();
        // Matching against the query and ordering are done by SearchFilterHelpers. The cast holds
        // because only SearchEntity objects go into the list.
        for (ISearchable searchable : SearchFilterHelpers.filterAndSortSearchables(query, places)) {
            SearchEntity entity = (SearchEntity) searchable;
            SearchResultItem item = new SearchResultItem(SearchResultItemType.STORE_INSIDE_PROPERTY, entity.getName(), propertyId);
            // The row id is the entity's name key.
            item.setId(entity.getNameKey());
            item.setIconUrl(entity.getIconUrl());
            item.subTitle1 = entity.getCategoryName();
            item.setSearchEntity(entity);
            items.add(item);
        }
        return items;
    }

    /**
     * A timeout, an interruption or a failed part each give an empty list, so a slow part drops
     * out silently instead of failing the whole search.
     */
    private static <T> List<T> waitFor(CompletableFuture<List<T>> part) {
        try {
            return part.get(PART_TIMEOUT_S, TimeUnit.SECONDS);
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Looked up through mapUiApi on each use rather than held in a field.
     */
    private CoreApi getCoreApi() {
        return mapUiApi.getMapApi().getCoreApi();
    }

    private void postError() {
        // The message text comes from the application's resources.
        errorEventLiveData.postValue(new ConsumableEvents.Event<>(getApplication().getString(R.string.sorry_an_error_occurred)));
    }

    /** The rows found for a text; a null query when nothing was searched (the field was cleared). */
    public static class SearchResultData {
        /**
         * Null when the field was cleared, which tells the dialog to show recent searches rather
         * than results.
         */
        public final String query;
        public final List<SearchResultItem> resultItems;

        public SearchResultData(String query, List<SearchResultItem> resultItems) {
            this.query = query;
            this.resultItems = resultItems;
        }
    }

    /** Whether to offer a search online, and what it would search for. */
    public static class SearchOnlineConfigData {
        public final boolean searchOnline;
        public final String query;
        public final int propertyId;
        public final SearchConfig searchConfig;

        public SearchOnlineConfigData(boolean searchOnline, String query, int propertyId, SearchConfig searchConfig) {
            this.searchOnline = searchOnline;
            this.query = query;
            this.propertyId = propertyId;
            this.searchConfig = searchConfig;
        }
    }

    /** The row types (SearchResultItemType) a search leaves out. */
    public static class SearchConfig {
        /**
         * Package-visible, so the view model can read it directly.
         */
        final Set<Integer> excludedTypes;

        private SearchConfig(Set<Integer> excludedTypes) {
            // The set is copied and wrapped, so later exclude calls on the builder do not change
            // configs it has already built.
            this.excludedTypes = Collections.unmodifiableSet(new HashSet<>(excludedTypes));
        }

        /** Builds a SearchConfig; nothing is excluded unless asked. */
        public static class SearchConfigBuilder {
            private final Set<Integer> excludedTypes = new HashSet<>();

            /**
             * Excluding the same type twice has no further effect.
             */
            public SearchConfigBuilder exclude(int type) {
                excludedTypes.add(type);
                return this;
            }

            public SearchConfig build() {
                return new SearchConfig(excludedTypes);
            }
        }
    }
}
