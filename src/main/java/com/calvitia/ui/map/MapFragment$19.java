/*
 * Can be run from any thread: it posts MapFragment$19$3 to the activity's UI thread, where the tag
 * subtitle's animation is set and the subtitle hidden, since view changes must happen there.
 */
package com.calvitia.ui.map;

import android.app.Activity;
import android.view.animation.Animation;

final class MapFragment$19 implements Runnable {
    final Activity activity;
    final Animation animation;
    final MapFragment mapFragment;

    MapFragment$19(final MapFragment mapFragment, final Activity activity, final Animation animation) {
        this.mapFragment = mapFragment;
        this.activity = activity;
        this.animation = animation;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new MapFragment$19$3(this));
    }
}
