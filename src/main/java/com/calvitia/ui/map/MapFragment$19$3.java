/*
 * Runs on the UI thread for MapFragment$19: it attaches that runnable's animation to the tag
 * subtitle and then hides the subtitle.
 */
package com.calvitia.ui.map;

import android.view.View;

final class MapFragment$19$3 implements Runnable {
    final MapFragment$19 parent;

    MapFragment$19$3(final MapFragment$19 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        this.parent.mapFragment.mBinding.tagSubtitle.setAnimation(this.parent.animation);
        // The subtitle is hidden but keeps its layout space.
        this.parent.mapFragment.mBinding.tagSubtitle.setVisibility(View.INVISIBLE);
    }
}
