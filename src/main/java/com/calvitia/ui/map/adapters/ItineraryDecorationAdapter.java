/*
 * Draws the marker column beside the itinerary. It holds only a row count, set through setSize;
 * each bound row takes its marker from markerOf and shows the connecting lines above and below,
 * except at the column's ends.
 */
package com.calvitia.ui.map.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapItineraryDecorationItemBinding;
import com.calvitia.ui.map.MapViewModel;

/**
 * The column beside the itinerary's stops: one marker per stop (the start's, a stop's, the final
 * destination's) joined by a line between consecutive stops.
 */
public class ItineraryDecorationAdapter extends RecyclerView.Adapter<ItineraryDecorationAdapter.ViewHolder> {

    private final MapViewModel viewModel;
    private int size;

    public ItineraryDecorationAdapter(MapViewModel viewModel) {
        this.viewModel = viewModel;
    }

    /** As many rows as the itinerary has stops. */
    public void setSize(int size) {
        // Negative counts are clamped to zero, so getItemCount never reports fewer than no rows.
        this.size = Math.max(0, size);
        notifyDataSetChanged();
    }

    /** The marker drawn for the row. */
    public int markerOf(int position) {
        // The start check comes first, so with a single stop row 0 shows the start marker, not the
        // destination marker.
        if (position == 0) {
            return R.drawable.ic_itinerary_start;
        }
        // With size 3, row 1 gets the stop marker and row 2 gets the destination marker.
        return position == size - 1 ? R.drawable.ic_map_destination : R.drawable.ic_itinerary_stop;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(MapItineraryDecorationItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.binding.ivStopMarker.setImageResource(markerOf(position));
        // Hiding the outer half-lines on the first and last rows leaves lines only between
        // consecutive markers, and a single row shows neither; INVISIBLE, unlike GONE, keeps their
        // space in the layout.
        holder.binding.vLineAbove.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        holder.binding.vLineBelow.setVisibility(position == size - 1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return size;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MapItineraryDecorationItemBinding binding;

        ViewHolder(MapItineraryDecorationItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
