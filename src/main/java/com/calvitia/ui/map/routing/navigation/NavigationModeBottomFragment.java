/*
 * Shows the bottom panel of navigation mode: a "start to destination" label, the distance and time
 * left, and an exit button whose taps go to a listener. The panel uses the activity-scoped
 * MapViewModel. Once the view exists, the view model's last routing response fills the label and a
 * first estimate for the whole route. After that, the parent pushes progress through
 * updateDistanceTimeToEndOfRoute, which overwrites the distance and time fields. onAttach checks
 * that the hosting activity implements CalvitiaMapUiApiProvider, because createViewModel casts the
 * activity to it.
 */
package com.calvitia.ui.map.routing.navigation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.base.CustomDistanceAndTimeBinder;
import com.calvitia.ui.databinding.NavigationModeBottomFragmentBinding;
import com.calvitia.ui.map.MapViewModel;

public class NavigationModeBottomFragment extends BaseFragment<MapViewModel> {
  public static final String TAG = "NavigationModeBottomFragment";
  private MapApi mapApi;
  private NavigationModeBottomFragmentBinding binding;
  /**
   * Set only through newInstance or setListener and not kept in the arguments, so it is null after
   * the system recreates the fragment, and exit taps then do nothing.
   */
  private Listener listener;
  /**
   * Holds the last route that passed every check in onRoutingResponse.
   */
  private Route route;

  public interface Listener {
    void onExitButtonClicked();
  }

  public NavigationModeBottomFragment() {
    // Required empty public constructor
  }

  public static NavigationModeBottomFragment newInstance(Listener listener) {
    Bundle args = new Bundle();
    NavigationModeBottomFragment fragment = new NavigationModeBottomFragment();
    fragment.setArguments(args);
    fragment.setListener(listener);
    return fragment;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof CalvitiaMapUiApiProvider) {
      // Good
    } else {
      // Failing here, at attach time, is clearer than the ClassCastException the cast in
      // createViewModel would throw later.
      throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
    }
  }

  @Override
  public void createViewModel() {
    CalvitiaMapUiApiProvider provider = (CalvitiaMapUiApiProvider) requireActivity();
    MapUiApi mapUiApi = provider.provideCalvitiaUiApi();
    this.mapApi = mapUiApi.getMapApi();
    ViewModelProvider.Factory viewModelFactory = MapViewModel.createProvider(requireActivity().getApplication(), mapUiApi);
    // Scoping to the activity gives this panel the same MapViewModel instance as
    // NavigationModeFragment, so both see the same routing response.
    mViewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    binding = DataBindingUtil.inflate(inflater, R.layout.navigation_mode_bottom_fragment, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    binding.setLifecycleOwner(getViewLifecycleOwner());

    // Tied to the view lifecycle, so updates stop when the view is destroyed; on becoming active,
    // LiveData also delivers the current response.
    mViewModel.getLastRoutingResponseLiveData().observe(getViewLifecycleOwner(), routingResponse -> {
      onRoutingResponse(routingResponse);
    });

    binding.exitButton.setOnClickListener( (exitButton) -> {
      onExitClicked(exitButton);
    });

    CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ROUTING");
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void onExitClicked(View view) {
    if (listener != null) {
      listener.onExitButtonClicked();
    }
  }

  public void updateDistanceTimeToEndOfRoute(DistanceTime distanceTime) {
    // The parent calls this from navigation callbacks, which can arrive when this panel has no
    // view; the binding would then refer to no visible view.
    if (getView() == null) {
      return;
    }

    if (distanceTime != null) {
      // A distance of zero or less leaves the previous values on screen, so at 0 m the last shown
      // distance and time stay.
      if (distanceTime != null && distanceTime.getDistanceMeters()>0) {
        CustomDistanceAndTimeBinder.loadDistance(binding.tvDistance, distanceTime.getDistanceMeters());
        CustomDistanceAndTimeBinder.loadTime(binding.tvTime, distanceTime.getTimeMinutes());
      }
    }
  }

  private void onRoutingResponse(RoutingResponse response) {
    if (response == null) {
      return;
    }

    Route route = response.getCurRoute();

    if (response == null || !response.isSuccessful() ||
        response.getCurRoute() == null
    ) {
      return;
    }

    this.route = response.getCurRoute();

    // A route with no segments leaves the label and the estimate unchanged.
    if (this.route == null ||
        !this.route.isSuccessful() ||
        this.route.getSegments() == null ||
        this.route.getSegments().isEmpty()
    ) {
      return;
    }

    String startName = route.getStartName();

    // An empty start name falls back to the string resource, so "" and "Lobby" read as
    // "<startLocation text> to Lobby".
    if (startName.isEmpty()) {
      startName = getString(R.string.startLocation);
    }
    String destinationName = route.getDestinationName();
    String routeDest = startName + " to " + destinationName;

    binding.tvDestination.setText(routeDest);

    // This estimate covers the whole route; later progress updates replace it.
    DistanceTime distanceTime = route.requestEstimate();
    if (distanceTime != null) {
      float distance = distanceTime.getDistanceMeters();
      double time = distanceTime.getTimeMinutes();
      CustomDistanceAndTimeBinder.loadDistance(binding.tvDistance, distance);
      CustomDistanceAndTimeBinder.loadTime(binding.tvTime, time);
    }


  }

}
