/*
 * Hosts navigation mode: it holds the top and bottom panel fragments, starts map navigation from
 * the last routing response and passes navigation callbacks on to the panels. onViewCreated stops
 * the map from following the user and builds both panels. Once the view lifecycle reaches STARTED,
 * showNavigationUi commits the panels and starts observing routing responses. Each successful
 * response calls mapApi.startNavigation with a callback that forwards route recalculation,
 * instructions and progress. On arrival, the callback loads the destination instructions and shows
 * a reached-destination dialog. onResume turns map entity selection off, and onDestroy stops
 * navigation, shuts down text-to-speech, turns selection back on and notifies the listener.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RouteUserProgress;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.NavigationModeFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.dialog.ReachedDestinationOnMapFragment;
import com.calvitia.ui.map.routing.preview.RoutePreviewFragment;
import com.calvitia.ui.utils.helpers.TextToSpeechHelper;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

public class NavigationModeFragment extends BaseFragment<MapViewModel> {
  public static final String TAG = "NavigationModeFragment";
  private Listener listener;
  private MapUiApi mapUiApi;
  private MapApi mapApi;
  /**
   * Both panel references are cleared in onDestroy, and every callback checks for null, so
   * callbacks that arrive later skip the panels.
   */
  private NavigationModeTopFragment topFragment;
  private NavigationModeBottomFragment bottomFragment;
  private NavigationModeFragmentBinding binding;

  public interface Listener {
    void onNavigationModeCreated();
    void onNavigationModeDestroyed();
  }

  public NavigationModeFragment() {
    // Required empty public constructor
  }

  /**
   * The listener is set only here, so it is null when the fragment is recreated through the empty
   * constructor.
   */
  public static NavigationModeFragment newInstance(Listener listener) {
    Bundle args = new Bundle();

    NavigationModeFragment fragment = new NavigationModeFragment();
    fragment.listener = listener;
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    if (context instanceof CalvitiaMapUiApiProvider) {
      // Good
    } else {
      throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
    }
  }

  @Override
  public void createViewModel() {
    // Kept for onDestinationReached, which reaches the core API through it.
    this.mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
    ViewModelProvider.Factory viewModelFactory = MapViewModel.createProvider(
        requireActivity().getApplication(),
        ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi()
    );
    mViewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel.class);
    // mapApi is taken from the view model here, while the bottom panel takes it from MapUiApi.
    this.mapApi = mViewModel.getMapApi();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    binding = DataBindingUtil
        .inflate(inflater, R.layout.navigation_mode_fragment, container, false);
    return binding.getRoot();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before any view exists, and is skipped after recreation because the listener is then
    // null.
    if (this.listener != null) {
      this.listener.onNavigationModeCreated();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Stops the camera from following the user for the whole of navigation mode.
    mapApi.getCalvitiaMapManager().stopFollowingUser();

    this.topFragment = NavigationModeTopFragment.newInstance();
    this.bottomFragment = NavigationModeBottomFragment.newInstance(new NavigationModeBottomFragment.Listener() {
      @Override
      public void onExitButtonClicked() {
        // Pops every back-stack entry down to and including the one named TAG; onDestroy then does
        // the teardown.
        getParentFragmentManager().popBackStackImmediate(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
    });

    if (getView() != null) {

      // Attach the top and bottom panels once the view lifecycle owner is available.
      // LiveData delivers only to active observers, so this runs once the view lifecycle reaches
      // STARTED, the state showNavigationUi checks.
      this.getViewLifecycleOwnerLiveData().observe(getViewLifecycleOwner(), (LifecycleOwner lifecycleOwner)-> {
        showNavigationUi(view, lifecycleOwner);
      });
    }
  }

  private void showNavigationUi(View view, LifecycleOwner lifecycleOwner) {
    // getViewLifecycleOwnerLiveData emits null once the view is destroyed, and nothing is attached
    // then.
    if (lifecycleOwner == null) {
      return;
    }

    if (getViewLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      FragmentManager fragmentManager = NavigationModeFragment.this.getChildFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
          .replace(R.id.navigation_mode_top_fragment_container, this.topFragment)
          .replace(R.id.navigation_mode_bottom_fragment_container, this.bottomFragment);

      // commitNow attaches the panels at once, so their fragments are in place before the routing
      // observer below can deliver a response.
      fragmentTransaction.commitNow();

      // Each response emitted while the view is active, including the current one delivered on
      // subscribing, calls startNavigation again.
      mViewModel.getLastRoutingResponseLiveData().observe(getViewLifecycleOwner(), routingResponse -> {
        onRoutingResponse(routingResponse);
      });

      // Keeps the screen awake only while this view is shown.
      view.setKeepScreenOn(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Selection is turned off each time the fragment resumes and turned back on only in onDestroy,
    // not on pause.
    this.mapApi.enableEntitySelection(false);
  }

  @Override
  public void onDestroy() {
    this.mapApi.stopNavigation();
    TextToSpeechHelper.getInstance().shutdown();
    this.mapApi.enableEntitySelection(true);
    if (this.listener != null) {
      this.listener.onNavigationModeDestroyed();
    }
    // Dropping the panels here makes late navigation callbacks skip them through their null
    // checks.
    this.topFragment = null;
    this.bottomFragment = null;

    super.onDestroy();
  }

  private void onRoutingResponse(RoutingResponse response) {
    // An unsuccessful response or one without a route starts nothing.
    if (response == null || !response.isSuccessful() || response.getCurRoute() == null) {
      return;
    }

    Route route = response.getCurRoute();
    mapApi.startNavigation(route, new RoutingStatusCallback() {
      @Override
      public void onRoutingStatus(boolean isNavigatingTheRoute, Route route) {
      }

      @Override
      public void onRouteRecalculation(Route newRoute) {
        if (topFragment != null) {
          topFragment.onRouteRecalculation(newRoute);
        }
      }

      @Override
      public void onRouteInstruction(RouteNode currPathNode, RouteNode nextPathNode) {
        if (topFragment != null) {
          topFragment.updateInstruction(currPathNode);
          topFragment.updateNextNodeInstruction(currPathNode, nextPathNode);
        }
      }

      @Override
      public void onUserProgressAlongRoute(RouteUserProgress routeUserProgress) {
        if (topFragment != null) {
          // The top panel gets the distance and time to the next key point, and the bottom panel
          // gets them to the end of the route.
          topFragment.updateDistanceTimeToNextKeyPoint(routeUserProgress.getDistanceTimeToNextKeyPoint());
        }

        if (bottomFragment != null) {
          bottomFragment.updateDistanceTimeToEndOfRoute(routeUserProgress.getDistanceTimeToEndOfRoute());
        }
      }

      @Override
      public void onRouteSegmentReached(RouteSegment segment, List<RouteSegment> passedSegments, List<RouteSegment> remainingSegments) {
      }

      @Override public void onDestinationReached(Waypoint waypoint) {
        // The waypoint's name is the fallback message if no instruction matches.
        final String endMsg = waypoint.getName();
        try {
          // AtomicReference lets the lambda set the message. It stays the destination's name when no
          // building or entity matches.
          AtomicReference<String> reachedDestinationMessage = new AtomicReference<>(endMsg);
          ((CalvitiaCoreApi) mapUiApi.getMapApi().getCoreApi()).getMetadataRepository().loadPropertyDestinationInstructions(mapUiApi.getMapApi().getSelectedPropertyId(), true,
              (CompletableFuture<Cms.DestinationInstructionsResponse> destinationInstructionsFuture) -> {
                try {
                  // get() waits for the future. A failed load yields null, so the destination's
                  // name is shown instead.
                  destinationInstructionsFuture = destinationInstructionsFuture.exceptionally(throwable -> null);
                  if (destinationInstructionsFuture.get() != null &&
                      destinationInstructionsFuture.get().getBuildingRoutingMessages() != null &&
                      waypoint.getEntityZones() != null &&
                      !waypoint.getEntityZones().isEmpty()) {
                    // Takes any building entry whose id equals the waypoint's building, then a
                    // message whose entity id equals the first entity zone's id. For example,
                    // building 4 with first zone entity 17 uses the end message for entity 17 in
                    // building 4's list.
                    destinationInstructionsFuture.get().getBuildingRoutingMessages().stream()
                        .filter(buildingMessage -> buildingMessage.getBuildingId() == waypoint.getBuildingId())
                        .findAny()
                        .ifPresent(buildingRoutingMessages -> buildingRoutingMessages.getRoutingMessages().stream()
                            .filter(routingMessage -> routingMessage.getEntityId() == waypoint.getEntityZones().stream().findFirst().get().getEntityId())
                            .findAny()
                            .ifPresent(routingMessages -> {
                              reachedDestinationMessage.set(routingMessages.getEndMsg());
                            }));
                  }

                  // When detached, only the view model is told; speech and the dialog need a
                  // context and a fragment manager.
                  if (!isAdded()) {
                    mViewModel.onDestinationReached(waypoint);
                    return;
                  }

                  TextToSpeechHelper.getInstance().say(getContext(), getString(R.string.reached_destination_message));
                  TextToSpeechHelper.getInstance().shutdown();


                  final FragmentManager fragmentManager = getChildFragmentManager();
                  final Fragment tag = fragmentManager.findFragmentByTag(ReachedDestinationOnMapFragment.TAG);
                  // Skips showing a second dialog while one with the same tag is already added.
                  if (tag == null || !tag.isAdded()) {
                    final ReachedDestinationOnMapFragment reachedDestinationOnMapFragment = ReachedDestinationOnMapFragment.newInstance(
                        reachedDestinationMessage.get(),
                        10000L,
                        this::returnToRoutePreview);

                    // Showing after state is saved would throw, so the dialog is skipped then, but
                    // the view model is still told below.
                    if (!fragmentManager.isStateSaved()) {
                      reachedDestinationOnMapFragment.show(fragmentManager, ReachedDestinationOnMapFragment.TAG);
                    }
                  }
                  mViewModel.onDestinationReached(waypoint);
                } catch (InterruptedException | ExecutionException e) {
                  e.printStackTrace();
                }
              });
        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException e) {
          e.printStackTrace();
        }
      }

      private void returnToRoutePreview() {
        // Popping after state is saved would throw, so the dialog's callback does nothing then.
        if (!getParentFragmentManager().isStateSaved()) {
          // Pops back to and including the entry named with RoutePreviewFragment.TAG, which also
          // removes navigation mode.
          getParentFragmentManager().popBackStackImmediate(RoutePreviewFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
      }
    });
  }
}
