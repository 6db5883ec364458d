/*
 * The map shows tag pins while the tags list fragment is open; when the list closes, the pins are
 * removed unless the show-tags option is on.
 */
package com.calvitia.ui.map;

import com.calvitia.ui.map.tags.TagsListFragment;

final class MapFragment$2 implements TagsListFragment.Listener {
    final MapFragment mapFragment;

    MapFragment$2(final MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onTagsListFragmentCreated() {
        this.mapFragment.showTagPinOnMap();
    }

    @Override
    public final void onTagsListFragmentDestroyed() {
        final Boolean bOn = this.mapFragment.mViewModel.getShowTagOptionLiveData().getValue();
        // A null value counts as off, so markers are also removed before the option has ever been
        // set.
        if (bOn == null || !bOn) {
            this.mapFragment.removeAllTagMarkers();
        }
    }
}
