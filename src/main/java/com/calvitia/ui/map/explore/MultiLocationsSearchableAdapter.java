/*
 * Displays MultiLocationModel rows in a RecyclerView and reports the tapped model to a Listener.
 * setItems swaps the backing list and applies a DiffUtil diff against its previous contents. Each
 * holder binds the distance, building and floor once, and observes the model's landmark LiveData
 * with the given lifecycle owner. The landmark text therefore updates whenever a name is posted
 * later. getNearestItem picks the row with the smallest known distance.
 */
package com.calvitia.ui.map.explore;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.ui.R;
import com.calvitia.ui.databinding.SearchEntityMultiLocationsItemviewBinding;
import com.calvitia.ui.utils.ui.DiffCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class MultiLocationsSearchableAdapter extends
        RecyclerView.Adapter<MultiLocationsSearchableAdapter.SearchEntityMultiLocationsViewHolder> {

    /**
     * Backing list owned by the adapter; setItems copies into it rather than keeping the caller's
     * list.
     */
    private final List<MultiLocationModel> items = new ArrayList<>();
    private final LifecycleOwner lifecycleOwner;
    private final Listener listener;

    @SuppressWarnings("unused")
    public interface Listener {
        void onItemSelected(MultiLocationModel multiLocationModel);
    }

    public MultiLocationsSearchableAdapter(LifecycleOwner lifecycleOwner,
                                           Listener listener) {
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
    }

    /**
     * The diff is calculated against a copy of the old contents, taken before the list is cleared.
     * The new contents are copied in before the updates are dispatched, so the adapter already
     * reports the new size when the RecyclerView reacts.
     */
    @SuppressWarnings("unused")
    public void setItems(List<MultiLocationModel> items) {
        DiffUtil.DiffResult diff = DiffUtil
                .calculateDiff(new DiffCallback<>(new ArrayList<>(this.items), items));
        this.items.clear();
        this.items.addAll(items);
        diff.dispatchUpdatesTo(this);
    }

    @SuppressWarnings("unused")
    public List<MultiLocationModel> getItems() {
        return items;
    }

    /**
     * Returns null for an empty list. Rows without a distance count as Double.MAX_VALUE, so one is
     * picked only if no row has a distance. For example, distances 12.5, null and 4.0 pick the 4.0
     * row.
     */
    @SuppressWarnings({"unused", "OptionalGetWithoutIsPresent"})
    @Nullable
    public MultiLocationModel getNearestItem() {
        return this.items.stream()
                .min(Comparator
                        .comparingDouble(item -> getDistanceOrMax(item)))
                .orElse(null);
    }

    private static double getDistanceOrMax(MultiLocationModel item) {
        final Number distance = item.getDistanceFromUser();
        return distance != null ? distance.floatValue() : Double.MAX_VALUE;
    }

    @SuppressWarnings("Convert2Lambda")
    @NonNull
    @Override
    public SearchEntityMultiLocationsViewHolder
    onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        SearchEntityMultiLocationsItemviewBinding multiLocationItemviewBinding =
                DataBindingUtil.inflate(inflater,
                        R.layout.search_entity_multi_locations_itemview,
                        parent,
                        false);
        // Every holder shares the adapter's listener.
        return new SearchEntityMultiLocationsViewHolder(
                multiLocationItemviewBinding,
                this.listener);
    }

    @Override
    public void onBindViewHolder(@NonNull SearchEntityMultiLocationsViewHolder holder,
                                 int position) {
        MultiLocationModel multiLocationModel = items.get(position);
        holder.bind(lifecycleOwner, multiLocationModel);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class SearchEntityMultiLocationsViewHolder extends RecyclerView.ViewHolder {
        private final SearchEntityMultiLocationsItemviewBinding binding;
        private final Context context;
        private final Listener listener;
        /**
         * One observer instance per holder, so it can be removed from the previously bound model's
         * LiveData when the holder is reused.
         */
        private final Observer<String> landmarkObserver = this::onNearbyLandmarkChanged;
        private MultiLocationModel boundModel;

        SearchEntityMultiLocationsViewHolder(@NonNull final
                                             SearchEntityMultiLocationsItemviewBinding binding,
                                             final Listener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.context = binding.getRoot().getContext();
            this.listener = listener;
        }

        public void bind(LifecycleOwner lifecycleOwner,
                         MultiLocationModel multiLocationModel) {
            this.binding.clExploreNavigationOptionItem.setOnClickListener(view -> {
                this.onItemClicked(multiLocationModel, view);
            });

            // The distance is floored to an int before formatting, so 12.7 is passed to distance_m
            // as 12; a null distance shows empty text.
            final Number distance = multiLocationModel.getDistanceFromUser();
            if (distance != null) {
                this.binding.tvDistance.setText(
                        context.getString(R.string.distance_m, (int) Math.floor(distance.floatValue())));
            } else {
                this.binding.tvDistance.setText("");
            }
            this.binding.tvBuildingName.setText(multiLocationModel.getBuildingName());
            this.binding.tvFloorName.setText(multiLocationModel.getFloorName());

            // Detaching from the old model first keeps a reused row from receiving landmark names
            // posted for the model it showed before.
            if (this.boundModel != null) {
                this.boundModel.getNearByLandmarkName().removeObserver(this.landmarkObserver);
            }
            this.boundModel = multiLocationModel;
            // Without a lifecycle owner no landmark is ever observed, so the landmark text and its
            // progress bar are hidden straight away.
            if (lifecycleOwner != null) {
                multiLocationModel
                        .getNearByLandmarkName()
                        .observe(lifecycleOwner, this.landmarkObserver);
            } else {
                this.binding.tvNearbyLandmarks.setText("");
                this.binding.tvNearbyLandmarks.setVisibility(View.GONE);
                this.binding.pbNearbyLandmarks.setVisibility(View.GONE);
            }
        }

        private void onItemClicked(MultiLocationModel model, View view) {
            this.listener.onItemSelected(model);
        }

        /**
         * Captures the model bound when the value arrives and compares it again after the post. If
         * the holder was rebound in between, the stale name is dropped.
         */
        private void onNearbyLandmarkChanged(String landmarkName) {
            final MultiLocationModel model = this.boundModel;
            this.binding.getRoot().post(() -> {
                if (model == this.boundModel) {
                    this.showNearbyLandmark(landmarkName);
                }
            });
        }

        /**
         * An empty or null name hides the landmark text. Both branches hide the progress bar, so
         * it goes away once any value arrives, including the empty name stored on failure.
         */
        private void showNearbyLandmark(String landmarkName) {
            if (!TextUtils.isEmpty(landmarkName)) {
                final String landmarkDescription = context.getString(R.string.near_landmark,
                        landmarkName);
                this.binding.tvNearbyLandmarks.setText(landmarkDescription);
                this.binding.tvNearbyLandmarks.setVisibility(View.VISIBLE);
                this.binding.pbNearbyLandmarks.setVisibility(View.GONE);
            } else {
                this.binding.tvNearbyLandmarks.setText("");
                this.binding.tvNearbyLandmarks.setVisibility(View.GONE);
                this.binding.pbNearbyLandmarks.setVisibility(View.GONE);
            }
        }

    }
}
