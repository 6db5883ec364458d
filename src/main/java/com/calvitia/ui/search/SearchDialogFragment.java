/*
 * Full-screen search dialog that shows recent searches and root categories before a query is
 * typed, then routes a picked result to MapViewModel or to host callbacks and dismisses itself.
 * newInstance stores the arguments, onCreate reads them and builds the view models, and
 * onViewCreated wires the SearchView to SearchQueryListener, which debounces input and runs
 * SearchQueryRunnable against searchViewModel. LiveData observers then drive visibility of the
 * pre-search area, result list, empty-state views and online-search option. When
 * isSelectADestination is 0 or more, picks become itinerary stops passed to MapViewModel together
 * with that value. RecentSearchesObserver and SearchQueryRunnable read this fragment's
 * package-visible fields directly.
 */
package com.calvitia.ui.search;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.WaypointHelper;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.databinding.SearchDialogFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.explore.MultiLocationsSearchableDialogFragment;
import com.calvitia.ui.models.beans.map.ItineraryStop;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SearchDialogFragment extends DialogFragment {

    public static final String TAG = SearchDialogFragment.class.getSimpleName();
    private int propertyId;
    private boolean showMyLocation;
    private String analyticsScreenName;
    /**
     * Stays -1 unless newInstance sets it; values of 0 or more switch on destination mode and are
     * passed to MapViewModel unchanged.
     */
    int isSelectADestination = -1;
    private SearchCallbacksProvider callbacksProvider;

    MapViewModel mapViewModel;
    SearchViewModel searchViewModel;

    private SearchResultAdapter searchResultAdapter;
    SearchResultAdapter recentSearchesAdapter;

    SearchDialogFragmentBinding binding;

    private MapUiApi mapUiApi;

    /**
     * Built during construction, before any view exists; it only reaches the fragment when its
     * debounced runnable fires.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchQueryListener(this);

    /**
     * Static accessor used by SearchQueryRunnable; it returns null until onCreate has run.
     */
    static MapUiApi getMapUiApi(SearchDialogFragment fragment) {
        return fragment.mapUiApi;
    }

    /**
     * propertyId is unboxed by putInt, so a null Integer throws NullPointerException here; -1
     * selects the outdoor analytics screen in onViewCreated.
     */
    public static SearchDialogFragment newInstance(Integer propertyId, boolean showMyLocation, int isSelectADestination) {
        Bundle args = new Bundle();
        args.putInt("propertyId", propertyId);
        args.putBoolean("showMyLocation", showMyLocation);
        args.putInt("isSelectADestination", isSelectADestination);
        SearchDialogFragment fragment = new SearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SearchCallbacksProvider) {
            callbacksProvider = (SearchCallbacksProvider) getActivity();
            if (callbacksProvider == null) {
                getActivity();
            }
        } else
            throw new IllegalStateException(getActivity().getClass() + " must implement " + SearchCallbacksProvider.class);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog; the window layout is set
        // in onStart because the dialog window exists by then, which makes it fill the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must come from newInstance; without them getArguments returns null and the
        // next line throws.
        Bundle args = getArguments();
        propertyId = args.getInt("propertyId");
        showMyLocation = args.getBoolean("showMyLocation");
        isSelectADestination = args.getInt("isSelectADestination");
        // The host must also implement CalvitiaMapUiApiProvider, or this cast throws
        // ClassCastException.
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        // callbacksProvider was set in onAttach, which runs before onCreate, so the view model
        // factory receives it.
        ViewModelProvider.Factory searchVMProvider = SearchViewModel.createProvider(getActivity().getApplication(),
                mapUiApi, TagsRepository.getInstance(getContext()), callbacksProvider);
        // SearchViewModel is scoped to this fragment, while MapViewModel is scoped to the
        // activity, so selections made here still reach the map after the dialog is dismissed.
        searchViewModel = new ViewModelProvider(this, searchVMProvider).get(SearchViewModel.class);
        mapViewModel = new ViewModelProvider(requireActivity(), MapViewModel.createProvider(requireActivity().getApplication(), mapUiApi)).get(MapViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /*
         * Use the Data Binding to get reference to the views
         * */
        binding = DataBindingUtil.inflate(inflater, R.layout.search_dialog_fragment, container, false);
        // Specify the view lifecycle owner as the lifecycle owner of the binding. This is necessary so that
        // the binding can observe LiveData updates
        binding.setLifecycleOwner(getViewLifecycleOwner());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The chosen screen name is reused by every search analytics event sent from this dialog.
        if (propertyId != -1) {
            analyticsScreenName = "INDOOR:SEARCH";
            CalvitiaAnalyticsApi.getInstance().updateScreen(analyticsScreenName, new CalvitiaAnalyticsApi.AnalyticsBundleBuilder()
                    .setPropertyId(propertyId)
                    .build());
        } else {
            analyticsScreenName = "OUTDOOR:SEARCH";
            CalvitiaAnalyticsApi.getInstance().updateScreen(analyticsScreenName);
        }

        binding.searchView.setOnCloseListener(this::onSearchClosed);

        binding.searchView.setOnQueryTextListener(queryListener);
        // Expands the search field so it is open for typing as soon as the dialog appears.
        binding.searchView.setIconified(false);
        // This listener replaces the one set just above; returning false lets SearchView handle
        // the close itself rather than dismissing the dialog.
        binding.searchView.setOnCloseListener(() -> false);
        searchViewModel.init(propertyId);

        if (showMyLocation) {
            binding.layoutSearchFragment.myLocation.setVisibility(View.VISIBLE);
            binding.layoutSearchFragment.myLocation.setOnClickListener(this::onMyLocationClicked);
        } else {
            binding.layoutSearchFragment.myLocation.setVisibility(View.GONE);
        }

        // Both adapters share searchResultListener, so a click in the recent list and a click in
        // the result list are routed the same way.
        searchResultAdapter = new SearchResultAdapter(getContext(), searchResultListener);
        binding.layoutSearchFragment.rvSearchResults.setAdapter(searchResultAdapter);

        recentSearchesAdapter = new SearchResultAdapter(getContext(), searchResultListener);
        binding.layoutSearchFragment.rvRecentSearches.setAdapter(recentSearchesAdapter);

        /*
         * Search view Model observables
         * */
        searchViewModel.getErrorEventLiveData().observe(getViewLifecycleOwner(), this::showErrorEvent);
        // The observer reads recentSearchesAdapter and binding, so it has to be registered after
        // both are assigned above.
        searchViewModel.getRecentSearchItemsLiveData().observe(getViewLifecycleOwner(),
                new RecentSearchesObserver(this));
        searchViewModel.getSearchResultsLiveData().observe(getViewLifecycleOwner(), this::showSearchResults);
        searchViewModel.getShowNoSearchResultsViewLiveData().observe(getViewLifecycleOwner(), this::showOnlineSearchOption);
        View.OnClickListener suggestionListener = this::onSuggestionClicked;
        searchViewModel.getRootCategoryNamesLiveData().observe(getViewLifecycleOwner(), suggestions -> {
            showRootCategories(suggestionListener, suggestions);
        });
        // Starting state: the pre-search area is visible and the result list is hidden until
        // showSearchResults receives a non-null query.
        binding.layoutSearchFragment.preSearchContainer.setVisibility(View.VISIBLE);
        binding.layoutSearchFragment.rvSearchResults.setVisibility(View.GONE);
    }

    private boolean onSearchClosed() {
        dismissAllowingStateLoss();
        return true;
    }

    private void onMyLocationClicked(View view) {
        // isSelectADestination is passed through as is, including -1 outside destination mode.
        mapViewModel.onMyLocationSelected(isSelectADestination);
        dismiss();
    }


    private void showErrorEvent(ConsumableEvents.Event errorEvent) {
        if (errorEvent == null) {
            return;
        }
        // Only a non-null message produces a toast; a null message is ignored.
        String message = (String) errorEvent.get();
        if (message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null value is ignored. Result data hides the pre-search container; data of no query (the
     * field cleared) shows it again, with the categories.
     */
    private void showSearchResults(SearchViewModel.SearchResultData searchResultData) {
        if (searchResultData == null) {
            return;
        }
        if (searchResultData.query == null) {
            binding.layoutSearchFragment.preSearchContainer.setVisibility(View.VISIBLE);
            binding.layoutSearchFragment.rvSearchResults.setVisibility(View.GONE);
            binding.layoutSearchFragment.emptySearchResultsError.setVisibility(View.GONE);
            binding.layoutSearchFragment.tagsContainer.setVisibility(View.VISIBLE);
            // The tags title is shown only when the tags helper references at least one view; for
            // example, 0 referenced ids gives GONE.
            int categories = binding.layoutSearchFragment.tagsContainer.getReferencedIds().length;
            binding.layoutSearchFragment.tvTitleTags.setVisibility(categories > 0 ? View.VISIBLE : View.GONE);
            return;
        }
        binding.layoutSearchFragment.preSearchContainer.setVisibility(View.GONE);
        binding.layoutSearchFragment.rvSearchResults.setVisibility(View.VISIBLE);
        // For a non-null query with no items, the empty-results view is shown and the adapter
        // keeps its previous data.
        if (searchResultData.resultItems.isEmpty()) {
            binding.layoutSearchFragment.rvSearchResults.setVisibility(View.GONE);
            binding.layoutSearchFragment.emptySearchResultsError.setVisibility(View.VISIBLE);
        } else {
            searchResultAdapter.setData(searchResultData.query, searchResultData.resultItems);
            binding.layoutSearchFragment.rvSearchResults.scrollToPosition(0);
            binding.layoutSearchFragment.rvSearchResults.setVisibility(View.VISIBLE);
            binding.layoutSearchFragment.emptySearchResultsError.setVisibility(View.GONE);
            // The online-search option is hidden whenever there are results to show.
            binding.searchNoResults.setVisibility(View.GONE);
        }
    }

    private void showOnlineSearchOption(SearchViewModel.SearchOnlineConfigData searchOnlineConfigData) {
        // When online search is offered, every other pre-search and result view is hidden; the
        // click listener is replaced on each update, so it always uses the latest config.
        if (searchOnlineConfigData.searchOnline) {
            binding.searchNoResults.setVisibility(View.VISIBLE);
            binding.layoutSearchFragment.emptyRecentSearchesError.setVisibility(View.GONE);
            binding.layoutSearchFragment.rvRecentSearches.setVisibility(View.GONE);
            binding.layoutSearchFragment.rvSearchResults.setVisibility(View.GONE);
            binding.layoutSearchFragment.tvTitleTags.setVisibility(View.GONE);
            binding.layoutSearchFragment.tagsContainer.setVisibility(View.GONE);
            binding.searchNoResults.setOnClickListener((View.OnClickListener) view -> searchOnline(searchOnlineConfigData, view));

        }else
            binding.searchNoResults.setVisibility(View.GONE);
    }

    private void searchOnline(SearchViewModel.SearchOnlineConfigData searchOnlineConfigData, View view) {
        // Re-runs the query through searchApi, limited to the single property id carried in the
        // config.
        searchViewModel.searchApi(searchOnlineConfigData.query, Collections.singletonList(
                searchOnlineConfigData.propertyId), searchOnlineConfigData.searchConfig, true);
    }

    private void onSuggestionClicked(View view) {
        // The cast holds because every suggestion view comes from createCategoryView as a
        // TextView.
        TextView textView = (TextView) view;
        CharSequence text = textView.getText();
        if (binding.searchView != null) {
            // Setting the text without submitting still goes through the query listener's change
            // callback, which schedules a debounced search.
            binding.searchView.setQuery(text, false);
        }
    }

    private void showRootCategories(View.OnClickListener suggestionListener, List<String> suggestions) {
        // Null and empty category names are dropped before a view is built.
        List<TextView> categoryViews = suggestions.stream()
                .filter(Objects::nonNull)
                .filter(s -> s.length() > 0)
                .map(suggestion -> createCategoryView(suggestionListener, suggestion))
                .collect(Collectors.toList());

        // New views are added to the helper's parent layout and are also referenced by the helper,
        // which lays them out.
        ViewGroup flow = (ViewGroup) binding.layoutSearchFragment.tagsContainer.getParent();
        categoryViews.forEach(categoryView -> addCategoryView(flow, categoryView));

        if (categoryViews.isEmpty()) {
            binding.layoutSearchFragment.tvTitleTags.setVisibility(View.GONE);
        } else {
            binding.layoutSearchFragment.tvTitleTags.setVisibility(View.VISIBLE);
        }
    }

    private TextView createCategoryView(View.OnClickListener suggestionListener, String suggestion) {
        TextView tvSuggestionItem = (TextView) getLayoutInflater().inflate(R.layout.widget_rounded_textview, null, false);
        // A generated id is needed because the layout helper references its views by id, and a
        // view without an id cannot be referenced.
        tvSuggestionItem.setId(View.generateViewId());
        tvSuggestionItem.setText(suggestion);
        tvSuggestionItem.setOnClickListener(suggestionListener);
        return tvSuggestionItem;
    }

    private void addCategoryView(ViewGroup flow, TextView categoryView) {
        // The view must be a child of the parent first; the helper only positions views that
        // already belong to that layout.
        flow.addView(categoryView);
        binding.layoutSearchFragment.tagsContainer.addView(categoryView);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("arg_search_query", binding.searchView.getQuery().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Listener for the multi-location picker opened by handleSearchEntity.
     */
    final private MultiLocationsSearchableDialogFragment.Listener multiLocationsListener = new MultiLocationsSearchableDialogFragment.Listener() {

        @Override
        public void onViewClicked(EntityZone entityZone, SearchEntity searchEntity) {
            // Picking a zone selects it on the map when the view model exists, and the dialog
            // closes either way.
            if (mapViewModel != null){
                mapViewModel.selectEntity(entityZone);
            }
            dismiss();
        }

        @Override
        public void navigateClosestLocationClicked(@NonNull MultiLocationsSearchableDialogFragment dialog, String searchQuery, EntityZone closestZone) {
            // The search field is cleared before the picker closes; this dialog only selects and
            // dismisses when a closest zone exists and its view still exists, and otherwise it
            // stays open with an empty field.
            binding.searchView.setIconified(false);
            binding.searchView.setQuery("", false);

            dialog.dismiss();
            if (closestZone != null && getView() != null) {
                if (mapViewModel != null) {
                    mapViewModel.selectEntity(closestZone);
                }
                dismiss();
            }
        }
    };

    /**
     * The chip is removed only when the view model confirms the id was removed from its filter;
     * the query is then re-submitted so results reflect the smaller filter.
     */
    private void removeFilteredCategory(String id, ViewGroup flow, String name, String queryText, View view) {
        if (searchViewModel != null) {
            if (searchViewModel.removeFromFilteredCategories(id)) {
                // findViewWithTag matches by equals, which is why TagObject compares type and
                // value; if two chips share a name, the first match is removed.
                View childToRemove = flow.findViewWithTag(new TagObject("widget_rounded_textview_with_close", name));
                binding.layoutSearchFragment.filteredCategoriesFlow.removeView(childToRemove);
                flow.removeView(childToRemove);
                binding.searchView.setQuery(queryText, true);
            }
        }

    }

    private final SearchResultAdapter.SearchResultAdapterListener searchResultListener = new SearchResultAdapter.SearchResultAdapterListener() {
        @Override
        public void onTagClick(@NonNull String id, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            // In destination mode the tag is fetched and becomes an itinerary stop in
            // onTagFetched; otherwise its detail is shown. Integer.valueOf throws
            // NumberFormatException for a non-numeric id.
            if (isSelectADestination >= 0)
                TagsRepository.getInstance(getContext()).fetchTagById(Integer.valueOf(id), this::onTagFetched);
            else
                mapViewModel.showTagDetail(Integer.valueOf(id));
            CalvitiaAnalyticsApi.getInstance().addSearchEvent(SearchDialogFragment.this.analyticsScreenName, type, query, null);
            // The dialog is dismissed right away; onTagFetched only needs the mapViewModel field,
            // which remains assigned.
            dismiss();
        }

        private void onTagFetched(Tag tag) {
            // A null tag ends the flow without choosing a destination.
            if (tag != null) {
                mapViewModel.onNewDestinationSelected(ItineraryStop.createFromTag(tag), isSelectADestination);
            }
        }

        @Override
        public void onPropertyClick(int id, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            mapViewModel.selectProperty(id, null);
            CalvitiaAnalyticsApi.getInstance().addSearchEvent(SearchDialogFragment.this.analyticsScreenName, type, query, null);
            dismiss();
        }

        @Override
        public void onBuildingClick(int propertyId, int buildingId, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }

            mapViewModel.selectBuilding(buildingId, propertyId);
            dismiss();
        }

        @Override
        public void onStoreInAPropertyClick(@NonNull SearchEntity store, int propertyID, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            // handleSearchEntity returns true only when the multi-location picker is shown, in
            // which case this dialog stays open behind it.
            if (!handleSearchEntity(SearchDialogFragment.this, store, query, type)) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onMapOverlayClick(@NonNull String id, String name, String description, MapOverlayItem mapOverlayItem) {
            binding.searchView.clearFocus();
            mapViewModel.selectMapOverlayItemDetail(mapOverlayItem);
            SearchDialogFragment.this.dismiss();
        }

        @Override
        public void onOutdoorStoreClick(@NonNull Poi poi, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            // A missing point of interest, or one without entities, shows a toast and leaves the
            // dialog open.
            if (poi == null || poi.entities.isEmpty()) {
                Toast.makeText(getContext(), getContext().getString(R.string.sorry_an_error_occurred), Toast.LENGTH_SHORT).show();
                return;
            }
            // The host callback is optional; the dialog is dismissed whether or not it exists.
            if (callbacksProvider != null) {
                SearchCallbacksProvider.SearchCoreSdkCallback searchCoreSdkCallback = callbacksProvider.getSearchCoreSdkCallback();
                if (searchCoreSdkCallback != null) {
                    searchCoreSdkCallback.openGlobalStorePropertyList(poi, query, type, SearchDialogFragment.this.analyticsScreenName);
                }
            }
            dismissAllowingStateLoss();
        }

        @Override
        public void onAlertClick(@NonNull String id) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            // Without a callbacks provider the method returns early and the dialog stays open.
            if (callbacksProvider == null) {
                return;
            }
            SearchCallbacksProvider.SearchAlertCallback searchAlertCallback = callbacksProvider.getSearchAlertCallback();
            if (searchAlertCallback != null) {
                searchAlertCallback.openAlertOnMap(id);
            }
            dismissAllowingStateLoss();
        }

        @Override
        public void onFeedClick(@NonNull String id, String query, String type) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }
            if (callbacksProvider == null) {
                return;
            }
            SearchCallbacksProvider.SearchFeedCallback searchFeedCallback = callbacksProvider.getSearchFeedCallback();
            if (searchFeedCallback != null) {
                searchFeedCallback.openFeed(id);
            }
            CalvitiaAnalyticsApi.getInstance().addSearchEvent(SearchDialogFragment.this.analyticsScreenName, type, query, null);
            dismissAllowingStateLoss();
        }

        @Override
        public void onCategoryClick(@NonNull String id, String name, String queryText) {
            if (binding != null) {
                binding.searchView.clearFocus();
            }

            // The chip is created only when addToFilteredCategories returns true for this id.
            if (searchViewModel.addToFilteredCategories(id)) {
                if (binding != null) {
                    // Same two-step add as the root categories: the chip becomes a child of the
                    // helper's parent and is then referenced by the helper.
                    ViewGroup flow = (ViewGroup) binding.layoutSearchFragment.filteredCategoriesFlow.getParent();
                    ViewGroup tagHolder = (ViewGroup) SearchDialogFragment.this.
                            getLayoutInflater().
                            inflate(
                                    R.layout.widget_rounded_textview_with_close,
                                    null,
                                    false
                            );
                    tagHolder.setId(View.generateViewId());
                    TextView tagContentText = tagHolder.findViewById(R.id.tvContent);
                    tagContentText.setText(name);
                    View tagCloseButton = tagHolder.findViewById(R.id.btnClose);
                    tagCloseButton.setOnClickListener(view -> removeFilteredCategory(id, flow, name, queryText, view));
                    // This tag lets removeFilteredCategory find the chip again by type and name.
                    tagHolder.setTag(new TagObject("widget_rounded_textview_with_close", name));
                    flow.addView(tagHolder);
                    binding.layoutSearchFragment.filteredCategoriesFlow.addView(tagHolder);
                }
                if (binding != null) {
                    // Clears the typed text once the category has become a filter chip.
                    binding.searchView.setQuery("", true);
                }
            }
        }
    };

    /**
     * Value object used as a view tag; equals and hashCode both compare type and value, with
     * Objects.equals accepting nulls.
     */
    public static class TagObject {
        private final String type;
        private final String value;

        public TagObject(String type, String value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TagObject)) return false;
            TagObject tagObject = (TagObject) o;
            return Objects.equals(type, tagObject.type) && Objects.equals(value, tagObject.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }
    }

    /**
     * Returns true if a multi-location picker was shown and this dialog should stay open.
     */
    static boolean handleSearchEntity(@NonNull SearchDialogFragment searchDialogFragment, @Nullable SearchEntity searchEntity, String query, String type) {
        View view = searchDialogFragment.getView();

        // handled stays true only on the picker path; the missing-view, single-zone and
        // null-entity paths all set it to false. For example, an entity with 3 zones opens the
        // picker and returns true, while 1 zone selects directly, dismisses and returns false.
        boolean handled = true;
        // Without a view, nothing is selected and no picker is shown, but the analytics event
        // below is still sent.
        if (view == null) {
            handled = false;
        } else if (searchEntity != null) {
                // Only more than one zone opens the picker; 0 or 1 zone takes the direct-selection
                // branch.
                if (searchEntity.getEntityZones().size() > 1) {
                    // Shown with the child fragment manager, so the picker belongs to this dialog
                    // and reports back through multiLocationsListener.
                    MultiLocationsSearchableDialogFragment.newInstance(searchEntity, searchDialogFragment.mapUiApi, searchDialogFragment.multiLocationsListener).show(searchDialogFragment.getChildFragmentManager(), null);
                } else {
                    if (searchDialogFragment.isSelectADestination >= 0) {
                        ItineraryStop itineraryStop = ItineraryStop.createFromSearchEntity(searchEntity);
                        searchDialogFragment.mapViewModel.onNewDestinationSelected(itineraryStop, searchDialogFragment.isSelectADestination);
                    } else
                        searchDialogFragment.mapViewModel.selectSearchEntityById(searchEntity.getNameKey());
                    searchDialogFragment.dismiss();
                    handled = false;
                }
        } else {
            Toast.makeText(searchDialogFragment.getActivity(), searchDialogFragment.getString(R.string.retrieve_search_location_error), Toast.LENGTH_LONG).show();
            handled = false;
        }
        // Sent on every path, including when the view is missing or the entity is null.
        CalvitiaAnalyticsApi.getInstance().addSearchEvent(searchDialogFragment.analyticsScreenName, type, query,
                new CalvitiaAnalyticsApi.AnalyticsBundleBuilder()
                        .setWaypoint(WaypointHelper.from(searchEntity))
                        .build());
        return handled;
    }

}
