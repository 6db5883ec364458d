/*
 * Measures elapsed wall-clock milliseconds between a start call and an end call that share a key,
 * using one lazily created instance. start records System.currentTimeMillis() in a map. end reads
 * that entry, removes it and returns the difference. The enum overloads use the constant's name as
 * the key. The Ref returned by start lets a caller end the interval without keeping the key
 * string.
 */
package com.calvitia.positioning.core.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A lightweight utility class that helps with timing event durations.
 * Call getInstance().start(key) and getInstance().end(key).
 */
@SuppressWarnings({"UnusedAssignment", "UnusedReturnValue", "unused"})
public class LogTime {
    public enum LogTimeKey {
        CHECK_APP_UPDATE,
        CHECK_LICENSE,
        GET_PROPERTY,
        CORE_SDK_INITIALIZE,
        MAP_SDK_INITIALIZE,
        CORE_PLUS_MAP_PLUS_MAPUI_SDK_INITIALIZE
    }

    private static LogTime instance;

    public static synchronized LogTime getInstance() {
        if (instance == null) {
            instance = new LogTime();
        }
        return instance;
    }

    private final Map<String, Long> startTimes = new HashMap<>();
    // Milliseconds, compared against the elapsed time in end.
    private long threshold = 5000;  // 5 seconds

    public static class Ref {
        private final String key;

        public Ref(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public void end() {
            LogTime.getInstance().end(key);
        }
    }

    public Ref start(LogTimeKey key) {
        return start(key.name());
    }

    /**
     * Press start to time an action.
     */
    public Ref start(String key) {
        // A key that is already running keeps its first start time. For example, start("A") at
        // 1000 ms, start("A") at 3000 ms and end("A") at 4000 ms returns 3000. forceStart resets
        // the start time instead.
        if (startTimes.get(key) == null) {
            if (key == null) {
                // A null key gets a random UUID, so each null start creates a separate entry that
                // only the returned Ref can end.
                key = UUID.randomUUID().toString();
            }

            startTimes.put(key, System.currentTimeMillis());
        }

        Ref ref = new Ref(key);
        return ref;
    }

    public Ref forceStart(LogTimeKey key) {
        return forceStart(key.name());
    }

    /**
     * Starts timing, overwriting any previous start for the same key.
     */
    public Ref forceStart(String key) {
        startTimes.put(key, System.currentTimeMillis());
        Ref ref = new Ref(key);
        return ref;
    }

    public long end(LogTimeKey key) {
        return end(key.name());
    }

    /**
     * Press end to return the time elapsed since start was pressed.
     */
    public long end(String key) {
        // A key never started, or already ended, returns -1, because end removes the entry.
        if (!startTimes.containsKey(key)) {
            return -1;
        }

        long time = -1;
        Long startTime = startTimes.get(key);
        if (startTime != null) {
            time = System.currentTimeMillis() - startTime;
        }

        startTimes.remove(key);

        Long timeSeconds = null;
        Long thresholdSeconds = null;

        if (time <= threshold) {
            timeSeconds = time / 1000;
        } else {
            timeSeconds = time / 1000;
            thresholdSeconds = threshold / 1000;
        }

        return time;
    }
}
