/*
 * Shows a list of SearchResultItem rows in a RecyclerView, choosing one of three layouts from each
 * item's type and passing row clicks to a listener according to that type. setData diffs the old
 * list against the new one with SearchResultDiffCallback, swaps the contents, dispatches the
 * changes, and then rebinds every row if the query text changed. The current query is shared
 * state: onCreateViewHolder hands it to each new ItemViewHolder and onBindViewHolder overwrites it
 * on every bind, so a click reports the query from the row's last bind. A click on an item row
 * first stores the item in RecentSearchResultsRepository and then calls the listener method for
 * the row's view type.
 */
package com.calvitia.ui.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.base.CustomBindingAdapters;
import com.calvitia.ui.databinding.SearchResultItemHeaderViewBinding;
import com.calvitia.ui.databinding.SearchResultItemViewBinding;
import com.calvitia.ui.databinding.SearchResultSampleItemHeaderViewBinding;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // View types, taken from SearchResultItem.type
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_SAMPLE_HEADER = 10;
    /**
     * Every type from here on uses the item layout and differs only in which listener method
     * onItemClick calls; a type value not listed here still gets that layout but throws when the
     * row is clicked.
     */
    private static final int VIEW_TYPE_PROPERTY = 21;
    private static final int VIEW_TYPE_BUILDING = 31;
    private static final int VIEW_TYPE_CATEGORY = 41;
    private static final int VIEW_TYPE_OUTDOOR_STORE = 50;
    private static final int VIEW_TYPE_STORE_INSIDE_PROPERTY = 55;
    private static final int VIEW_TYPE_FEED = 60;
    private static final int VIEW_TYPE_TAG = 70;
    private static final int VIEW_TYPE_MAP_OVERLAY = 75;
    private static final int VIEW_TYPE_ALERT = 80;

    /**
     * Backing list, changed only in setData; positions passed to bind and getItemViewType index
     * into it.
     */
    private final List<SearchResultItem> items = new ArrayList<>();
    /**
     * Null until the first setData call.
     */
    private String searchQuery;
    private final SearchResultAdapterListener listener;
    /**
     * One instance per adapter, shared by every ItemViewHolder it creates.
     */
    private final RecentSearchResultsRepository recentRepository;

    public SearchResultAdapter(Context context, SearchResultAdapterListener listener) {
        this.listener = listener;
        this.recentRepository = new RecentSearchResultsRepository(context);
    }

    public void setData(String searchQuery, List<SearchResultItem> newItems) {
        // The diff reads the old list after items has been cleared, so it needs its own copy.
        final var oldItems = new ArrayList<>(this.items);

        // calculateDiff runs synchronously and must finish before items is replaced; copying
        // newItems keeps later changes by the caller out of the computation.
        final var diffResult = DiffUtil.calculateDiff(new SearchResultDiffCallback(oldItems, new ArrayList<>(newItems)));

        // Contents are swapped before dispatch so getItemCount already reports the new size when
        // RecyclerView handles the notifications.
        this.items.clear();
        this.items.addAll(newItems);
        // The query is passed to an ItemViewHolder when the holder is created and again each time
        // it is bound.
        final boolean queryChanged = !TextUtils.equals(this.searchQuery, searchQuery);
        this.searchQuery = searchQuery;

        diffResult.dispatchUpdatesTo(this);
        // Rows the diff keeps unchanged are bound again too, so they take the new query.
        if (queryChanged) {
            // With a payload and no three-argument onBindViewHolder override, RecyclerView's
            // default routes to the two-argument bind. Example: old [A, B], new [A, C], query
            // changed from "ca" to "caf": the diff removes B and inserts C, then this call rebinds
            // both rows with "caf".
            notifyItemRangeChanged(0, items.size(), searchQuery);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final var inflater = LayoutInflater.from(parent.getContext());

        // Only types 0 and 10 get header holders; every other value, known or not, gets an
        // ItemViewHolder.
        return switch (viewType) {
            case VIEW_TYPE_HEADER ->
                    new HeaderViewHolder(SearchResultItemHeaderViewBinding.inflate(inflater, parent, false));
            case VIEW_TYPE_SAMPLE_HEADER ->
                    new SampleHeaderViewHolder(SearchResultSampleItemHeaderViewBinding.inflate(inflater, parent, false));
            default ->
                    new ItemViewHolder(SearchResultItemViewBinding.inflate(inflater, parent, false), viewType, searchQuery, listener, recentRepository);
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Headers take only the item; item rows also take the current query first, so a holder
        // created under an older query reports the newer one.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind(items.get(position));
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).query = searchQuery;
            ((ItemViewHolder) holder).bind(items.get(position));
        } else if (holder instanceof SampleHeaderViewHolder) {
            ((SampleHeaderViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type is used as the view type unchanged, so RecyclerView pools holders by
        // this value.
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Both the identity and the contents checks use SearchResultItem.equals, which compares only
     * type and text; rows matching on both are neither moved nor rebound by the diff.
     */
    static final class SearchResultDiffCallback extends DiffUtil.Callback {
        private final List<SearchResultItem> oldItems;
        private final List<SearchResultItem> newItems;

        public SearchResultDiffCallback(List<SearchResultItem> oldItems, List<SearchResultItem> newItems) {
            this.oldItems = oldItems;
            this.newItems = newItems;
        }

        @Override
        public final int getOldListSize() {
            return oldItems.size();
        }

        @Override
        public final int getNewListSize() {
            return newItems.size();
        }

        @Override
        public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Any position outside either list counts as not matching.
            boolean oldPositionInRange = oldItemPosition < oldItems.size();
            boolean newPositionInRange = newItemPosition < newItems.size();

            if (newPositionInRange && oldPositionInRange) {
                return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
            } else {
                return false;
            }
        }

        @Override
        public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            boolean oldPositionInRange = oldItemPosition < oldItems.size();
            boolean newPositionInRange = newItemPosition < newItems.size();

            if (newPositionInRange && oldPositionInRange) {
                return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
            } else {
                return false;
            }
        }
    }

    /**
     * Header rows show only the item's text, in the header layout.
     */
    static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final SearchResultItemHeaderViewBinding binding;

        public HeaderViewHolder(SearchResultItemHeaderViewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public final void bind(SearchResultItem item) {
            binding.tvTitle.setText(item.text);
        }
    }

    static final class SampleHeaderViewHolder extends RecyclerView.ViewHolder {
        private final SearchResultSampleItemHeaderViewBinding binding;

        public SampleHeaderViewHolder(SearchResultSampleItemHeaderViewBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        final void bind(SearchResultItem item) {
            binding.tvTitle.setText(item.text);
        }
    }

    /**
     * Used for every non-header type; viewType is fixed when the holder is created, and
     * onItemClick branches on it.
     */
    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final SearchResultItemViewBinding binding;
        private final int viewType;
        /**
         * Written by onBindViewHolder on each bind, so it holds the query from the latest bind
         * rather than the one given at creation.
         */
        private String query;
        private final SearchResultAdapterListener listener;
        private final RecentSearchResultsRepository recentRepository;

        public ItemViewHolder(SearchResultItemViewBinding binding, int viewType, String query, SearchResultAdapterListener listener, RecentSearchResultsRepository recentRepository) {
            super(binding.getRoot());
            this.binding = binding;
            this.viewType = viewType;
            this.query = query;
            this.listener = listener;
            this.recentRepository = recentRepository;
        }

        /**
         * Every view is set on each bind, because a recycled holder still holds the previous
         * item's image, text and visibility.
         */
        final void bind(SearchResultItem item) {
            // The listener is replaced on each bind so a click captures the item bound most
            // recently.
            binding.getRoot().setOnClickListener(v -> onItemClick(item, v));

            binding.tvTitle.setText(item.text);
            // A URL takes precedence over a drawable. If there is neither, the image is cleared.
            if (!TextUtils.isEmpty(item.iconUrl)) {
                CustomBindingAdapters.loadImageUrl(binding.imageView, item.iconUrl);
            } else if (item.iconDrawableRes > 0) {
                binding.imageView.setImageResource(item.iconDrawableRes);
            } else {
                binding.imageView.setImageDrawable(null);
            }

            binding.imageView.setVisibility(View.VISIBLE);
            // A null or empty subtitle hides its view; its old text is left in place but not
            // shown.
            if (!TextUtils.isEmpty(item.subTitle1)) {
                binding.tvSubtitle1.setText(item.subTitle1);
                binding.tvSubtitle1.setVisibility(View.VISIBLE);
            } else {
                binding.tvSubtitle1.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(item.subTitle2)) {
                binding.tvSubtitle2.setText(item.subTitle2);
                binding.tvSubtitle2.setVisibility(View.VISIBLE);
            } else {
                binding.tvSubtitle2.setVisibility(View.GONE);
            }
        }

        /**
         * The item is recorded under its property id before the listener runs, so it is stored
         * even for branches that make no callback.
         */
        private void onItemClick(SearchResultItem item, View v) {
            Gson gson = new Gson();
            gson.toJson(item);
            recentRepository.putRecentSearchItem(item.getPropertyId(), item);

            switch (viewType) {
                case VIEW_TYPE_PROPERTY: {
                    // item.id must hold a decimal integer here and in the building branch;
                    // otherwise Integer.parseInt throws NumberFormatException.
                    listener.onPropertyClick(Integer.parseInt(item.id), item.text, query);
                    break;
                }
                case VIEW_TYPE_BUILDING: {
                    listener.onBuildingClick(item.getPropertyId(), Integer.parseInt(item.id), item.text, query);
                    break;
                }
                case VIEW_TYPE_CATEGORY: {
                    listener.onCategoryClick(item.id, item.text, query);
                    break;
                }
                case VIEW_TYPE_OUTDOOR_STORE: {
                    listener.onOutdoorStoreClick(item.poi, item.text, query);
                    break;
                }
                case VIEW_TYPE_STORE_INSIDE_PROPERTY: {
                    // With no SearchEntity the click is recorded but no callback is made.
                    if (item.searchEntity != null) {
                        listener.onStoreInAPropertyClick(item.searchEntity, item.searchEntity.getPropertyId(), item.text, query);
                    }
                    break;
                }
                case VIEW_TYPE_FEED: {
                    listener.onFeedClick(item.id, item.text, query);
                    break;
                }
                case VIEW_TYPE_TAG: {
                    listener.onTagClick(item.id, item.text,query);
                    break;
                }
                case VIEW_TYPE_MAP_OVERLAY: {
                    listener.onMapOverlayClick(item.id, item.text, query, item.mapOverlayItem);
                    break;
                }
                case VIEW_TYPE_ALERT: {
                    listener.onAlertClick(item.id);
                    break;
                }
                // Reached for any type other than those listed; header types never get here
                // because they use other holders.
                default:
                    throw new IllegalStateException("Unexpected value: " + viewType);
            }
        }
    }

    /**
     * One callback per clickable row type; every method except onAlertClick also receives the
     * query bound to the row.
     */
    public interface SearchResultAdapterListener {
        void onCategoryClick(String categoryId, String categoryString, String query);

        void onPropertyClick(int propertyId, String propertyName, String query);

        void onBuildingClick(int propertyId, int buildingId, String buildingName, String query);

        void onOutdoorStoreClick(Poi poi, String store, String query);

        void onStoreInAPropertyClick(SearchEntity searchEntity, int propertyId, String store, String query);

        void onFeedClick(String feedId, String store, String query);

        void onTagClick(String tagId, String tag, String query);

        void onMapOverlayClick(String mapOverlayId, String mapOverlayName, String query, MapOverlayItem mapOverlayItem);

        void onAlertClick(String safeCityId);
    }
}
