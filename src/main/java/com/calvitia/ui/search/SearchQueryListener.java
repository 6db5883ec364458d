/*
 * Debounces SearchView input: each change stores the latest text, cancels any pending
 * SearchQueryRunnable and posts it again 500 ms later. As a result, only the text left after a 500
 * ms pause is searched, and a submit goes through this same path.
 */
package com.calvitia.ui.search;

import android.os.Handler;

import androidx.appcompat.widget.SearchView;

final class SearchQueryListener implements SearchView.OnQueryTextListener {
    String query;
    private final Handler handler;
    final SearchDialogFragment dialogFragment;
    private final Runnable searchRunnable;

    SearchQueryListener(SearchDialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
        // The no-argument Handler binds to the looper of the thread that creates this listener,
        // where the runnable later runs.
        this.handler = new Handler();
        this.searchRunnable = new SearchQueryRunnable(this);
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        onQueryTextChange(query);
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        this.query = query;
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 500L);
        return true;
    }
}
