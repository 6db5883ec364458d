/*
 * Lists floors by short name in a RecyclerView and highlights one selected row. setFloors swaps
 * the list, and selectFloor moves the highlight by notifying the old and new rows, which
 * onBindViewHolder then redraws against selectedPosition. A tapped row highlights itself at once
 * and reports its position and floor to the listener.
 */
package com.calvitia.ui.map.floorselector;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapFloorSelectorItemBinding;

import java.util.ArrayList;
import java.util.List;

final class FloorSelectorAdapter extends RecyclerView.Adapter {

    private final InnerSelectedFloorListener listener;
    /**
     * Starts at 0, so the first floor is highlighted until selectFloor is called, and it becomes
     * -1 when the floor is not in the list.
     */
    private int selectedPosition;
    private List<FloorInfo> floors = new ArrayList<>();

    FloorSelectorAdapter(InnerSelectedFloorListener listener) {
        this.listener = listener;
    }

    public final void setFloors(List<FloorInfo> newFloors) {
        // Equal contents mean no refresh; otherwise the given list itself is kept, not copied.
        if (floors.equals(newFloors)) {
            return;
        }
        floors = newFloors;
        notifyDataSetChanged();
    }

    final void selectFloor(FloorInfo floor) {
        int newPosition = floors.indexOf(floor);
        if (selectedPosition == newPosition) {
            return;
        }

        // The old row is notified before the field changes and the new one after, so both rebind
        // with the new value and only the new row turns blue.
        notifyItemChanged(selectedPosition);
        selectedPosition = newPosition;
        notifyItemChanged(newPosition);
    }

    @Override
    public final int getItemCount() {
        return floors.size();
    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        MapFloorSelectorItemBinding binding =
                DataBindingUtil.inflate(inflater, R.layout.map_floor_selector_item, parent, false);

        return new FloorViewHolder(binding, listener);
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FloorInfo floor = floors.get(position);
        ((FloorViewHolder) holder).bind(floor, selectedPosition);
    }

    static final class FloorViewHolder extends RecyclerView.ViewHolder {

        private final InnerSelectedFloorListener listener;
        MapFloorSelectorItemBinding binding;
        private final Resources resources;

        FloorViewHolder(MapFloorSelectorItemBinding binding, InnerSelectedFloorListener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
            resources = binding.getRoot().getResources();
        }

        final void bind(FloorInfo floor, int selected) {
            binding.selectorItemTitle.setText(floor.getShortName());
            // Compares the row's current position with the adapter's selection, so recycled
            // holders show the right state on every bind.
            setSelectedState(selected == getAbsoluteAdapterPosition());
            binding.getRoot().setOnClickListener(v -> onItemClick(floor, v));
        }

        private void onItemClick(FloorInfo floor, View view) {
            // The adapter's selectedPosition changes only through selectFloor, so the tapped row
            // is highlighted directly here.
            setSelectedState(true);
            int position = getAbsoluteAdapterPosition();
            listener.onFloorSelected(position, floor);
        }

        /**
         * Blue marks the selected floor, black every other floor, and the view's selected flag
         * follows the same choice.
         */
        private void setSelectedState(boolean isSelected) {
            binding.selectorItemTitle.setSelected(isSelected);
            if (isSelected) {
                int color = resources.getColor(R.color.blue, null);
                binding.selectorItemTitle.setTextColor(color);

            } else {
                int color = resources.getColor(R.color.black, null);
                binding.selectorItemTitle.setTextColor(color);
            }
        }
    }

    interface InnerSelectedFloorListener {
        void onFloorSelected(int position, FloorInfo floor);
    }

}
