/*
 * Shows the itinerary stops and lets the user add, remove, swap, reorder and route them. It also
 * turns routing errors into dialogs or toasts. The fragment needs an activity that provides the
 * map UI API and a parent fragment that handles routing errors, and onAttach checks both. User
 * actions go to the activity-scoped MapViewModel, whose itinerary LiveData comes back through
 * updateStops to refresh the adapter and the decoration list. When routing fails because the
 * user's position is unknown, handleRoutingError builds candidate locations and opens
 * LocationChooserDialog; the picked location becomes the start of a new routing request.
 */
package com.calvitia.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.EntityZoneDistanceVector;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.CalvitiaSdkController;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.MapItineraryFragmentBinding;
import com.calvitia.ui.map.adapters.ItineraryAdapter;
import com.calvitia.ui.map.adapters.ItineraryDecorationAdapter;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.internal.LocationChooserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ItineraryFragment extends BaseFragment<MapViewModel> {

    public static final String TAG = "ItineraryFragment";

    private MapItineraryFragmentBinding binding;
    private ItineraryAdapter itineraryAdapter;
    private ItineraryDecorationAdapter decorationAdapter;
    /**
     * Set in onAttach to the parent fragment and null before that; both places that use it check
     * for null first.
     */
    private RoutingErrorHandler routingErrorHandler = null;
    /**
     * These three API references are fetched in onCreateView, so they stay null until the view has
     * been created.
     */
    private MapApi mapApi;
    private CoreApi coreApi;
    private MapUiApi mapUiApi;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails at attach time because createViewModel and onCreateView later cast the activity to
        // this provider without checking.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
        // Only the RoutingErrorHandler interface is checked; the parent then receives
        // blocking-alert dialogs and manual-location requests.
        if (!(getParentFragment() instanceof RoutingErrorHandler)) {
            throw new IllegalStateException("parent fragment must be " + MapFragment.class.getSimpleName());
        }
        routingErrorHandler = (RoutingErrorHandler) getParentFragment();
    }

    @SuppressWarnings("unused")
    public static ItineraryFragment newInstance() {
        Bundle args = new Bundle();

        ItineraryFragment fragment = new ItineraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createViewModel() {
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(),
                ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi());
        // The activity is the store owner, so every fragment of this activity that requests
        // MapViewModel this way gets the same instance and shares its itinerary state.
        mViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root view itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.map_itinerary_fragment, container, false);
        // Bound LiveData follows the view lifecycle, so it stops updating once the view is
        // destroyed, even while the fragment lives on.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        mapApi = mapUiApi.getMapApi();
        coreApi = mapApi.getCoreApi();

        itineraryAdapter = new ItineraryAdapter(new ItineraryAdapter.Listener() {
            @Override
            public void onStopRemoved(ItineraryStop stop, int position) {
                // The position argument is ignored; the view model removes the stop by its object.
                mViewModel.onStopRemoved(stop);
            }

            @Override
            public void onChooseDestinationClicked(ItineraryStop stop, int position) {
                // This is the same call the add button makes, but with the tapped stop and its row
                // position instead of null and the item count.
                mViewModel.showChooseDestinationSearchDialogFragment(stop, position);
            }
        });

        binding.itinerarySwapButton.setOnClickListener(this::onSwapClicked);
        binding.itineraryAddDestinationButton.setOnClickListener(this::onAddDestinationClicked);
        binding.itineraryRouteOptionsButton.setOnClickListener(this::onRouteOptionsClicked);
        binding.setAdapter(itineraryAdapter);

        decorationAdapter = new ItineraryDecorationAdapter(mViewModel);
        // The decoration list starts with the same count as the stop list, and updateStops resizes
        // it after every change to keep the two counts equal.
        decorationAdapter.setSize(itineraryAdapter.getItemCount());
        binding.itineraryDestinationsDecoration.setAdapter(decorationAdapter);

        // Errors arrive wrapped in events; handleRoutingError unwraps each one and does nothing
        // when the event or its payload is null.
        mViewModel.getRoutingRequestErrorEvent()
                .observe(getViewLifecycleOwner(), this::handleRoutingError);

        binding.itineraryDirectionsButton.setOnClickListener(this::onDirectionsClicked);

        // Adds the drag-to-reorder and swipe-to-remove behaviour defined in the itemTouchHelper
        // field.
        itemTouchHelper.attachToRecyclerView(binding.itineraryDestinations);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ITINERARY");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each emission of the stop list refreshes the adapters through updateStops, and the
        // observer is tied to the view lifecycle.
        mViewModel.getItineraryManager()
                .getItineraryStopsLiveData()
                .observe(getViewLifecycleOwner(), this::updateStops);
    }

    /**
     * Empty placeholder stops are ignored when counting. For example, two filled stops plus one
     * empty slot count as 2 and show the swap button, while three filled stops hide it.
     */
    private void updateStops(List<ItineraryStop> list) {
        List<ItineraryStop> validStops = list.stream()
                .filter(ItineraryFragment::isValidStop)
                .collect(Collectors.toList());
        if (validStops.size() == 2) {
            binding.itinerarySwapButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            binding.itinerarySwapButton.setVisibility(View.INVISIBLE);
        }
        // The adapter receives the full list, empty stops included; only the swap check uses the
        // filtered list.
        itineraryAdapter.updateList(list);
        decorationAdapter.setSize(itineraryAdapter.getItemCount());
    }

    private static boolean isValidStop(ItineraryStop stop) {
        return !stop.isEmptyStop();
    }

    private void onSwapClicked(View view) {
        mViewModel.onSwapItineraryItemsClicked();
    }

    private void onAddDestinationClicked(View view) {
        // The position passed is one past the last row; for example, with three rows it is 3.
        mViewModel.showChooseDestinationSearchDialogFragment(null, itineraryAdapter.getItemCount());
    }

    private void onRouteOptionsClicked(View view) {
        mViewModel.onRouteOptionsButtonClicked();
    }

    private void handleRoutingError(ConsumableEvents.Event event) {
        if (event == null) return;
        MapViewModel.RouteRequestError error = (MapViewModel.RouteRequestError) event.get();
        if (error == null) return;
        // Without a handler, no error is reported at all, not even the toast.
        if (routingErrorHandler != null) {
            // The user's position is unknown, so the user is offered start locations: first the
            // nearby entities of the selected building, otherwise every search entity of the
            // property.
            if (error.errorType == CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING) {
                CppRouteResponse.SDKErrorType errorType = error.errorType;
                int buildingId = mapApi.getSelectedLocation().getBuildingId();
                int propertyId = mapApi.getSelectedLocation().getPropertyId();

                // A building id of -1 skips the building lookup and goes straight to the
                // property-wide list.
                if (buildingId != -1) {
                    SelectNearbyEntityList selectNearbyEntityList = ((CalvitiaCoreApi) coreApi).assistedPositioning().getSelectNearbyEntityList(buildingId);
                    if (selectNearbyEntityList != null) {

                        if (selectNearbyEntityList != null) {
                            final EntityZoneDistanceVector entityZoneDistances = selectNearbyEntityList.getEntityZoneDistances();
                            // When the nearby list exists but holds no zone distances, no dialog
                            // opens and the property list is not tried either.
                            if (entityZoneDistances != null && !entityZoneDistances.isEmpty()) {
                                // Each native distance entry is wrapped in EntityZoneDistance
                                // before it is converted into chooser rows.
                                showLocationChooserDialog(LocationChooserDialog.from(entityZoneDistances.stream()
                                        .map(EntityZoneDistance::new)
                                        .collect(Collectors.toList()), coreApi), errorType);
                            }
                        }
                    } else {
                        showLocationsForProperty(propertyId, errorType);
                    }
                } else {
                    showLocationsForProperty(propertyId, errorType);
                }
            } else if (error.errorType == CppRouteResponse.SDKErrorType.ALERT_BLOCKING_ROUTE) {
                routingErrorHandler.showErrorDialogDueToBlockingAlerts(error.alertsBlockingThisRequest);
            } else {
                // Any other error type is shown to the user only as its message text.
                Toast.makeText(getContext(),
                        error.errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void onDirectionsClicked(View view) {
        // Reads the current stops straight from the itinerary manager; the cast requires the
        // provided MapUiApi to be a CalvitiaSdkController.
        List<ItineraryStop> stops = ((CalvitiaSdkController) mapUiApi).itineraryManager().getItineraryStopsLiveData()
                .getValue();
        // The button stays disabled until onRoutingFinished runs, so repeated taps cannot start
        // overlapping requests.
        binding.itineraryDirectionsButton.setEnabled(false);
        mViewModel.requestRouting(stops, this::onRoutingFinished);
    }

    private void onRoutingFinished(Void nothing) {
        // Reads the field into a local and checks it for null, so a callback that arrives when no
        // binding is set changes nothing.
        MapItineraryFragmentBinding binding = this.binding;
        if (binding == null) return;
        binding.itineraryDirectionsButton.setEnabled(true);
    }

    private void showLocationsForProperty(int propertyId, CppRouteResponse.SDKErrorType errorType) {
        // The chooser opens from the callback, using whatever search entities the property manager
        // passes to it.
        coreApi.propertyManager().getSearchEntityListByPropertyId(propertyId,
                searchEntities -> showLocationChooser(errorType, searchEntities));
    }

    private void showLocationChooser(CppRouteResponse.SDKErrorType errorType, List<SearchEntity> searchEntities) {
        showLocationChooserDialog(LocationChooserDialog.from(searchEntities), errorType);
    }

    /**
     * No dialog opens for a null or empty list.
     */
    private void showLocationChooserDialog(List<LocationChooserModel> locations, CppRouteResponse.SDKErrorType errorType) {
        if (locations == null || locations.isEmpty()) {
            return;
        }

        // Looked up by tag so that a later error does not stack a second chooser; while one is
        // showing, the new locations are dropped.
        LocationChooserDialog dialog = (LocationChooserDialog) getChildFragmentManager()
                .findFragmentByTag(LocationChooserDialog.TAG);

        if (dialog == null) {
            LocationChooserDialog newFragment =
                    LocationChooserDialog.newInstance(coreApi, errorType, new LocationChooserDialog.EventListener() {
                        @Override
                        public void onLocationSelected(EntityZone entityZone) {
                            ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedNearbyEntity(entityZone);

                            // Wraps the picked zone's location in a tag flagged as the start
                            // point, so it can become the first itinerary stop.
                            Tag startPoint = new Tag("default", getString(R.string.startLocation), entityZone.getLocation());
                            startPoint.setSetAsStartPoint(true);

                            // With a selected entity or tag, routes directly from the chosen start
                            // to it; for example, a selected shop gives the two-stop list [start,
                            // shop]. Otherwise the start is put into the existing itinerary, and
                            // the view model processes that itinerary.
                            if (mViewModel.getSelectedEntity() != null) {
                                List<ItineraryStop> stops = new ArrayList<>();
                                stops.add(ItineraryStop.createFromTag(startPoint));
                                stops.add(ItineraryStop.createFromSearchEntity(mViewModel.getSelectedEntity().getSearchEntity()));
                                mViewModel.requestRouting(stops, null);
                            } else if (mViewModel.getSelectedTag() != null) {
                                List<ItineraryStop> stops = new ArrayList<>();
                                stops.add(ItineraryStop.createFromTag(startPoint));
                                stops.add(ItineraryStop.createFromTag(mViewModel.getSelectedTag()));
                                mViewModel.requestRouting(stops, null);
                            } else {
                                mViewModel.setStartTagToItinerary(startPoint);
                                mViewModel.processItineraryNavigationRequest();
                            }

                        }

                        @Override
                        public void onSelectLocationManually() {
                            if (routingErrorHandler != null) {
                                // Passes this fragment's class to the parent handler.
                                routingErrorHandler.onShowChooseMercatorThenLaunchFragment(ItineraryFragment.class);
                            }
                        }
                    });

            // The rows must be set before show, because onCreateView hands this list to the
            // adapter.
            newFragment.setLocations(locations);
            newFragment.show(getChildFragmentManager(), LocationChooserDialog.TAG);
        }
    }

    // Stops can be dragged up and down to reorder them and swiped away to remove them.
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.END) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                    // Moves are applied in the view model one hovered step at a time; for example,
                    // dragging row 0 down over row 1 calls moveItineraryStop(0, 1).
                    final int fromPos = holder.getAdapterPosition();
                    final int toPos = target.getAdapterPosition();
                    // Only items of the same view type at different positions can be swapped.
                    if (holder.getItemViewType() != target.getItemViewType() || fromPos == toPos) {
                        return false;
                    }
                    mViewModel.moveItineraryStop(fromPos, toPos);
                    return true;
                }

                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    int pos = viewHolder.getAdapterPosition();
                    // Swiping is turned off while there are two or fewer rows, so an itinerary
                    // keeps at least two; with three rows each one can be swiped, with two none
                    // can.
                    return pos > itineraryAdapter.getItemCount() || itineraryAdapter.getItemCount() <= 2 ? 0 :
                            super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    int pos = viewHolder.getAdapterPosition();
                    // The row is removed by position in the view model, not directly in the
                    // adapter.
                    mViewModel.swipeItineraryStop(pos);
                }
            });
}
