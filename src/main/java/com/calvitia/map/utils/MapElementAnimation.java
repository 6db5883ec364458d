/*
 * Moves a Billboard smoothly between position-and-angle targets by interpolating on a
 * single-thread scheduled executor at a fixed frame rate. slideTo sets the from and to poses and
 * starts the repeating task on first use. Each tick, animateStep moves slideProgress from 0 toward
 * 1 and writes the blended pose to the billboard; once progress reaches 1, every later tick
 * notifies each registered end-point listener until a new slide begins. Route following registers
 * advanceRoute as one such listener, so each arrival triggers a slide to the next route point.
 * setElement must be called before a slide starts, and cancel stops the executor and clears the
 * targets.
 */
package com.calvitia.map.utils;

import com.carto.core.MapPos;
import com.carto.vectorelements.Billboard;
import com.google.common.util.concurrent.AtomicDouble;
import com.calvitia.positioning.core.utils.calcs.AngleCalc;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MapElementAnimation {
    private Billboard billboard = null;
    private int framesPerSec = 30;
    /**
     * Integer division: 1000 / 30 gives 33 ms between ticks.
     */
    private int frameIntervalMs = 1000 / framesPerSec;
    /**
     * Seconds one slide should take; atomic because animateStep reads it on the executor thread.
     */
    private final AtomicDouble slideTimeSec = new AtomicDouble(1.25);
    private boolean slideComplete = false;
    /**
     * Fraction from 0 to 1 of the current slide; starting at 1 means the billboard is treated as
     * already arrived.
     */
    private final AtomicDouble slideProgress = new AtomicDouble(1f);
    private MapPosRotation fromRotation = null;
    private MapPosRotation toRotation = null;
    private final HashSet<EndPointReachedListener> endListeners = new HashSet<>();
    private List<MapPosRotation> route = null;
    private int routeIndex = 0;
    private boolean loopRoute = false;
    private EndPointReachedListener routeListener = null;
    private ScheduledExecutorService executor;
    /**
     * Passed by advanceRoute as the second argument of slideTo, and that overload treats it as a
     * speed in meters per second.
     */
    private float slideTime;

    public static class MapPosRotation {
        MapPos position;
        float angle;
        public MapPosRotation(MapPos pos, float angle) {
            this.position = pos;
            this.angle = angle;
        }
        public MapPosRotation(MapPosRotation orig) {
            // The copy is built from X and Y only.
            this.position = new MapPos(orig.position.getX(),orig.position.getY());
            this.angle = orig.angle;
        }
        /**
         * Linear blend: factor 0 gives from and 1 gives to; x from 10 to 20 at 0.25 gives 10*0.75
         * + 20*0.25 = 12.5. AngleCalc weights the angles the same way.
         */
        public MapPosRotation(MapPosRotation from, MapPosRotation to, double interpFactor) {
            double inverseInterpFactor = 1.0 - interpFactor;
            this.position = new MapPos(from.position.getX() * inverseInterpFactor + to.position.getX() * interpFactor,
                    from.position.getY() * inverseInterpFactor + to.position.getY() * interpFactor,
                    from.position.getZ() * inverseInterpFactor + to.position.getZ() * interpFactor);
            this.angle = AngleCalc.getWeightedAngle(inverseInterpFactor, from.angle, interpFactor, to.angle);
        }
    }

    public void setElement(Billboard toBillboard) {
        this.billboard = toBillboard;
    }

    public interface EndPointReachedListener {
        void onEndPointReached();
    }

    public void registerEndPointReachedListener(EndPointReachedListener listener) {
        synchronized (endListeners) {
            endListeners.add(listener);
        }
    }

    public void unRegisterEndPointReachedListener(EndPointReachedListener listener) {
        synchronized (endListeners) {
            endListeners.remove(listener);
        }
    }

    public void setFramesPerSec(int Fps) {
        framesPerSec = Fps;
        // A zero value throws ArithmeticException here. The new interval only takes effect when
        // slideTo next schedules an executor, but animateStep uses the new rate for its step size
        // at once.
        frameIntervalMs = 1000 / framesPerSec;
    }

    public void updateSlideTimeSec(float timeSec) {
        slideTimeSec.set(timeSec);
    }

    public void cancel() {
        // Clearing the targets sends the next slideTo down its first-call path, which creates a
        // new executor.
        fromRotation = null;
        toRotation = null;
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        executor = null;
        slideProgress.set(1.f);
        slideComplete = false;
    }

    /**
     * Freezes the current pose as the new start: from x=0 to x=10 at progress 0.4 makes from x=4,
     * and progress restarts at 0, so retargeting continues from where the billboard is and does
     * not jump.
     */
    private void commitSlideStep() {
        double interpFactor = slideProgress.get();
        fromRotation = new MapPosRotation(fromRotation, toRotation, interpFactor);
        slideProgress.set(0.f);
        slideComplete = false;
    }

    public void setFollowRoute(List<MapPosRotation> route, float speedMetersPerSec) {
        setFollowRoute(route, speedMetersPerSec, false);
    }

    public void setFollowRoute(List<MapPosRotation> route, float slideTimeSec, boolean finishCurrent) {
        this.route = route;
        this.slideTime = slideTimeSec;
        // The third argument is stored as loopRoute; the two-argument overload passes false, so
        // that route stops at its last point.
        this.loopRoute = finishCurrent;
    }

    /**
     * setFollowRoute must come first, because advanceRoute reads route. Calling the listener
     * directly starts the first leg at once.
     */
    public void startFollowRoute() {
        routeListener = this::advanceRoute;
        synchronized (endListeners) {
            endListeners.add(routeListener);
        }
        routeListener.onEndPointReached();
    }

    private void advanceRoute() {
        // if loop around, else just stop at last point
        if (loopRoute) {
            // The index is advanced before it is read, so a 3-point route targets points 1 and 2
            // and then stops, or with looping targets 1, 2, 0, 1 and so on.
            routeIndex = (routeIndex + 1) % route.size();
        } else {
            routeIndex++;
            if (routeIndex >= route.size()) {
                stopFollowRoute();
                return;
            }
        }
        MapPosRotation next = route.get(routeIndex);
        slideTo(next, slideTime);
    }

    public void stopFollowRoute() {
        synchronized (endListeners) {
            endListeners.remove(routeListener);
        }
        // Resets to 0 so a later startFollowRoute begins again from the start of the route.
        routeIndex = 0;
        routeListener = null;
    }

    public void slideTo(MapPosRotation end) {
        if (end == null)
            return;

        // A null target means no slide has started: start and end are both set to the target with
        // progress 1, so nothing moves until the next retarget.
        if (toRotation == null) {
            slideProgress.set(1.f);
            toRotation = new MapPosRotation(end);
            fromRotation = new MapPosRotation(end);

            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadScheduledExecutor();
            }
            // Fixed delay: each tick starts frameIntervalMs after the previous one finishes.
            executor.scheduleWithFixedDelay(this::animateStep, 0, frameIntervalMs, TimeUnit.MILLISECONDS);

        } else {
            // A slide already exists: freeze the current pose and aim at the new end with progress
            // 0.
            commitSlideStep();
            toRotation = new MapPosRotation(end.position, end.angle);
        }
    }

    /**
     * Sets the slide duration to distance / speed, for example 5 m at 2 m/s gives 2.5 s, and then
     * retargets through slideTo(end).
     */
    public void slideTo(MapPosRotation end, float speedMetersPerSec) {
        if (fromRotation == null) {
            slideTo(end);
        } else {
            commitSlideStep();
            double deltaX = fromRotation.position.getX() - end.position.getX();
            double deltaY = fromRotation.position.getY() - end.position.getY();
            // Distance uses X and Y only.
            float dist = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            if(dist < 1e-05) {
                // A target closer than 1e-05 returns without retargeting.
                return;
            }
            if (speedMetersPerSec > 1e-05) {
                slideTimeSec.set(dist / speedMetersPerSec); // now slideTime holds the # seconds
                slideTo(end);
            } else {
                // A zero or negative speed makes the step per tick almost zero, so the billboard
                // barely moves.
                slideTimeSec.set(Float.MAX_VALUE); // now slideTime holds the # seconds
                slideTo(end);
            }
        }
    }

    /**
     * Runs on the executor thread every frame. Step = 1 / (fps * seconds): at 30 fps and 1.25 s
     * that is 1/37.5, about 0.027, so 38 ticks reach 1 because of the clamp.
     */
    private void animateStep() {
        double interpFactor = slideProgress.get();
        if (interpFactor < 1.0f) {
            // The 1e-05 floor prevents division by zero.
            double secondsToComplete = Math.max(slideTimeSec.get(),1e-05);
            // convert framesPerSec to 1/secondsToComplete / framesPerSec
            double deltaInterp = 1.f / ( framesPerSec * secondsToComplete);
            double nextProgress = Math.min(interpFactor + deltaInterp, 1.0);
            slideProgress.set(nextProgress);
            MapPosRotation interpedRot = new MapPosRotation(fromRotation, toRotation, nextProgress);
            billboard.setPos(interpedRot.position);
            billboard.setRotation(interpedRot.angle);
        } else {
            slideComplete = true;
            HashSet<EndPointReachedListener> listeners;
            synchronized (endListeners) {
                // The listeners are copied under the lock and called outside it, because
                // advanceRoute may call stopFollowRoute, which removes from this set.
                listeners = new HashSet<>(endListeners);
            }
            listeners.forEach(EndPointReachedListener::onEndPointReached);
        }
    }
}
