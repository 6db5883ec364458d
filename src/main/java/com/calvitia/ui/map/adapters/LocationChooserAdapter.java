/*
 * Lists places the user can choose as their location and filters them by a typed query. The
 * constructor copies the given places into a fixed master list, while shown holds what the rows
 * display: it starts as that master list and is replaced by each filter result. Binding fills in
 * the name and a detail line, which is the category when there is one, else a building and floor
 * label built through the CoreApi building manager. A tap reports the property, building, floor
 * and entity ids of the bound place.
 */
package com.calvitia.ui.map.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.databinding.LocationChooserOptionItemBinding;
import com.calvitia.ui.models.internal.LocationChooserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places to choose the user's location from: name, then category or "building, floor". The
 * filter keeps the places whose name or category contains the query (case-insensitive); a tap
 * reports the place's ids.
 */
public class LocationChooserAdapter extends RecyclerView.Adapter<LocationChooserAdapter.ViewHolder> implements Filterable {

    /** Hears the place picked. */
    public interface EventListener {
        void onLocationSelected(int property, int building, int floor, int entityId);
    }

    private final CoreApi coreApi;
    private final List<LocationChooserModel> locations;
    private List<LocationChooserModel> shown;
    private final EventListener listener;

    public LocationChooserAdapter(CoreApi coreApi, List<LocationChooserModel> locations, EventListener listener) {
        this.coreApi = coreApi;
        // The copy keeps the master list from changing along with the caller's list, so every
        // filter starts from the places given here.
        this.locations = locations == null ? new ArrayList<>() : new ArrayList<>(locations);
        // Until a filter publishes, shown and locations are the same list.
        this.shown = this.locations;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LocationChooserOptionItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationChooserModel location = shown.get(position);
        holder.binding.tvLocationName.setText(location.getEntityName());
        // An empty category falls back to the building and floor label; if that is also null, the
        // detail line is hidden on the next line.
        String detail = !TextUtils.isEmpty(location.getCategoryName()) ? location.getCategoryName() : regionOf(location);
        holder.binding.tvLocationDetail.setText(detail);
        holder.binding.tvLocationDetail.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
        // The listener captures the place bound here; binding again when the row is reused
        // replaces it.
        holder.binding.getRoot().setOnClickListener(v -> {
            if (listener != null) {
                listener.onLocationSelected(location.getPropertyId(), location.getBuildingId(),
                        location.getFloorId(), location.getEntityId());
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    private String regionOf(LocationChooserModel location) {
        // Without a CoreApi, or for an unknown building, no label is built, and the detail line is
        // hidden.
        BuildingInfo building = coreApi == null ? null : coreApi.buildingManager().getBuildingInfo(location.getBuildingId());
        if (building == null) {
            return null;
        }
        FloorInfo floor = building.getFloorInfo(location.getFloorId());
        // The long name is preferred, and the short name is used only when the long name is null.
        String buildingName = building.getLongName() != null ? building.getLongName() : building.getShortName();
        String floorName = floor == null ? null : floor.getLongName() != null ? floor.getLongName() : floor.getShortName();
        // A missing name leaves the other on its own: building "Main" with floor "2" gives "Main,
        // 2", a missing floor gives "Main", and if both are missing the result is null.
        return floorName == null ? buildingName : buildingName == null ? floorName : buildingName + ", " + floorName;
    }

    /** The places matching the query; all of them for an empty query. */
    static List<LocationChooserModel> matching(List<LocationChooserModel> locations, CharSequence query) {
        // A null or blank query returns the master list itself, not a copy, so the adapter shows
        // every place again.
        if (query == null || query.toString().trim().isEmpty()) {
            return locations;
        }
        // Trimming and lower-casing with Locale.ROOT make the match case-insensitive on any device
        // locale: the query " CAFE " becomes "cafe" and matches the name "Main Cafe" or the
        // category "Cafe".
        String q = query.toString().trim().toLowerCase(Locale.ROOT);
        List<LocationChooserModel> result = new ArrayList<>();
        for (LocationChooserModel location : locations) {
            if (contains(location.getEntityName(), q) || contains(location.getCategoryName(), q)) {
                result.add(location);
            }
        }
        return result;
    }

    private static boolean contains(String text, String query) {
        // A null name or category never matches.
        return text != null && text.toLowerCase(Locale.ROOT).contains(query);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<LocationChooserModel> found = matching(locations, constraint);
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces shown as a whole, and every row is redrawn.
                shown = (List<LocationChooserModel>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LocationChooserOptionItemBinding binding;

        ViewHolder(LocationChooserOptionItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
