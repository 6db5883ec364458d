/*
 * Wraps a ChooseUserPositionFragment listener: after the user sets a position or cancels, the
 * wrapped listener runs first. Then the map fragment's overlay controls get back the visibilities
 * captured when this wrapper was built, and the top entry of the map fragment's child back stack
 * is popped.
 */
package com.calvitia.ui.map;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;

final class MapFragment$17 implements ChooseUserPositionFragment.Listener {
    final ChooseUserPositionFragment.Listener listener;
    /**
     * Each int is an android.view.View visibility value (VISIBLE, INVISIBLE or GONE), restored on
     * the matching control.
     */
    final int speechVisibility;
    final int mapOptionsVisibility;
    final MapFragment mapFragment;
    final int mapTagsVisibility;
    final int assistedPositioningVisibility;
    final int searchVisibility;
    final int alertsVisibility;

    MapFragment$17(final MapFragment mapFragment, final ChooseUserPositionFragment.Listener listener, final int speechVisibility, final int mapOptionsVisibility, final int mapTagsVisibility, final int assistedPositioningVisibility, final int searchVisibility, final int alertsVisibility) {
        this.mapFragment = mapFragment;
        this.listener = listener;
        this.speechVisibility = speechVisibility;
        this.mapOptionsVisibility = mapOptionsVisibility;
        this.mapTagsVisibility = mapTagsVisibility;
        this.assistedPositioningVisibility = assistedPositioningVisibility;
        this.searchVisibility = searchVisibility;
        this.alertsVisibility = alertsVisibility;
    }

    @Override
    public final void onUserPositionSet(final MercatorZone userPosition) {
        this.listener.onUserPositionSet(userPosition);
        this.restoreViewVisibility();
    }

    @Override
    public final void onCancel() {
        this.listener.onCancel();
        this.restoreViewVisibility();
    }

    private void restoreViewVisibility() {
        this.mapFragment.mBinding.speechChkBox.setVisibility(this.speechVisibility);
        this.mapFragment.mBinding.ibMapOptions.setVisibility(this.mapOptionsVisibility);
        this.mapFragment.mBinding.mapTags.setVisibility(this.mapTagsVisibility);
        this.mapFragment.mBinding.assistedPositioningBtn.setVisibility(this.assistedPositioningVisibility);
        this.mapFragment.mBinding.btnSearch.setVisibility(this.searchVisibility);
        this.mapFragment.mBinding.btnAlertsMapNew.setVisibility(this.alertsVisibility);
        // popBackStackImmediate runs synchronously, so the entry is already gone when
        // onUserPositionSet or onCancel returns.
        this.mapFragment.getChildFragmentManager().popBackStackImmediate();
    }
}
