package com.calvitia.positioning.core.network.property_metadata.response;

import com.calvitia.positioning.core.network.property_metadata.model.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The property metadata as the server sends it (GET Cms/Property/&lt;id&gt;). */
public class Cms {

    /** The name in the device's language, else in English; null when there is neither. */
    public static String localized(Map<String, String> names) {
        if (names == null) {
            return null;
        }
        String name = names.get(Locale.getDefault().getLanguage());
        return name != null ? name : names.get("en");
    }

    public static class Property {
        public int propertyId;
        public Map<String, String> longName;
        public Map<String, String> shortName;
        public List<Building> buildings = new ArrayList<>();
        public List<Category> categories = new ArrayList<>();
        public List<Entity> entities = new ArrayList<>();
    }

    public static class Building {
        public int buildingId;
        public Map<String, String> longName;
        public Map<String, String> shortName;
        public Map<String, String> description;
        public String fullAddress;
        public String phoneNumber;
        public String website;
        public List<Floor> floors = new ArrayList<>();
    }

    public static class Floor {
        public int floorId;
        public Map<String, String> longName;
        public Map<String, String> shortName;
    }

    /** One named entity of the map data; x and y place its label. */
    /** Per building, the messages given on reaching a destination there. */
    public static class DestinationInstructionsResponse {
        public List<BuildingRoutingMessages> buildingRoutingMessages = new ArrayList<>();

        public List<BuildingRoutingMessages> getBuildingRoutingMessages() {
            return buildingRoutingMessages;
        }
    }

    /** The destination messages of one building. */
    public static class BuildingRoutingMessages {
        public int buildingId;
        public List<RoutingMessage> routingMessages = new ArrayList<>();

        public int getBuildingId() {
            return buildingId;
        }

        public List<RoutingMessage> getRoutingMessages() {
            return routingMessages;
        }
    }

    /** The message given on reaching one entity. */
    public static class RoutingMessage {
        public int entityId;
        public String endMsg;

        public int getEntityId() {
            return entityId;
        }

        public String getEndMsg() {
            return endMsg;
        }
    }

    public static class Entity {
        public int propertyId;
        public int buildingId;
        public int floorId;
        public int entityId;
        public Map<String, String> longName;
        public String categoryId;
        public List<String> tags = new ArrayList<>();
        public String keywords;
        public String iconUrl;
        /** What the entity sheet tells of the place (its About, telephone, website and opening-hours rows); null when not given. */
        public Map<String, String> description;
        public String phoneNumber;
        public String website;
        public String openingHours;
        public double x;
        public double y;
    }
}
