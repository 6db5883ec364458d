package com.calvitia.corepositioning.cppObjects.swig;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.GeofenceCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The alerts and geofences the core watches: each position is checked against their zones, and
 * entering (action 1) or leaving (action 2) one is told to its listener. An alert with marketing
 * content is told to the marketing listeners too. All methods hold the engine's lock.
 */
final class AlertEngine {
    static final int ENTER = 1;
    static final int LEAVE = 2;

    /**
     * An alert as the app adds it (JSON): {"alertType": int, "geofenceKey": "…", "url": "…",
     * "propertyId": int, "buildingId": int or -1, "floorId": int or -1, "polygon": [[x, y], …],
     * "marketing": optional event info, "blocking": optional, true when routes may not cross its
     * zone}.
     */
    private static final class Alert {
        int alertType;
        String geofenceKey;
        String url;
        int propertyId;
        int buildingId = -1;
        int floorId = -1;
        double[][] polygon = new double[0][];
        String marketing;
        boolean blocking;
        transient CppGeofenceTrigger zone;
        transient MercatorVector boundary;
    }

    private final CalvitiaPositioningCpp core;
    private final List<Alert> alerts = new ArrayList<>();
    private final Map<Integer, Map<String, CppGeofenceTrigger>> geofences = new HashMap<>();
    /** The alerts ("a" + type + key) and geofences ("g" + client + key) the user is in. */
    private final Set<String> inside = new HashSet<>();

    AlertEngine(CalvitiaPositioningCpp core) {
        this.core = core;
    }

    /** False for JSON that is no alert. */
    synchronized boolean addAlert(String json) {
        Alert alert;
        try {
            alert = new Gson().fromJson(json, Alert.class);
        } catch (JsonParseException e) {
            return false;
        }
        if (alert == null || alert.geofenceKey == null || alert.polygon.length < 3) {
            return false;
        }
        MercatorVector polygon = new MercatorVector();
        for (double[] point : alert.polygon) {
            polygon.add(new Mercator(point[0], point[1]));
        }
        alert.zone = new CppGeofenceTrigger(alert.geofenceKey, alert.propertyId, alert.buildingId, alert.floorId, polygon);
        alert.boundary = polygon;
        delete(earlier -> earlier.alertType == alert.alertType && earlier.geofenceKey.equals(alert.geofenceKey));
        alerts.add(alert);
        return true;
    }

    synchronized void deleteAlert(int propertyId, String geofenceKey) {
        delete(alert -> alert.propertyId == propertyId && alert.geofenceKey.equals(geofenceKey));
    }

    synchronized void deleteAlerts(int alertType) {
        delete(alert -> alert.alertType == alertType);
    }

    private void delete(Predicate<Alert> which) {
        for (Iterator<Alert> it = alerts.iterator(); it.hasNext(); ) {
            Alert alert = it.next();
            if (which.test(alert)) {
                inside.remove("a" + alert.alertType + ":" + alert.geofenceKey);
                it.remove();
            }
        }
    }

    /** False when the client already has a geofence with that key. */
    synchronized boolean addGeofence(int clientId, CppGeofenceTrigger trigger) {
        Map<String, CppGeofenceTrigger> client = geofences.computeIfAbsent(clientId, id -> new LinkedHashMap<>());
        return client.putIfAbsent(trigger.getKey(), trigger) == null;
    }

    /** False when the client has no such geofence. */
    synchronized boolean removeGeofence(int clientId, String key) {
        Map<String, CppGeofenceTrigger> client = geofences.get(clientId);
        inside.remove("g" + clientId + ":" + key);
        return client != null && client.remove(key) != null;
    }

    /** False when the client had no geofence. */
    synchronized boolean removeAllGeofences(int clientId) {
        Map<String, CppGeofenceTrigger> client = geofences.remove(clientId);
        if (client == null) {
            return false;
        }
        for (String key : client.keySet()) {
            inside.remove("g" + clientId + ":" + key);
        }
        return !client.isEmpty();
    }

    synchronized void onPosition(Position position) {
        for (Alert alert : new ArrayList<>(alerts)) {
            Integer action = crossing("a" + alert.alertType + ":" + alert.geofenceKey, alert.zone.contains(position));
            if (action != null) {
                AlertEventCallback alertCallback = core.alertEventCallback;
                if (alertCallback != null) {
                    alertCallback.onAlertEvent(action, alert.geofenceKey, alert.url);
                }
                MarketingEventCallback marketingCallback = core.marketingEventCallback;
                if (alert.marketing != null && marketingCallback != null) {
                    marketingCallback.onMarketingEvent(action, alert.geofenceKey, alert.marketing);
                    if (action == ENTER) {
                        marketingCallback.onMarketingContentRequest(alert.alertType, new MarketingDataCallback(core));
                    }
                }
            }
        }
        GeofenceCallback callback = core.geofenceCallback;
        for (Map.Entry<Integer, Map<String, CppGeofenceTrigger>> client : new ArrayList<>(geofences.entrySet())) {
            for (CppGeofenceTrigger trigger : new ArrayList<>(client.getValue().values())) {
                if (geofences.get(client.getKey()) != client.getValue() || client.getValue().get(trigger.getKey()) != trigger) {
                    continue;
                }
                Integer action = crossing("g" + client.getKey() + ":" + trigger.getKey(), trigger.contains(position));
                if (action != null && callback != null) {
                    callback.onGeofenceEvent(client.getKey(), trigger.getKey(), action == ENTER);
                }
            }
        }
    }

    /**
     * The keys of the blocking alerts whose zones the route crosses: a segment in the alert's
     * property, building and floor (as for a position: -1 is any) with a point of its path in the
     * zone or a step of it across the zone's edge.
     */
    synchronized List<String> blocking(CppRouteResponse.CppRoute route) {
        List<String> keys = new ArrayList<>();
        for (Alert alert : alerts) {
            if (!alert.blocking) {
                continue;
            }
            for (CppRouteResponse.CppRouteSegment segment : route.getSegments()) {
                boolean sameZone = segment.getPropertyId() == alert.propertyId
                        && (alert.buildingId < 0 || segment.getBuildingId() == alert.buildingId)
                        && (alert.floorId < 0 || segment.getFloorId() == alert.floorId);
                if (sameZone && CppPolygon.crosses(alert.boundary, segment.getPath())) {
                    keys.add(alert.geofenceKey);
                    break;
                }
            }
        }
        return keys;
    }

    /** ENTER or LEAVE when the zone's state changes, else null. */
    private Integer crossing(String zone, boolean isInside) {
        if (isInside == inside.contains(zone)) {
            return null;
        }
        if (isInside) {
            inside.add(zone);
            return ENTER;
        }
        inside.remove(zone);
        return LEAVE;
    }
}
