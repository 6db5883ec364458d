/*
 * Renders the top half of the route preview: a pager with one page per route, a list of the
 * selected route's segments, and an info line naming the segment's building and floor. Selecting a
 * page redraws the segment list, toggles the previous/next arrows and reports the route to the
 * Listener. Selecting a segment updates the info line, switches the map segment and reports it
 * too. fromLabel and toLabel must be called before createViewModel, which copies them into the
 * pager adapter. Tag map pins are hidden while resumed and their prior visibility is restored on
 * pause.
 */
package com.calvitia.ui.map.routing.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.TextUtilsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.FloorVars;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.RoutePreviewTopFragmentBinding;
import com.calvitia.ui.map.MapViewModel;

import java.util.List;
import java.util.Locale;

public class RoutePreviewTopFragment extends BaseFragment<MapViewModel> {

  public final static String TAG = RoutePreviewTopFragment.class.getSimpleName();

  private RoutePreviewTopFragmentBinding binding;

  private RoutingResponse routingResponse;
  private MapUiApi mapUiApi;
  private Listener listener;

  private RoutePreviewTopPagerAdapter pagerAdapter;
  /**
   * Built at construction, but its callback touches binding, mapUiApi and listener, so it must
   * fire only after the view exists and createViewModel has run.
   */
  private final RouteSegmentAdapter segmentAdapter = new RouteSegmentAdapter(
      new RouteSegmentAdapter.Listener() {
        @Override
        public void onSegmentChanged(RouteSegment newSegment, int segmentIndex) {
          String desc = describeSegment(newSegment);

          if (desc.isEmpty()) {
            binding.tvInfo.setVisibility(View.GONE);
          } else {
            binding.tvInfo.setVisibility(View.VISIBLE);
            binding.tvInfo.setText(desc);
          }

          mapUiApi.getMapApi().switchRouteSegment(newSegment);
          listener.onSegmentChange(newSegment, segmentIndex);
        }
      });

  /**
   * The Bundle stays empty; response and listener are held only in fields and are lost if the
   * system recreates this fragment.
   */
  public static RoutePreviewTopFragment newInstance(RoutingResponse routingResponse,
      Listener listener) {

    Bundle args = new Bundle();

    RoutePreviewTopFragment instance = new RoutePreviewTopFragment();
    instance.routingResponse = routingResponse;
    instance.listener = listener;

    instance.setArguments(args);

    return instance;
  }

  /**
   * Boxed so a LiveData holding no value is saved as null and written back unchanged in onPause.
   */
  private Boolean previousTagsMapPinsVisibility;

