/*
 * Shows the user's current position as a blue dot by passing position, animation, visibility and
 * bearing updates on to one BlueDot. The first position update, of either kind, sets both where
 * the dot is and whether it shows. After that, onPositionChanged changes only visibility and
 * onPositionAnimationChanged changes only position, so the animation calls move the dot.
 */
package com.calvitia.map.position;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BearingCallback;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.views.MainMapFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public class MapPlotterForCurrent implements BearingCallback {
    /**
     * Set by whichever position method runs first, so only that first call updates both position
     * and visibility.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final BlueDot blueDot;

    public MapPlotterForCurrent(MainMapFragment fragment, Context context, CalvitiaMapApi mapApi) {
        this.blueDot = new BlueDot(context, mapApi, fragment);
    }

    public boolean hasSetup() {
        return this.blueDot != null;
    }

    public boolean isBlueDotOnScreen() {
        return this.blueDot.isOnScreen();
    }

    public synchronized void onPositionChanged(Position position) {
        this.blueDot.updateBlueDotVisibility(position);
        if (!this.initialized.get()) {
            this.blueDot.updateBlueDotPosition(position);
            this.initialized.set(true);
        }

    }

    public synchronized void onPositionAnimationChanged(Position position) {
        this.blueDot.updateBlueDotPosition(position);
        if (!this.initialized.get()) {
            this.blueDot.updateBlueDotVisibility(position);
            this.initialized.set(true);
        }

    }

    /**
     * True turns the dot on and false turns it off. Position updates still reach the dot either
     * way.
     */
    public synchronized void setPositionVisibility(boolean visibility) {
        if (visibility) {
            this.blueDot.enable();
        } else {
            this.blueDot.disable();
        }

    }

    @Override
    public synchronized void onUserBearingChange(float bearing) {
        this.blueDot.updateRotation(bearing);
    }

    public void onDestroy() {
        this.blueDot.onDestroy();
    }
}
