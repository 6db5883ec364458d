/*
 * Once the user sets a position, this opens TagCreationDialogFragment for it in the map fragment's
 * child fragment manager. Saving there shows tag pins and asks the view model to create the tag.
 * Cancelling does nothing.
 */
package com.calvitia.ui.map;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.map.tags.TagCreationDialogFragment;

final class MapFragment$4 implements ChooseUserPositionFragment.Listener {
    final MapFragment mapFragment;

    MapFragment$4(final MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    @Override
    public final void onUserPositionSet(final MercatorZone userPosition) {
        StringsHelper.asString(userPosition);
        TagCreationDialogFragment.newInstance(userPosition, this::createTagAndShowPin).show(this.mapFragment.getChildFragmentManager(), TagCreationDialogFragment.TAG);
    }

    @Override
    public final void onCancel() {
    }

    private void createTagAndShowPin(final Tag tag) {
        this.mapFragment.showTagPinOnMap();
        this.mapFragment.mViewModel.createTag(tag);
    }
}
