/*
 * Shows the properties held by the core API's property manager in a RecyclerView, filtered and
 * ordered by the search box text. Each query change or submit calls refreshList, which builds a
 * new list and a new adapter: names that start with the trimmed query come first, then names that
 * only contain it, and each group is sorted case-insensitively. When the view is created and no
 * property info is loaded yet, a background timer polls each second and refreshes once on the main
 * thread when data appears. The adapter's selection listener resets itinerary state after a
 * property is cached, and centers the map and notifies the one-shot selection listener after it is
 * plotted.
 */
package com.calvitia.ui.fragments.property_list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.interfaces.OnActionCompleteCallback;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.managers.PreferenceManager;
import com.calvitia.ui.utils.helpers.AndroidHelper;
import com.calvitia.ui.views.adapters.property_lists.SimplePropertyListRecyclerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the properties known to the core API, filtered by the search box. The host activity must
 * implement CalvitiaMapUiApiProvider.
 */
public class SimplePropertyListFragment extends Fragment {

    public static final String TAG = "SimplePropertyListFragment";
    /**
     * Starts empty, so the first refresh lists every named property: any name starts with the
     * empty string.
     */
    private String searchQuery = "";
    private RecyclerView recyclerView;
    SimplePropertyListFragmentListener selectionListener;
    CoreApi coreApi;
    MapApi mapApi;
    ItineraryManager itineraryManager;
    TextView noPropertyFoundText;
    private MapUiApi mapUiApi;
    /**
     * Kept so onDestroyView can cancel polling; stays null when onViewCreated finds infos already
     * loaded.
     */
    private Timer timer;

