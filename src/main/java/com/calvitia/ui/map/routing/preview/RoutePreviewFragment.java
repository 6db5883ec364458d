/*
 * Shows a routing result as a preview built from two child fragments: a top pager of alternative
 * routes and a bottom panel for the selected route, whose alerts go up to the parent fragment. The
 * response and listener are set directly by newInstance, while the optional labels travel as Gson
 * JSON in the arguments. onResume builds both children and swaps them in once the view lifecycle
 * owner is at least STARTED; route changes in the top pager switch the map route and replace the
 * bottom panel. While shown, map entity selection and camera following of the user are turned off;
 * routes are cleared and these settings restored in onDestroyView and onDestroy.
 */
package com.calvitia.ui.map.routing.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.MapRoutePreviewFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.RoutingErrorHandler;
import com.calvitia.ui.map.ShowAlertsListListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RoutePreviewFragment extends BaseFragment<MapViewModel> implements ShowAlertsListListener {

  public final static String TAG = RoutePreviewFragment.class.getSimpleName();

  private static final String ARG_OPTIONS = "ARG_OPTIONS";

  private MapRoutePreviewFragmentBinding binding;

  private RoutingResponse routingResponse;
  /**
   * Holds null labels by default and is replaced in onCreate only when the arguments carry parsed
   * options.
   */
  private Options options = new Options();

  private ShowAlertsListListener alertsListListener;
  private RoutingErrorHandler routingErrorHandler;
  private Listener listener;

  private MapApi mapApi;
  /**
   * Captured in onViewCreated before following is stopped, so onDestroyView restarts following
   * only if it was on.
   */
  private boolean wasFollowingUser;

  public static RoutePreviewFragment newInstance(RoutingResponse response, Listener listener) {
    return newInstance(null, response, listener);
  }

  /**
   * Only the options go into the Bundle; the response and listener are plain fields, so after
   * system recreation both are null, which makes onCreate pop the back stack and onResume return
   * early.
   */
  public static RoutePreviewFragment newInstance(@Nullable Options options,
      RoutingResponse response, Listener listener) {
    RoutePreviewFragment instance = new RoutePreviewFragment();

    instance.routingResponse = response;
    instance.listener = listener;

    Bundle args = new Bundle();
    if (options != null) {
      args.putString(ARG_OPTIONS, new Gson().toJson(options));
    }
    instance.setArguments(args);

    return instance;
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    // Fails at attach time because createViewModel casts the activity to this provider.
    if (!(context instanceof CalvitiaMapUiApiProvider)) {
      throw new IllegalStateException(
          "activity must implement " + CalvitiaMapUiApiProvider.class);
    }

    // The parent must receive alert lists; the message names the parent's class when there is a
    // parent, otherwise it names only the interface.
    if (!(getParentFragment() instanceof ShowAlertsListListener)) {
      String msg = "Parent fragment must implement " + ShowAlertsListListener.class
          .getSimpleName();
      if (getParentFragment() != null) {
        msg = getParentFragment().getClass().getSimpleName() + " must implement " +
            ShowAlertsListListener.class.getSimpleName();
      }
      throw new IllegalStateException(msg);
    }

    alertsListListener = (ShowAlertsListListener) getParentFragment();
    // The error handler is optional and is assigned only when the parent implements it.
    if (getParentFragment() instanceof RoutingErrorHandler) {
      routingErrorHandler = (RoutingErrorHandler) getParentFragment();
    }
  }

  @Override
  public void createViewModel() {
    MapUiApi api = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
    ViewModelProvider.Factory mVmFactory = MapViewModel.createProvider(requireActivity().getApplication(), api);
    // Scoped to the activity, so this fragment shares the MapViewModel instance with other
    // fragments of the same activity; mapApi is cached here and used by the lifecycle methods
    // below.
    mViewModel = new ViewModelProvider(requireActivity(), mVmFactory).get(MapViewModel.class);
    mapApi = mViewModel.getMapApi();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      String opts = args.getString(ARG_OPTIONS, null);
      // With no options in the arguments the string is null and Gson returns null, so the default
      // Options are kept.
      Options options = new Gson().fromJson(opts, Options.class);
      if (options != null) {
        this.options = options;
      }
    }

    // A null listener means this instance was recreated without newInstance's fields, so it
    // removes itself instead of showing an empty preview.
    if (listener != null) {
      listener.onRoutePreviewCreated();
    } else {
      getParentFragmentManager().popBackStack();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    binding = DataBindingUtil
        .inflate(inflater, R.layout.map_route_preview_fragment, container, false);
    return binding.getRoot();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Selection stays disabled until onDestroy re-enables it.
    mapApi.enableEntitySelection(false);

    RoutingResponse response = this.routingResponse;
    // Without a response or with zero routes no child fragments are created.
    if (response == null || response.getRoutes().isEmpty()) {
      return;
    }

    mViewModel.setLastRoutingResponseLiveData(response);

    RoutePreviewTopFragment topFrag = RoutePreviewTopFragment
        .newInstance(response, new RoutePreviewTopFragment.Listener() {
          @Override
          public void onRouteChanged(int index, Route route) {
            if (index == 0) {
              mViewModel.getRoutingStartMsg();
            }
            mapApi.switchRoute(route);

            // Each route change builds a new bottom panel for that route; its alerts go straight
            // to the parent listener.
            RoutePreviewBottomFragment frag =
                RoutePreviewBottomFragment.newInstance(route, routeAlertInfos -> {
                  showAlerts(routeAlertInfos);
                });
            if (getView() != null) {
              // The replacement waits for the view lifecycle owner and then commits only if it is
              // at least STARTED.
              getViewLifecycleOwnerLiveData()
                  .observe(getViewLifecycleOwner(), lifecycleOwner -> {
                    replaceBottomFragment(frag, lifecycleOwner);
                  });
            }
          }

          private void showAlerts(List<String> alerts) {
            alertsListListener.showAlertsList(alerts);
          }

          private void replaceBottomFragment(RoutePreviewBottomFragment fragment,
              LifecycleOwner lco) {
            if (lco == null) {
              return;
            }
            if (lco.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
              getChildFragmentManager()
                  .beginTransaction()
                  .replace(R.id.route_preview_bottom_fragment_container, fragment)
                  .commit();
            }
          }

          @Override
          public void onSegmentChange(RouteSegment segment, int currentSegmentIndex) {
            mapApi.switchRouteSegment(segment);
          }

          @Override
          public void onCloseInstructionsButtonClicked() {
            // Sets drop duplicates, so each property and building is cleared once even when
            // several segments or routes share it; for example two routes both passing through
            // building 5 lead to one clearBuildingRoutes(5) call.
            Set<Integer> propertyIds = new HashSet<>();
            Set<Integer> buildingIds = new HashSet<>();

            response.getRoutes().forEach(route -> collectIds(propertyIds, buildingIds, route));

            propertyIds.forEach(propertyId -> clearPropertyRoutesOf(propertyId));
            buildingIds.forEach(buildingId -> clearBuildingRoutesOf(buildingId));
          }

          private void collectIds(
              Set<Integer> propertyIds, Set<Integer> buildingIds, Route route) {
            route.getSegments().forEach(
                segment -> collectSegmentIds(propertyIds, buildingIds, segment));
          }

          private void collectSegmentIds(
              Set<Integer> propertyIds, Set<Integer> buildingIds, RouteSegment segment) {
            propertyIds.add(segment.getPropertyId());
            buildingIds.add(segment.getBuildingId());
          }

          private void clearPropertyRoutesOf(Integer propertyId) {
            mapApi.clearPropertyRoutes(propertyId);
          }

          private void clearBuildingRoutesOf(Integer buildingId) {
            mapApi.clearBuildingRoutes(buildingId);
          }
        });

    // Labels must reach the top fragment before its createViewModel runs, since that is where it
    // copies them into its pager adapter.
    Options options = this.options;
    if (options != null) {
      topFrag.fromLabel(options.fromLabel);
      topFrag.toLabel(options.toLabel);
    }

    // The initial bottom panel shows route 0, matching the page the top pager opens on.
    RoutePreviewBottomFragment btFrag =
        RoutePreviewBottomFragment
            .newInstance(response.getRoutes().get(0), alertsList -> {
              forwardAlertsList(alertsList);
            });
    // Deferred through the view lifecycle owner so the child transaction runs only when that owner
    // is at least STARTED.
    if (getView() != null && getViewLifecycleOwner() != null) {
      getViewLifecycleOwnerLiveData()
          .observe(getViewLifecycleOwner(), lifecycleOwner -> {
            replaceRouteFragments(topFrag, btFrag, lifecycleOwner);
          });
    }
  }

  @Override
  public void onDestroy() {
    // Undoes the onResume setup: all routes leave the map and entity selection is turned back on.
    mapApi.clearAllRoutes();
    mapApi.enableEntitySelection(true);

    // listener is set only through newInstance, so it is null after system recreation.
    if (listener != null) {
      listener.onRoutePreviewDestroyed();
    }
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {

    if (wasFollowingUser) {
      mViewModel.getMapApi().getCalvitiaMapManager().startFollowingUser();
    }

    // A null id means no property is selected, so there is nothing extra to clear.
    Number selectedPropertyId = mapApi.getSelectedPropertyId();
    if (selectedPropertyId != null) {
      mapApi.clearPropertyRoutes(selectedPropertyId.intValue());
    }

    super.onDestroyView();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
  }


  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The follow state must be read before following is stopped, otherwise it would always be
    // recorded as off.
    wasFollowingUser = mapApi.isCameraFollowUser();
    mapApi.getCalvitiaMapManager().stopFollowingUser();
  }

  private void forwardAlertsList(List<String> alertsList) {
    alertsListListener.showAlertsList(alertsList);
  }

  /**
   * Both children are replaced in one transaction with commitNow, so they are attached before this
   * method returns; a null owner or one below STARTED skips the swap.
   */
  private void replaceRouteFragments(RoutePreviewTopFragment topFragment,
      RoutePreviewBottomFragment btFragment, LifecycleOwner lco) {
    if (lco == null) {
      return;
    }
    if (lco.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      getChildFragmentManager()
          .beginTransaction()
          .replace(R.id.route_preview_top_fragment_container, topFragment)
          .replace(R.id.route_preview_bottom_fragment_container, btFragment)
          .show(topFragment)
          .show(btFragment)
          .commitNow();
    }
  }

  /**
   * Relays alert lists from child fragments to the parent listener.
   */
  @Override
  public void showAlertsList(List<String> alerts) {
    alertsListListener.showAlertsList(alerts);
  }

  public interface Listener {

    void onRoutePreviewCreated();

    void onRoutePreviewDestroyed();
  }

  public static class Options {

    @Expose
    String fromLabel;
    @Expose
    String toLabel;

    public void setFromLabel(String fromLabel) {
      this.fromLabel = fromLabel;
    }

    public void setToLabel(String toLabel) {
      this.toLabel = toLabel;
    }
  }
}
