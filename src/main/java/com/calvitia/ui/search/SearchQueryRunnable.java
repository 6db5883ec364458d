/*
 * Runs the search queued by SearchQueryListener: it reads the selected property from the map API
 * and asks SearchViewModel for a local search in that property, using the listener's latest query.
 */
package com.calvitia.ui.search;

final class SearchQueryRunnable implements Runnable {
    final SearchQueryListener listener;

    SearchQueryRunnable(SearchQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Number selectedPropertyId =
                SearchDialogFragment.getMapUiApi(listener.dialogFragment).getMapApi().getSelectedPropertyId();
        // With no selected property the pending query is dropped and no search runs.
        if ( selectedPropertyId == null) return;

        SearchViewModel.SearchConfig.SearchConfigBuilder builder = new SearchViewModel.SearchConfig.SearchConfigBuilder();
        // In destination mode, types CATEGORY, FEED and ALERT are left out of the results.
        if (listener.dialogFragment.isSelectADestination >= 0)
            builder.exclude(SearchResultItemType.CATEGORY)
                    .exclude(SearchResultItemType.FEED)
                    .exclude(SearchResultItemType.ALERT);
        listener.dialogFragment.searchViewModel.searchLocallyInProperty(listener.query, selectedPropertyId.intValue(), builder.build());
    }
}