    public interface SimplePropertyListFragmentListener {
        void onPropertySelected();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Failing here keeps the provider cast in onCreate from failing later with a less clear
        // error.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: mapApi comes from mapUiApi, and coreApi from mapApi. refreshList uses
        // all three, so they must be set before onViewCreated runs.
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        mapApi = mapUiApi.getMapApi();
        coreApi = mapApi.getCoreApi();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_simple_property_list, container, false);
        recyclerView = rootView.findViewById(R.id.rv_property_data_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noPropertyFoundText = rootView.findViewById(R.id.tv_no_property_found);
        SearchView sv_property_list_title = rootView.findViewById(R.id.sv_property_list_title);
        // Both callbacks refresh the list. Returning false leaves SearchView's default handling in
        // place.
        sv_property_list_title.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                searchQuery = newText;
                refreshList();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                refreshList();
                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If no property infos are loaded yet, poll once a second and refresh once, at the first
        // non-empty result. The timer cancels itself after that, or when the view is destroyed.
        refreshList();
        if (coreApi.propertyManager().getInfos() == null  || coreApi.propertyManager().getInfos().size() == 0) {
            final Timer timer = new Timer();
            // The task captures this local copy, so it can cancel its own timer even after
            // onDestroyView has cleared the field.
            this.timer = timer;
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's thread. refreshList touches views, so it is posted to
                    // the main looper instead of being called here.
                    if (coreApi.propertyManager().getInfos() != null  && coreApi.propertyManager().getInfos().size() != 0) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(() -> {
                            // The view may be destroyed between the post and its run, so the
                            // refresh is skipped then.
                            if (getView() != null) refreshList();
                        });
                        // Stops later runs. The refresh already posted still happens once.
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops polling once the view is gone. Clearing the field lets a later onViewCreated start
        // a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    /**
     * The listener fires at most once per call here, because onPlotted clears it after use.
     */
    public void setMapDataSelectionListener(SimplePropertyListFragmentListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Synchronized on the fragment, so calls from the search box and the polling post never
     * overlap.
     */
    synchronized void refreshList() {

        Map<Integer, PropertyInfo> properties = coreApi.propertyManager().getInfos();
        // The query is read once, so one pass filters with one value.
        String query = searchQuery;

        ArrayList<PropertyInfo> propertyList;

        // An empty list still replaces the adapter, which clears any rows left from earlier.
        if (properties == null  || properties.size() == 0) {
            propertyList = new ArrayList<>();
        } else {
            if (query == null) {
                query = "";
            }

            // Only post properties that match the search term
            ArrayList<PropertyInfo> firstOrderFilter = new ArrayList<>();
            ArrayList<PropertyInfo> secondOrderFilter = new ArrayList<>();
            for (Map.Entry<Integer, PropertyInfo> entry : properties.entrySet()) {
                PropertyInfo property = entry.getValue();
                String propertyName = property.getLongName();
                // Properties without a long name are dropped, so the comparators and the contains
                // check never see null.
                if (propertyName != null) {
                    // Example: the query " Ha " trims to "ha". "Harbor" goes to the first group,
                    // while "Old Harbor" and "Pier" go to the second.
                    if (propertyName.toLowerCase().startsWith(query.trim().toLowerCase())) {
                        firstOrderFilter.add(property);
                    } else {
                        secondOrderFilter.add(property);
                    }
                }
            }

            Collections.sort(firstOrderFilter, new Comparator<PropertyInfo>() {
                @Override
                public int compare(PropertyInfo o1, PropertyInfo o2) {
                    // Case is ignored, so "apple" sorts before "Banana".
                    return o1.getLongName().compareToIgnoreCase(o2.getLongName());
                }
            });

            ArrayList<PropertyInfo> secondOrderSortedFilter = new ArrayList<>();
            // After the properties starting with the search term, also add the remaining ones that contain it
            for (int i = 0; i < secondOrderFilter.size(); i++) {
                PropertyInfo property = secondOrderFilter.get(i);
                // In the example, "Old Harbor" contains "ha" and is kept, while "Pier" is dropped
                // here.
                if (property.getLongName().toLowerCase().contains(query.trim().toLowerCase())) {
                    secondOrderSortedFilter.add(property);
                }
            }

            if (secondOrderSortedFilter.size() > 0) {
                Collections.sort(secondOrderSortedFilter, new Comparator<PropertyInfo>() {
                    @Override
                    public int compare(PropertyInfo o1, PropertyInfo o2) {
                        return o1.getLongName().compareToIgnoreCase(o2.getLongName());
                    }
                });
                // Contains-only matches are appended after the prefix matches, so prefix matches
                // always lead.
                firstOrderFilter.addAll(secondOrderSortedFilter);
            }

            propertyList = firstOrderFilter;
        }

        // A new adapter is built on each refresh with the full filtered list, rather than updating
        // the old one.
        SimplePropertyListRecyclerAdapter adapter = new SimplePropertyListRecyclerAdapter(getContext(), propertyList,
                new MapApi.DefaultSelectPropertyListener() {
                    @Override
                    public void onCached(boolean success, int propertyId) {
                        // The super calls keep the default listener behaviour before the extra
                        // steps below.
                        super.onCached(success, propertyId);
                        if (success) {
                            // A property cached successfully invalidates stored itinerary data, so
                            // both the preferences and the manager are reset.
                            PreferenceManager.getInstance(getContext()).clearItineraryPreferences();
                            // The manager is optional. It is only set through setItineraryManager.
                            if (itineraryManager != null) {
                                itineraryManager.reset();
                            }
                        }
                    }

                    @Override
                    public void onPlotted(boolean success, int propertyId) {
                        super.onPlotted(success, propertyId);
                        // These run whether or not plotting succeeded.
                        mapApi.centerPropertyInMap();
                        mapApi.setCameraFollowUser(false);
                        if (success) {
                            if (selectionListener != null) {
                                selectionListener.onPropertySelected();
                                // Cleared so that later plots do not notify again until a new
                                // listener is set.
                                selectionListener = null;
                            }
                            if (mapApi.getSelectedLocation().isBuildingSelected()) {
                                // Re-applies the building from the selected location, so the map
                                // shows that building as selected.
                                mapApi.setSelectedBuilding(mapApi.getSelectedLocation().getBuildingId());
                            }
                        }
                    }
                }, mapUiApi);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        final Context context = getContext();
        // getContext returns null once the fragment is detached, and then the check is skipped.
        if (context != null) {
            AndroidHelper.checkConnectionAndNotify(context, new OnActionCompleteCallback() {
                @Override
                public void onActionComplete(boolean connected) {
                    // The callback can arrive after detach, so the context is fetched again.
                    final Context context = getContext();
                    if (context == null) return;

                    // Shown only when the core knows no property.
                    Map<Integer, PropertyInfo> infos = coreApi.propertyManager().getInfos();
                    // Visibility depends on the core's infos, not on the filtered list. A query
                    // with no matches shows an empty list without the message. INVISIBLE keeps the
                    // view's layout space.
                    noPropertyFoundText.setVisibility(infos == null || infos.isEmpty() ? View.VISIBLE : View.INVISIBLE);
                    // The message text only depends on connectivity. It says no internet when
                    // disconnected and shows the licence message otherwise.
                    if (!connected) {
                        noPropertyFoundText.setText(context.getString(R.string.simple_property_list_not_found_internet));
                    } else {
                        noPropertyFoundText.setText(context.getString(R.string.simple_property_list_not_found_licence));
                    }
                }
            });
        }
    }

    /**
     * May be left unset. onCached then only clears the preferences.
     */
    public void setItineraryManager(ItineraryManager itineraryManager) {
        this.itineraryManager = itineraryManager;
    }
}
