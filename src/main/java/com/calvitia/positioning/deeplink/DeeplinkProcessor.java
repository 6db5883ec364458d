package com.calvitia.positioning.deeplink;

import android.net.Uri;

import com.calvitia.positioning.coreObjects.EntityZone;

/**
 * Handles the deeplinks meant for the SDK: {@code calvitia://map?propertyId=…} with optional
 * {@code buildingId}, {@code floorId} and {@code entityId}, which point at a place of the map.
 */
public class DeeplinkProcessor {

    /** Told what place a deeplink points at; ids the link leaves out are -1. */
    public interface Callback {
        void onMapTarget(EntityZone target);
    }

    /** Whether the link was meant for the SDK (and then handled). */
    public boolean processDeepLink(Uri uri, Callback callback) {
        if (uri == null || !"calvitia".equals(uri.getScheme()) || !"map".equals(uri.getHost())) {
            return false;
        }
        int propertyId = id(uri, "propertyId");
        if (propertyId <= 0) {
            return false;
        }
        callback.onMapTarget(new EntityZone(propertyId, id(uri, "buildingId"), id(uri, "floorId"), id(uri, "entityId")));
        return true;
    }

    private static int id(Uri uri, String name) {
        try {
            String value = uri.getQueryParameter(name);
            return value != null ? Integer.parseInt(value) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
