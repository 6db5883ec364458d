/*
 * Lists the segments of a route, one row per segment showing its floor number and walking time,
 * with dot markers that trace progress up to the selected segment. setSegments replaces the list,
 * resets the selection to the first segment and reports it to the listener. A click on a different
 * row reports that segment, moves the selection and rebinds every row so the dots are recolored.
 * The listener is told of the selection both on load and on each such click.
 */
package com.calvitia.ui.map.routing.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.RoutePreviewTopFragmentItemViewBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Responsible creating routes segment list
 */
public class RouteSegmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keeps the data-binding object so each bind reuses the inflated views without looking them up
     * again.
     */
    static final class SegmentViewHolder extends RecyclerView.ViewHolder {
        private RoutePreviewTopFragmentItemViewBinding binding;

        SegmentViewHolder(RoutePreviewTopFragmentItemViewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }


        public final RoutePreviewTopFragmentItemViewBinding getBinding() {
            return binding;
        }
    }

    public interface Listener {

        void onSegmentChanged(RouteSegment routeSegment, int position);
    }


    private List<RouteSegment> segments;
    private Listener listener;
    /**
     * Index of the chosen segment; rows up to and including it get blue dots.
     */
    private int selectedPosition;

    public RouteSegmentAdapter(Listener listener) {
        this.listener = listener;
        this.segments = new ArrayList<>();
        this.selectedPosition = 0;
    }

    /**
     * The list must hold at least one segment, because the first one is reported to the listener
     * before the rows refresh. Its elements are copied into the adapter's own list, so later
     * changes to the caller's list don't reach the adapter.
     */
    public void setSegments(List<RouteSegment> segments) {
        ArrayList<RouteSegment> segmentArrayList = new ArrayList<>(segments);
        this.selectedPosition = 0;
        this.segments.clear();
        this.segments.addAll(segmentArrayList);
        listener.onSegmentChanged(segments.get(0), 0);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RoutePreviewTopFragmentItemViewBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.route_preview_top_fragment_item_view, parent, false);

        return new SegmentViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        RoutePreviewTopFragmentItemViewBinding binding = ((SegmentViewHolder) holder).getBinding();

        // Example: with selection 2, rows 0 to 2 get blue dots and rows from 3 on are untinted.
        // Both branches set the tint because holders are recycled and may carry an earlier row's
        // tint.
        if (position <= selectedPosition) {
            binding.segmentLeftDot.setImageTintList(binding.segmentDot.getContext().getColorStateList(R.color.segment_blue));
            binding.segmentDot. setImageTintList(binding.segmentDot.getContext().getColorStateList(R.color.segment_blue));
        } else {
            binding.segmentLeftDot.setImageTintList(null);
            binding.segmentDot. setImageTintList(null);
        }

        // The first row has no left connector and is blue whatever the selection.
        if (position == 0) {
            binding.segmentLeftDot.setImageTintList(binding.segmentDot.getContext().getColorStateList(R.color.segment_blue));
            binding.segmentDot. setImageTintList(binding.segmentDot.getContext().getColorStateList(R.color.segment_blue));
            binding.segmentLeftDot.setVisibility(View.GONE);
        } else {
            binding.segmentLeftDot.setVisibility(View.VISIBLE);
        }

        TextView tv = binding.segmentInfo;
        StringBuilder sb = new StringBuilder();
        if (position < segments.size()) {
            RouteSegment segment = segments.get(position);

            double totalTimeMinutes = 0.0;
            // Adds up the minutes of every key point in the segment to get the segment's time.
            for (Map.Entry<Integer,DistanceTime> entry : segment.getKeyPointDistanceTimes().entrySet()) {
                if (entry != null) {
                    totalTimeMinutes += entry.getValue().getTimeMinutes();
                }
            }
            sb.append(segment.getFloorNumber());
            // Rounded to whole minutes: 0.4 gives 0 and shows "<1 min", while 2.6 gives 3, so a
            // segment on floor 2 reads "2, 3 min".
            long roundedMinutes = Math.round(totalTimeMinutes);
            if (roundedMinutes == 0L) {
                sb.append(", <1 min");
            } else {
                sb.append(", ");
                sb.append(roundedMinutes);
                sb.append(" min");
            }
        }
        tv.setText(sb.toString());
        // The handler captures this bind's position; every selection change rebinds all rows, so
        // the captured positions stay current.
        binding.segmentParent.setOnClickListener((view) -> {
            onSegmentClicked(position, view);
        });
    }

    private void onSegmentClicked(int position, View view) {
        // Clicking the row that is already selected does nothing.
        if (position != selectedPosition) {
            listener.onSegmentChanged(segments.get(position), position);
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }


    @Override
    public int getItemCount() {
        return (segments != null) ? segments.size() : 0;
    }
}
