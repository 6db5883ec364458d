/*
 * Lists floors in a RecyclerView, one row per floor, and reports the tapped floor to a listener.
 * Each row is bound from the list given at construction, which is kept as passed rather than
 * copied, so the rows show the caller's list; the row label comes from nameOf, and a tap looks up
 * the floor by the row's current position.
 */
package com.calvitia.ui.map.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.databinding.FloorChooserOptionItemBinding;

import java.util.ArrayList;
import java.util.List;

/** The floors to choose from, one row each (long name, else short name); a tap reports the floor. */
public class FloorChooserAdapter extends RecyclerView.Adapter<FloorChooserAdapter.ViewHolder> {

    /** Hears the floor picked. */
    public interface Listener {
        void onFloorSelected(FloorInfo floorInfo);
    }

    private final List<FloorInfo> floors;
    private final Listener listener;

    public FloorChooserAdapter(List<FloorInfo> floors, Listener listener) {
        // A null list becomes an empty one, so getItemCount and binding never see null.
        this.floors = floors == null ? new ArrayList<>() : floors;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(FloorChooserOptionItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FloorInfo floor = floors.get(position);
        holder.binding.tvFloorName.setText(nameOf(floor));
        holder.binding.getRoot().setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind time, so a row that has moved
            // or been rebound reports the floor now under it; NO_POSITION means the row is leaving
            // the list, and the tap is dropped.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onFloorSelected(floors.get(pos));
            }
        });
    }

    @Override
    public int getItemCount() {
        return floors.size();
    }

    static String nameOf(FloorInfo floor) {
        // Empty covers both null and "": a floor with long name "" and short name "L2" shows "L2".
        return !TextUtils.isEmpty(floor.getLongName()) ? floor.getLongName() : floor.getShortName();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final FloorChooserOptionItemBinding binding;

        ViewHolder(FloorChooserOptionItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