  private String fromLabel;
  private String toLabel;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (!(context instanceof CalvitiaMapUiApiProvider)) {
      throw new IllegalStateException(
          "activity must implement " + CalvitiaMapUiApiProvider.class);
    }
  }

  @Override
  public void createViewModel() {
    mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();

    ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(), mapUiApi);
    mViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);

    pagerAdapter = new RoutePreviewTopPagerAdapter();
    // Labels are copied once here; later fromLabel/toLabel calls do not reach the adapter.
    pagerAdapter.setLabels(fromLabel, toLabel);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    binding = DataBindingUtil
        .inflate(inflater, R.layout.route_preview_top_fragment, container, false);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    binding.setLifecycleOwner(getViewLifecycleOwner());

    // Both buttons use the same right-pointing arrow; in left-to-right layouts the previous button
    // is turned 180 degrees to point left, in right-to-left layouts the next button is turned
    // instead.
    int direction = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
    boolean ltr = direction == View.LAYOUT_DIRECTION_LTR;
    if (ltr) {
      binding.ibPrev.setImageResource(R.drawable.ic_arrow_right);
      binding.ibPrev.setRotation(180);

      binding.ibNext.setImageResource(R.drawable.ic_arrow_right);
    } else {
      binding.ibNext.setImageResource(R.drawable.ic_arrow_right);
      binding.ibNext.setRotation(180);

      binding.ibPrev.setImageResource(R.drawable.ic_arrow_right);
    }

    // The page listener is registered before the adapter is set.
    binding.viewPagerRoutes.addOnPageChangeListener(pageChangeListener);
    binding.rvSegments.setAdapter(segmentAdapter);
    binding.viewPagerRoutes.setAdapter(pagerAdapter);

    List<Route> routes = routingResponse.getRoutes();

    boolean hasRoutes = !routes.isEmpty();

    pagerAdapter.setItems(routes, mViewModel.getRoutingStartMsg());

    // The next arrow is made visible only for two or more routes; otherwise both arrows keep their
    // visibility from the layout.
    if (routes.size() > 1) {
      binding.ibNext.setVisibility(View.VISIBLE);
    }

    binding.ibPrev.setOnClickListener(v -> {
      onPrevClicked(v);
    });

    binding.ibNext.setOnClickListener(v -> {
      onNextClicked(v);
    });

    if (hasRoutes) {
      // Posted so it runs after the pager is laid out; showFirstRoute fills the segment list
      // itself rather than relying on the page-change callback.
      binding.viewPagerRoutes.post(() -> {
        showFirstRoute(routes);
      });
    }
  }

  private void onPrevClicked(View v) {
    // The position is read at click time and the move is posted; for example, on page 2 a click
    // posts setCurrentItem(1).
    int itemPosition = binding.viewPagerRoutes.getCurrentItem();
    binding.viewPagerRoutes.post(() -> {
      selectPreviousPage(itemPosition);
    });
  }

  private void selectPreviousPage(int itemPosition) {
    // ViewPager clamps the index to the adapter's range, so on page 0 this stays on page 0.
    binding.viewPagerRoutes.setCurrentItem(itemPosition - 1);
  }

  private void onNextClicked(View v) {
    int itemPosition = binding.viewPagerRoutes.getCurrentItem();
    binding.viewPagerRoutes.post(() -> {
      selectNextPage(itemPosition);
    });
  }

  private void selectNextPage(int itemPosition) {
    binding.viewPagerRoutes.setCurrentItem(itemPosition + 1);
  }

  private void showFirstRoute(List<Route> routes) {
    showSegments(routes.get(0).getSegments());
    binding.viewPagerRoutes.setCurrentItem(0);
  }

  private void showSegments(List<RouteSegment> segments) {

    // An empty segment list hides the list and its container and returns, leaving the adapter
    // contents and info text unchanged.
    if (segments.size() > 0) {
      binding.rvSegments.setVisibility(View.VISIBLE);
      binding.clSegmentsContainer.setVisibility(View.VISIBLE);
    } else {
      binding.rvSegments.setVisibility(View.GONE);
      binding.clSegmentsContainer.setVisibility(View.GONE);
      return;
    }

    segmentAdapter.setSegments(segments);

    // The info line describes the first segment until the segment adapter reports another.
    String desc = describeSegment(segments.get(0));

    if (desc.isEmpty()) {
      binding.tvInfo.setVisibility(View.GONE);
    } else {
      binding.tvInfo.setVisibility(View.VISIBLE);
      binding.tvInfo.setText(desc);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Remembers the current pin visibility so onPause can restore it, then hides the pins for the
    // time this fragment is resumed.
    previousTagsMapPinsVisibility = mViewModel
        .getTagsMapPinsVisibilityLiveData()
        .getValue();

    mViewModel.setTagsMapPinsVisibilityLiveData(false);
  }

  @Override
  public void onPause() {
    mViewModel.setTagsMapPinsVisibilityLiveData(previousTagsMapPinsVisibility);

    super.onPause();
  }

  private final ViewPager.OnPageChangeListener pageChangeListener =
      new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
          Route route = pagerAdapter.getItem(position);
          List<RouteSegment> segments = route.getSegments();

          showSegments(segments);

          if (position > 0) {
            binding.ibPrev.setVisibility(View.VISIBLE);
          } else {
            binding.ibPrev.setVisibility(View.INVISIBLE);
          }

          // With 3 pages, position 1 keeps next visible while position 2, the last, hides it;
          // previous is hidden only on position 0.
          if (position < binding.viewPagerRoutes.getAdapter().getCount() - 1) {
            binding.ibNext.setVisibility(View.VISIBLE);
          } else {
            binding.ibNext.setVisibility(View.INVISIBLE);
          }

          listener.onRouteChanged(position, route);
        }
      };

  public void fromLabel(String label) {
    this.fromLabel = label;
  }

  public void toLabel(String label) {
    this.toLabel = label;
  }

  public interface Listener {

    void onRouteChanged(int routeIndex, Route route);

    void onSegmentChange(RouteSegment segment, int segmentIndex);

    void onCloseInstructionsButtonClicked();
  }

  /**
   * Joins the building short name and the floor short name with ", " only when both exist:
   * building "A" on floor "2" gives "A, 2", a floor alone gives "2", and neither gives an empty
   * string, which callers use to hide the info line.
   */
  private String describeSegment(RouteSegment segment) {
    final StringBuilder sb = new StringBuilder();
    BuildingLayers buildingLayers = mapUiApi.getMapApi().getBuildingLayers(segment.getBuildingId());
    BuildingInfo buildingInfo = mapUiApi.getMapApi().getCoreApi().buildingManager()
        .getBuildingInfo(segment.getBuildingId());
    if (buildingInfo != null) {
      sb.append(buildingInfo.getShortName());
    }
    if (buildingLayers != null) {
      FloorLayer floorLayer = buildingLayers.getFloorLayer(segment.getFloorId());
      if (floorLayer != null) {
        FloorVars floorVars = floorLayer.getFloorVars();
        if (floorVars != null) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(floorVars.getShortName());
        }
      }
    }
    return sb.toString();
  }
}
