/*
 * Backs the header pager of route cards, binding one Route per page. setItems swaps in the
 * caller's list and redraws every page. Each ViewHolder clears its card and then fills in the
 * start name, total distance/time estimate and first segment's floor, but only for a successful
 * route that has segments and an estimate.
 */
package com.calvitia.ui.map.routing.steps;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.StepsHeaderElementBinding;

import java.util.ArrayList;
import java.util.List;

public class StepsHeaderAdapter extends RecyclerView.Adapter<StepsHeaderAdapter.ViewHolder> {
  /**
   * Starts empty, so getItemCount is 0 until setItems is called.
   */
  private List<Route> routes = new ArrayList<>();
  private StepsHeaderElementBinding binding;
  private final Listener listener;

  public StepsHeaderAdapter(Listener listener){
    super();
    this.listener = listener;
  }

  /**
   * Keeps the caller's list reference and rebinds all pages through notifyDataSetChanged.
   */
  public void setItems(List<Route> routes) {

    Integer numberofRoutes = Integer.valueOf(routes.size());
    this.routes = routes;
    notifyDataSetChanged();
  }

  @NonNull
  
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    // Inflated without attaching to the parent, since the RecyclerView adds item views itself.
    this.binding = DataBindingUtil
        .inflate(layoutInflater, R.layout.steps_header_element, parent, false);
    return new ViewHolder(binding, listener);
  }

  @Override
  public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    // The position indexes the list passed to the latest setItems.
    holder.bind(routes.get(position));
  }

  @Override
  public int getItemCount() {
    return routes.size();
  }

  public static class ViewHolder extends RecyclerView.ViewHolder{

    private final StepsHeaderElementBinding binding;
    private final Listener listener;

    public ViewHolder(@NonNull StepsHeaderElementBinding binding, Listener listener) {
      super(binding.getRoot());
      this.binding = binding;
      this.listener = listener;
    }

    /**
     * The card is cleared first, so a failed route, a route without segments or one without an
     * estimate leaves it empty.
     */
    public void bind(Route route) {
      binding.setSelectedRoute(null);
      binding.setDistanceTime(null);
      binding.tvFromDestination.setText("");
      binding.tvSegmentFloor.setText("");

      if (!route.isSuccessful()) {
        return;
      }

      if ((route.getSegments() == null) || route.getSegments().isEmpty()) {
        return;
      }

      // The estimate serves as the card's total distance and time; a null estimate leaves the card
      // blank.
      DistanceTime totalDistanceTime = route.requestEstimate();
      if (totalDistanceTime == null) {
        return;
      }

      // The route is bound only after every check has passed, so partial cards never show.
      binding.setSelectedRoute(route);

      String startName = route.getStartName();
      // An empty start name falls back to the startLocation string resource.
      if (startName.isEmpty()) {
        binding.tvFromDestination.setText(R.string.startLocation);
      } else {
        binding.tvFromDestination.setText(startName);
      }

      binding.setDistanceTime(totalDistanceTime);

      try {
        // Only the first segment's floor is shown. A null floor leaves the floor text empty.
        if ((route.getSegments() != null) && !route.getSegments().isEmpty() && route.getSegments().get(0) != null) {
          String floorNumber = route.getSegments().get(0).getFloorNumber();
          if (floorNumber != null) {
            binding.tvSegmentFloor.setText(floorNumber);
          }
        }
      } catch (IndexOutOfBoundsException ignored) {
        // just in case getSegments().get(0).getFloorNumber() fails.
      }

    }
  }

  /**
   * Returns the same list reference that setItems stored.
   */
  public List<Route> getItems() {
    return routes;
  }

  interface Listener {

  }
}
