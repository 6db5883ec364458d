/*
 * Passes each update of the recent-searches list to the recent-searches adapter and to
 * MapViewModel, and switches between the list and its empty-state view. It reads and writes
 * package-visible fields of the owning SearchDialogFragment, so it must only be registered once
 * that fragment has its binding, its recent-searches adapter and its view models, which happens in
 * onCreate and onViewCreated.
 */
package com.calvitia.ui.search;

import android.view.View;

import androidx.lifecycle.Observer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Raw Observer: every item is assumed to be a SearchResultItem, and a different type throws
 * ClassCastException. In destination mode, types CATEGORY, FEED and MAP_OVERLAY are filtered
 * out, for both the adapter and MapViewModel.
 */
final class RecentSearchesObserver implements Observer {
    final SearchDialogFragment fragment;

    RecentSearchesObserver(SearchDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object value) {
        List recentSearchItems = (List)value;
        // A null update returns at once and leaves every view as it was.
        if (recentSearchItems == null) return;

        // The empty check uses the unfiltered list, so in destination mode a list made only of
        // excluded types still shows the list view, with an empty list in the adapter.
        if (!recentSearchItems.isEmpty()) {
            List newList = (List)recentSearchItems.stream()
                    .filter(item -> isNotExcludedType((SearchResultItem) item))
                    .collect(Collectors.toList());

            // isSelectADestination starts at -1; any value of 0 or more means destination mode,
            // which gets the filtered copy, while -1 passes the list through unchanged.
            if (fragment.isSelectADestination >= 0) {
                fragment.recentSearchesAdapter.setData("", newList);
                fragment.mapViewModel.setRecentSearchItemsLiveData(newList);
            }
            else {
                fragment.recentSearchesAdapter.setData("", recentSearchItems);
                fragment.mapViewModel.setRecentSearchItemsLiveData(recentSearchItems);
            }

            fragment.binding.layoutSearchFragment.emptyRecentSearchesError.setVisibility(View.GONE);
            fragment.binding.layoutSearchFragment.rvRecentSearches.setVisibility(View.VISIBLE);
        } else {
            fragment.binding.layoutSearchFragment.emptyRecentSearchesError.setVisibility(View.VISIBLE);
            fragment.binding.layoutSearchFragment.rvRecentSearches.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for the three listed types and true for every other type, including types not
     * named here.
     */
    private boolean isNotExcludedType(SearchResultItem item) {
        switch (item.type) {
            case SearchResultItemType.CATEGORY:
            case SearchResultItemType.FEED:
            case SearchResultItemType.MAP_OVERLAY:
                return false;
        }
        return true;
    }
}
