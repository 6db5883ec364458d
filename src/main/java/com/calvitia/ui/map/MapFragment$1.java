/*
 * Forwards a tag saved in the tag creation dialog to the map fragment's view model as an update of
 * that tag.
 */
package com.calvitia.ui.map;

import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.map.tags.TagCreationDialogFragment;

final class MapFragment$1 implements TagCreationDialogFragment.Listener {
    final MapFragment mapFragment;

    MapFragment$1(final MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onSaveClicked(final Tag tag) {
        this.mapFragment.mViewModel.updateTag(tag);
    }
}
