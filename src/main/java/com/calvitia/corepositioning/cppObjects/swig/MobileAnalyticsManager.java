package com.calvitia.corepositioning.cppObjects.swig;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsSessionCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CppInternalStateCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MobileAnalyticsCallback;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The core's analytics: the app's screens, searches, marketing and map events, batched into mobile
 * analytics packages; the user's positions in a building, batched into analytics packages; and a
 * session and internal-state package when the core starts. A package is a JSON document handed to
 * the Java side, keyed by building id (-1 when not in a building), for upload.
 */
public class MobileAnalyticsManager {
    /** Events are sent this long after the first of a batch. */
    static final long EVENT_BATCH_MS = 2000;
    /** Positions are sent in batches of this many, or when the user leaves the building. */
    static final int POSITION_BATCH = 20;

    private static final Gson GSON = new Gson();

    private final CalvitiaPositioningCpp core;
    private final ScheduledExecutorService executor;
    private final List<Map<String, Object>> events = new ArrayList<>();
    private final List<Map<String, Object>> positions = new ArrayList<>();
    private int positionsBuildingId = -1;
    private String currentScreen;

    MobileAnalyticsManager(CalvitiaPositioningCpp core, ScheduledExecutorService executor) {
        this.core = core;
        this.executor = executor;
    }

    public void updateCurrentScreen(String screenName) {
        updateCurrentScreen(screenName, null);
    }

    public synchronized void updateCurrentScreen(String screenName, AnalyticsBundleContent bundleContent) {
        currentScreen = screenName;
        Map<String, Object> event = event("screen", bundleContent);
        event.put("screen", screenName);
        add(event);
    }

    public synchronized void addSearchEvent(String intentId, String searchRequestId, AnalyticsBundleContent searchData, String searchString) {
        Map<String, Object> event = event("search", searchData);
        event.put("intentId", intentId);
        event.put("searchRequestId", searchRequestId);
        event.put("searchString", searchString);
        add(event);
    }

    public synchronized void addMarketingAnalyticsEvent(String eventTitle, MarketingEventType eventType, MarketingInteractionType interactionType) {
        Map<String, Object> event = event("marketing", null);
        event.put("title", eventTitle);
        event.put("eventType", eventType);
        event.put("interaction", interactionType);
        add(event);
    }

    public synchronized void addMapAnalyticsEvent(CppWaypoint waypoint, MapAnalyticsActionType actionType) {
        Map<String, Object> event = event("map", null);
        event.put("action", actionType);
        event.put("waypoint", waypoint);
        add(event);
    }

    private Map<String, Object> event(String kind, AnalyticsBundleContent bundle) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("kind", kind);
        event.put("time", System.currentTimeMillis());
        event.put("currentScreen", currentScreen);
        if (bundle != null) {
            event.put("bundle", bundle);
        }
        return event;
    }

    private void add(Map<String, Object> event) {
        events.add(event);
        if (events.size() == 1) {
            executor.schedule(this::sendEvents, EVENT_BATCH_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The user's building is read before this manager's lock is taken: a position comes in holding
     * the position engine's lock and then takes this one (onPosition), so the other order would
     * deadlock.
     */
    private void sendEvents() {
        int buildingId = buildingId();
        synchronized (this) {
            MobileAnalyticsCallback callback = core.mobileAnalyticsCallback;
            if (!events.isEmpty() && callback != null) {
                callback.sendMobileAnalyticsPackage(buildingId, pack(buildingId, "events", new ArrayList<>(events)));
            }
            events.clear();
        }
    }

    /** Each position the core reports. */
    synchronized void onPosition(Position position) {
        if (position.getBuildingId() != positionsBuildingId) {
            sendPositions();
            positionsBuildingId = position.getBuildingId();
        }
        if (positionsBuildingId < 0) {
            return;
        }
        Map<String, Object> sample = new LinkedHashMap<>();
        sample.put("floorId", position.getFloorId());
        sample.put("x", position.getX());
        sample.put("y", position.getY());
        sample.put("time", (long) position.getTimestamp());
        positions.add(sample);
        if (positions.size() >= POSITION_BATCH) {
            sendPositions();
        }
    }

    private void sendPositions() {
        AnalyticsCallback callback = core.analyticsCallback;
        if (!positions.isEmpty() && callback != null) {
            callback.sendAnalyticsPackage(positionsBuildingId, pack(positionsBuildingId, "positions", new ArrayList<>(positions)));
        }
        positions.clear();
    }

    /** The session's start, and the core's state then. */
    synchronized void onSessionStart(Map<String, Object> state) {
        AnalyticsSessionCallback session = core.analyticsSessionCallback;
        if (session != null) {
            Map<String, Object> start = new LinkedHashMap<>();
            start.put("event", "start");
            start.put("time", System.currentTimeMillis());
            session.sendAnalyticsSessionPackage(-1, pack(-1, "session", start));
        }
        CppInternalStateCallback internalState = core.cppInternalStateCallback;
        if (internalState != null) {
            internalState.sendCppInternalStatePackage(-1, pack(-1, "state", state));
        }
    }

    private int buildingId() {
        Position position = core.getPosition();
        return position != null ? position.getBuildingId() : -1;
    }

    private ObjectDataMap pack(int buildingId, String name, Object content) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("userId", core.getUserId());
        document.put("buildingId", buildingId);
        document.put(name, content);
        ObjectDataMap data = new ObjectDataMap();
        data.put(buildingId, new ByteArray(GSON.toJson(document).getBytes(StandardCharsets.UTF_8)));
        return data;
    }
}
