/*
 * Shows the step-by-step instructions of a route, each row with instruction text, a direction
 * icon, a distance and time line and a marker for the active step. setItems stores the rows
 * together with title settings that the holder uses to replace the first row's text.
 * highlightInstruction marks the rows whose node equals a given node and refreshes the list. Each
 * row carries a node and its distance and time, and the holder reads these fields directly.
 */
package com.calvitia.ui.map.routing.steps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.StepsDetailsElementBinding;
import com.calvitia.ui.utils.DistanceStringHelper;
import com.calvitia.ui.utils.common.Settings;

import java.util.ArrayList;
import java.util.List;

public class StepsDetailsAdapter extends RecyclerView.Adapter<StepsDetailsAdapter.StepsDetailViewHolder> {

    /**
     * Holds the same row objects the caller passed in, so highlight changes made here also show on
     * the caller's rows.
     */
    private final List<StepDetailsAdapterRow> rows = new ArrayList<>();
    private String title;
    private boolean isDefaultTitle;
    /**
     * Only the value 0 lets the custom title replace the first row's text.
     */
    private int titleMode;

    public void setItems(List<StepDetailsAdapterRow> routeDisplayDataList, String title, boolean isDefaultTitle, int titleMode) {
        this.title = title;
        this.isDefaultTitle = isDefaultTitle;
        this.titleMode = titleMode;
        rows.clear();
        rows.addAll(routeDisplayDataList);
        notifyDataSetChanged();
    }

    /**
     * A null node leaves highlights untouched. Every row whose node equals the given one is
     * highlighted and all others are cleared, so several equal nodes would all show as active.
     */
    public void highlightInstruction(RouteNode node) {
        if (node == null) return;

        for (StepDetailsAdapterRow row : rows) {
            if (node.equals(row.node)) {
                if (!row.highlighted) {
                    row.setHighlight(true);
                }
            } else {
                row.setHighlight(false);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public StepsDetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final StepsDetailsElementBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.steps_details_element, parent, false);
        return new StepsDetailViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull StepsDetailViewHolder holder, int position) {
        StepDetailsAdapterRow row = rows.get(position);
        holder.bind(position, row, title, isDefaultTitle, titleMode);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    public static class StepsDetailViewHolder extends RecyclerView.ViewHolder {
        private final StepsDetailsElementBinding binding;

        public StepsDetailViewHolder(StepsDetailsElementBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        /**
         * The custom title replaces only the first row's text, and only when titleMode is 0, the
         * title is not the default and is non-empty. The emptiness check comes last, so title may
         * be null whenever an earlier condition fails.
         */
        public void bind(int position, StepDetailsAdapterRow row, String title, boolean isDefaultTitle, int titleMode) {
            final Context ctx = binding.getRoot().getContext();
            // The node must be set, since its instruction supplies both the text and the icon.
            RouteNode.Instruction instruction = row.node.getInstruction(ctx);

            // title mode
            if ((titleMode == 0) && (position == 0) && (!isDefaultTitle) && (!title.isEmpty())) {
                binding.tvInstructionText.setText(title);
            } else {
                binding.tvInstructionText.setText(instruction.text);
            }

            // arrow sign
            binding.ivInstructionDirection.setImageResource(instruction.drawableResId);

            //distance time
            DistanceTime distanceTime = row.distanceTime;
            if (distanceTime != null) {
                DistanceStringHelper.Distance distance;
                // The unit setting is read at bind time, so a change of units shows after the next
                // rebind.
                if (Settings.DistanceUnits.current == Settings.DistanceUnits.IMPERIAL) {
                    distance = DistanceStringHelper.getRoundedImperialDistanceString(distanceTime.getDistanceMeters());
                } else {
                    distance = DistanceStringHelper.getRoundedMetricDistanceString(distanceTime.getDistanceMeters());
                }

                // time
                final long min = Math.round(distanceTime.getTimeMinutes());

                String timeText;
                // Math.round rounds half up: 4.5 minutes shows "5 min", while 0.3 rounds to 0 and
                // shows the less-than-one-minute string.
                if (min > 0) {
                    timeText = ctx.getString(R.string._min, min);
                } else {
                    timeText = ctx.getString(R.string.less_than_x_min, 1);
                }

                String finalText;
                // Without a usable distance string only the time is shown; otherwise both are
                // joined by the comma format string.
                if ((distance == null) || (distance.asString().isEmpty())) {
                    finalText = timeText;
                } else {
                    String distanceText = distance.asString();
                    finalText = ctx.getString(R.string.string_comma_string, distanceText, timeText);
                }

                binding.tvDistanceTime.setText(finalText);
            } else {
                // Cleared explicitly because a recycled holder may still show an earlier row's
                // text.
                binding.tvDistanceTime.setText("");
            }

            if (row.highlighted) {
                binding.ivActive.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so the row layout doesn't shift when the
                // highlight moves.
                binding.ivActive.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Data for one row. The fields are package-private so the adapter and holder read them
     * directly. After the no-argument constructor, setRouteNode must be called before the row is
     * bound.
     */
    public static class StepDetailsAdapterRow {
        RouteNode node;
        DistanceTime distanceTime;
        boolean highlighted;

        public StepDetailsAdapterRow() {
        }

        public StepDetailsAdapterRow(RouteNode node) {
            this.node = node;
        }

        public void setHighlight(boolean isHighlighted) {
            highlighted = isHighlighted;
        }

        public void setRouteNode(RouteNode node) {
            this.node = node;
        }

        public void setDistanceTime(DistanceTime distanceTime) {
            this.distanceTime = distanceTime;
        }
    }
}
