package com.calvitia.ui.search;

/**
 * Runs one local search in the property currently selected on the map. Nothing is searched when no
 * property is selected.
 */
final class SearchQueryRunnable implements Runnable {
    final SearchQueryListener listener;

    SearchQueryRunnable(SearchQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        Number selectedPropertyId =
                SearchDialogFragment.getMapUiApi(listener.dialogFragment).getMapApi().getSelectedPropertyId();
        if ( selectedPropertyId == null) return;

        SearchViewModel.SearchConfig.SearchConfigBuilder builder = new SearchViewModel.SearchConfig.SearchConfigBuilder();
        // In destination mode, types 41, 60 and 80 are left out of the results.
        if (listener.dialogFragment.isSelectADestination >= 0)
            builder.exclude(41)
                    .exclude(60)
                    .exclude(80);
        listener.dialogFragment.searchViewModel.searchLocallyInProperty(listener.query, selectedPropertyId.intValue(), builder.build());
    }
}
