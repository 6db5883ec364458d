/*
 * Shows the detail panel for one selected map overlay item. The item arrives as Gson JSON in the
 * fragment arguments and is decoded in onViewCreated. It is then handed to a fragment-scoped
 * MapOverlayDetailViewModel, whose LiveData fill the title, building, time and distance rows and
 * pan the map to the item. The navigate and add-to-itinerary buttons pass the item to the
 * activity-scoped MapViewModel as an itinerary stop. When routing fails because the user's
 * position is unknown, the fragment offers a LocationChooserDialog of nearby or property-wide
 * locations and routes again from the chosen start. onAttach checks that the host activity
 * provides the UI API and that the parent fragment handles routing errors.
 */
package com.calvitia.ui.map.selected_mapoverlay;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.EntityZoneDistanceVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.map.MapApi;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.MapOverlayDetailFragmentBinding;
import com.calvitia.ui.map.LocationChooserDialog;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.RoutingErrorHandler;
import com.calvitia.ui.map.selected_entity.EntityDetailFragment;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.internal.LocationChooserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class MapOverlayDetailFragment extends Fragment {
    public final static String TAG = MapOverlayDetailFragment.class.getSimpleName();

    /**
     * Bundle key for the item's JSON, so the arguments carry the item as a plain string.
     */
    private static final String ARG_MAP_OVERLAY_JSON = "ARG_MAP_OVERLAY_JSON";

    /**
     * Set only by newInstance and kept outside the arguments, so a fragment recreated through the
     * empty constructor has no listener; onResume and onStop check for null.
     */
    private Listener listener;
    private MapOverlayDetailFragmentBinding binding;
    private MapUiApi mapUiApi;
    private MapApi mapApi;
    private CoreApi coreApi;

    private MapOverlayDetailViewModel viewModel;
    private MapViewModel mapViewModel;
    /**
     * The parent fragment, cast and stored in onAttach; used for the unknown-position routing
     * error and for manual location choice.
     */
    private RoutingErrorHandler routingErrorHandler = null;

    /**
     * Serializes the item with Gson under ARG_MAP_OVERLAY_JSON and sets the listener directly;
     * onViewCreated decodes the same key.
     */
    public static MapOverlayDetailFragment newInstance(MapOverlayItem mapOverlayItem, Listener listener) {
        Bundle args = new Bundle();
        String mapOverlayItemJson = new Gson().toJson(mapOverlayItem);
        args.putString(ARG_MAP_OVERLAY_JSON, mapOverlayItemJson);
        MapOverlayDetailFragment fragment = new MapOverlayDetailFragment();
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    public MapOverlayDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time, before onCreate casts the activity to read the UI API.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
        if (!(getParentFragment() instanceof RoutingErrorHandler)) {
            throw new IllegalStateException("parent fragment must implement " + RoutingErrorHandler.class.getSimpleName());
        }
        this.routingErrorHandler = (RoutingErrorHandler) getParentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        mapApi = mapUiApi.getMapApi();
        coreApi = mapApi.getCoreApi();

        Application application = requireActivity().getApplication();
        // Scoped to this fragment, so each detail panel gets its own view model; the factory
        // passes coreApi in.
        viewModel = new ViewModelProvider(this, MapOverlayDetailViewModel.createProvider(application, coreApi)).get(MapOverlayDetailViewModel.class);
        // Scoped to the activity, so routing state, selection and itinerary are shared with any
        // fragment that gets MapViewModel from the same activity's ViewModelProvider.
        mapViewModel = new ViewModelProvider(requireActivity(), MapViewModel.createProvider(application, mapUiApi)).get(MapViewModel.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onResume();
        }
    }

    @Override
    public void onStop() {
        // The listener is told before super.onStop, while the fragment is still started.
        if (listener != null) {
            listener.onStop();
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MapOverlayDetailFragmentBinding.inflate(inflater, container, false);
        // Lets the layout's data binding follow the view lifecycle rather than the fragment's.
        binding.setLifecycleOwner(getViewLifecycleOwner());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Decoded again on each view creation; the decoded item is captured by both button
        // listeners below.
        String mapOverlayItemJson = getArguments().getString(ARG_MAP_OVERLAY_JSON);
        MapOverlayItem mapOverlayItem = new Gson().fromJson(mapOverlayItemJson, MapOverlayItem.class);

        // Starts background loading; results arrive through the LiveData observed below, all bound
        // to the view lifecycle so they stop with the view.
        viewModel.init(mapOverlayItem);
        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:SELECT_TAG",
                new CalvitiaAnalyticsApi.AnalyticsBundleBuilder().build());

        viewModel.getMercatorZoneLiveData().observe(this.getViewLifecycleOwner(), mercatorZone -> {
            moveMapToZone(mercatorZone);
        });

        binding.btnNavigate.setOnClickListener(v -> {
            onNavigateClicked(mapOverlayItem, view, v);
        });

        // The error event lives in the shared MapViewModel, so this observer also sees errors from
        // the requests started by the location chooser below.
        mapViewModel.getRoutingRequestErrorEvent().observe(getViewLifecycleOwner(), errorEvent -> {
            onRoutingRequestError(errorEvent);
        });

        binding.btnAddToItinerary.setOnClickListener(v -> {
            onAddToItineraryClicked(mapOverlayItem, v);
        });

        viewModel.getTitleLiveData().observe(this.getViewLifecycleOwner(), str -> {
            setTitleText(str);
        });
        viewModel.getBuildingNameLiveData().observe(this.getViewLifecycleOwner(), str -> {
            setBuildingName(str);
        });
        viewModel.getRelativeTimeSpanStringLiveData().observe(this.getViewLifecycleOwner(), str -> {
            setTimeSpan(str);
        });
        viewModel.getDistanceLiveData().observe(this.getViewLifecycleOwner(), str -> {
            setDistance(str);
        });
    }

    private void moveMapToZone(MercatorZone mercatorZone) {
        // Camera follow is switched off before the move so the camera stays on the item's zone
        // instead of following the user.
        mapUiApi.getMapApi().setCameraFollowUser(false);
        UpdateMapEvent updateMapEvent = new UpdateMapEvent();
        updateMapEvent.setDuration(0.3f);
        updateMapEvent.setNewMapPos(mercatorZone);
        mapUiApi.getMapApi().onUpdateMapEvent(updateMapEvent);
    }

    private void onNavigateClicked(MapOverlayItem mapOverlayItem, View view, View v) {
        if (mapOverlayItem == null) {
            return;
        }
        List<ItineraryStop> itineraryStopList = new ArrayList<>();
        // The route runs from the user's current location to the item, in that order.
        itineraryStopList.add(ItineraryStop.createFromMyLocation(view.getResources()));
        itineraryStopList.add(ItineraryStop.createFromMapOverlayItem(mapOverlayItem));

        // Disabled to block repeated requests while one is pending; onRoutingFinished re-enables
        // it.
        binding.btnNavigate.setEnabled(false);
        mapViewModel.requestRouting(itineraryStopList, this::onRoutingFinished);
    }

    private void onRoutingFinished(Void unused) {
        // Re-enables navigation when the request completes; the null check keeps the callback from
        // touching a layout that was never inflated.
        if (binding != null) {
            binding.btnNavigate.setEnabled(true);
        }
    }

    private void onRoutingRequestError(ConsumableEvents.Event event) {
        if (event == null) {
            return;
        }
        // The payload is cast to RouteRequestError; a null payload ends handling.
        MapViewModel.RouteRequestError routeRequestError = (MapViewModel.RouteRequestError) event.get();
        if (routeRequestError == null) {
            return;
        }
        // Only the unknown-user-position error is handled, and only when a parent handler was
        // attached; other error types get no UI from this fragment.
        if (routeRequestError.errorType == CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING &&
                routingErrorHandler != null) {

            CppRouteResponse.SDKErrorType sdkErrorType = routeRequestError.errorType;
            int buildingId = mapApi.getSelectedLocation().getBuildingId();
            int propertyId = mapApi.getSelectedLocation().getPropertyId();

            // With a building selected, nearby entities from assisted positioning are offered. A
            // null list falls back to all search entities of the property, while an empty distance
            // vector shows nothing. When buildingId is -1, the property list is used directly.
            if (buildingId != -1) {
                SelectNearbyEntityList entities = ((CalvitiaCoreApi) coreApi).assistedPositioning().getSelectNearbyEntityList(buildingId);
                if (entities != null) {
                    if (entities != null) {
                        EntityZoneDistanceVector vector = entities.getEntityZoneDistances();
                        if (vector != null && !vector.isEmpty()) {
                            // Each native distance entry is wrapped in EntityZoneDistance before
                            // LocationChooserDialog turns the list into chooser rows.
                            List<LocationChooserModel> itemList = LocationChooserDialog.from(vector.stream().map(e -> new EntityZoneDistance(e)).collect(Collectors.toList()), coreApi);
                            showLocationChooser(itemList, sdkErrorType);
                        }
                    }
                } else {
                    showPropertyLocations(propertyId, sdkErrorType);
                }
            } else {
                showPropertyLocations(propertyId, sdkErrorType);
            }
        }
    }

    private void onAddToItineraryClicked(MapOverlayItem mapOverlayItem, View v) {
        if (mapOverlayItem == null) {
            return;
        }
        // Passes the item as a single itinerary stop to the shared MapViewModel; no routing is
        // requested here.
        mapViewModel.onAddToItineraryClicked(ItineraryStop.createFromMapOverlayItem(mapOverlayItem));
    }

    private void setTitleText(String str) {
        binding.tvTitle.setText(str);
    }

    private void setBuildingName(String buildingName) {
        // Null or empty hides the subtitle row instead of leaving a blank line.
        if (TextUtils.isEmpty(buildingName)) {
            binding.tvSubtitle1.setVisibility(View.GONE);
        } else {
            binding.tvSubtitle1.setVisibility(View.VISIBLE);
            binding.tvSubtitle1.setText(buildingName);
        }
    }

    private void setTimeSpan(String timeSpan) {
        binding.tvSubTitle2b.setText(timeSpan);
    }

    private void setDistance(String distance) {
        // The posted text already carries units from the view model and becomes the single
        // argument of distance_1arg; null or empty hides the row.
        if (!TextUtils.isEmpty(distance)) {
            String distanceWithUnits = String.format(Locale.getDefault(), getString(R.string.distance_1arg), distance);
            binding.tvSubTitle2a.setVisibility(View.VISIBLE);
            binding.tvSubTitle2a.setText(distanceWithUnits);
        } else {
            binding.tvSubTitle2a.setVisibility(View.GONE);
        }
    }

    private void showPropertyLocations(int propertyId, CppRouteResponse.SDKErrorType sdkErrorType) {
        // Loads the property's search entities asynchronously; the chooser opens from the
        // callback.
        coreApi.propertyManager().getSearchEntityListByPropertyId(propertyId, searchEntityList ->
                onLocationsLoaded(sdkErrorType, searchEntityList));
    }

    private void onLocationsLoaded(CppRouteResponse.SDKErrorType sdkErrorType, List searchEntityList) {
        // Converts the loaded entities to chooser rows and shows them with the error type that
        // started the lookup.
        List<LocationChooserModel> itemList = LocationChooserDialog.from(searchEntityList);
        showLocationChooser(itemList, sdkErrorType);
    }

    private void showLocationChooser(List<LocationChooserModel> itemList, CppRouteResponse.SDKErrorType sdkErrorType) {
        // No dialog is shown for a null or empty list.
        if (itemList == null || itemList.isEmpty()) {
            return;
        }
        LocationChooserDialog locationChooserDialog = (LocationChooserDialog) getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG);
        // The tag lookup stops a second routing error from stacking another chooser while one is
        // showing; in that case the new list is not applied.
        if (locationChooserDialog == null) {
            locationChooserDialog = LocationChooserDialog.newInstance(coreApi, sdkErrorType, new LocationChooserDialog.EventListener() {
                // Makes the chosen zone the assisted position, then routes from it. The target is
                // the selected entity if there is one, else the selected tag. Otherwise the zone
                // becomes the itinerary's start and the whole itinerary is processed.
                @Override
                public void onLocationSelected(EntityZone selectedEntityZone) {
                    // pass the selected location to CoreApi
                    ((CalvitiaCoreApi) coreApi)
                            .assistedPositioning()
                            .setAssistPosSelectedNearbyEntity(selectedEntityZone);

                    final Tag startTag = new Tag("default", getString(R.string.startLocation), selectedEntityZone.getLocation());
                    // Flagged as a start point before it is used in any of the three branches
                    // below.
                    startTag.setSetAsStartPoint(true);

                    if (mapViewModel.getSelectedEntity() != null) {
                        List<ItineraryStop> itineraryStopList = new ArrayList<>();
                        itineraryStopList.add(ItineraryStop.createFromTag(startTag));
                        itineraryStopList.add(ItineraryStop.createFromSearchEntity(mapViewModel.getSelectedEntity().getSearchEntity()));
                        // No completion callback is passed, so this request leaves the navigate
                        // button state unchanged.
                        mapViewModel.requestRouting(itineraryStopList, null);
                    } else if (mapViewModel.getSelectedTag() != null) {
                        List<ItineraryStop> itineraryStopList = new ArrayList<>();
                        itineraryStopList.add(ItineraryStop.createFromTag(startTag));
                        itineraryStopList.add(ItineraryStop.createFromTag(mapViewModel.getSelectedTag()));
                        mapViewModel.requestRouting(itineraryStopList, null);
                    } else {
                        mapViewModel.setStartTagToItinerary(startTag);
                        mapViewModel.processItineraryNavigationRequest();
                    }
                }

                @Override
                public void onSelectLocationManually() {
                    if (routingErrorHandler != null) {
                        // The parent handles manual location choice and then opens
                        // EntityDetailFragment.
                        routingErrorHandler.onShowChooseMercatorThenLaunchFragment(EntityDetailFragment.class);
                    }
                }
            });
            locationChooserDialog.setLocations(itemList);
            locationChooserDialog.show(getChildFragmentManager(), LocationChooserDialog.TAG);
        }
    }

    /**
     * Host hooks called from this fragment's onResume and onStop.
     */
    public interface Listener {
        void onResume();
        void onStop();
    }
}
