package com.calvitia.ui.map.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapItineraryDestinationItemBinding;
import com.calvitia.ui.models.beans.map.ItineraryStop;

import java.util.ArrayList;
import java.util.List;

/**
 * The itinerary's stops: the start (row 0, its own view type, so that drags never mix it with the
 * destinations) and the destinations. A row shows the stop's name, or a hint for an empty stop; a
 * tap asks to choose the stop, the remove button removes it (offered on destinations while more
 * than two stops are listed).
 */
public class ItineraryAdapter extends RecyclerView.Adapter<ItineraryAdapter.ViewHolder> {

    public static final int TYPE_START = 0;
    public static final int TYPE_DESTINATION = 1;

    /** Hears the rows' actions. */
    public interface Listener {
        void onStopRemoved(ItineraryStop stop, int position);

        void onChooseDestinationClicked(ItineraryStop stop, int position);
    }

    private final Listener listener;
    private final List<ItineraryStop> stops = new ArrayList<>();

    public ItineraryAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Shows the given stops (a copy is kept); null shows none. */
    public void updateList(List<ItineraryStop> list) {
        stops.clear();
        if (list != null) {
            stops.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_START : TYPE_DESTINATION;
    }

    /** Whether the row at the position offers to remove its stop. */
    public boolean isRemovable(int position) {
        return position > 0 && stops.size() > 2;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(MapItineraryDestinationItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItineraryStop stop = stops.get(position);
        if (stop.isEmptyStop()) {
            holder.binding.tvStopName.setText("");
            holder.binding.tvStopName.setHint(position == 0 ? R.string.choose_start : R.string.choose_destination);
        } else {
            holder.binding.tvStopName.setText(stop.getName());
        }
        holder.binding.btnRemoveStop.setVisibility(isRemovable(position) ? View.VISIBLE : View.GONE);
        holder.binding.getRoot().setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onChooseDestinationClicked(stops.get(pos), pos);
            }
        });
        holder.binding.btnRemoveStop.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) {
                listener.onStopRemoved(stops.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final MapItineraryDestinationItemBinding binding;

        ViewHolder(MapItineraryDestinationItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
