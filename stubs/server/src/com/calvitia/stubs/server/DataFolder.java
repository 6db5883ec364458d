// Stand-in for the SDK's backend (see stubs/server/README.md): reads its sample data folder.
package com.calvitia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The data folder: property infos, data item files (by item id), property metadata and users, read afresh on each call. */
final class DataFolder {

    /** One property: its folder and its info.json. */
    record Property(File dir, JsonObject info) {
        int id() {
            return info.get("propertyId").getAsInt();
        }

        int maxVersion() {
            return info.get("propertyDataMaxVersion").getAsInt();
        }
    }

    /** One building of a property: its info entry from the property's info.json. */
    record Building(Property property, JsonObject info) {
        int id() {
            return info.get("buildingId").getAsInt();
        }

        int maxVersion() {
            return info.get("buildingDataMaxVersion").getAsInt();
        }

        File dir() {
            return new File(property.dir(), "BuildingData/" + id());
        }
    }

    private final File root;

    DataFolder(File root) {
        this.root = root;
    }

    /** Every data/property-* folder with an info.json, ordered by property id. */
    List<Property> properties() {
        File[] dirs = root.listFiles(f -> f.isDirectory() && f.getName().startsWith("property-")
                && new File(f, "info.json").isFile());
        List<Property> list = new ArrayList<>();
        for (File dir : dirs == null ? new File[0] : dirs) {
            list.add(new Property(dir, read(new File(dir, "info.json")).getAsJsonObject()));
        }
        list.sort(Comparator.comparingInt(Property::id));
        return list;
    }

    Property property(int propertyId) {
        return properties().stream().filter(p -> p.id() == propertyId).findFirst().orElse(null);
    }

    Building building(int buildingId) {
        for (Property property : properties()) {
            for (JsonElement b : property.info().getAsJsonArray("buildings")) {
                Building building = new Building(property, b.getAsJsonObject());
                if (building.id() == buildingId) return building;
            }
        }
        return null;
    }

    /** The *.json data files of a folder whose names are data types, ordered by type. */
    static List<File> dataFiles(File dir) {
        File[] files = dir.listFiles(f -> f.isFile() && f.getName().matches("\\d+\\.json"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparingInt(DataFolder::type));
        return list;
    }

    static int type(File dataFile) {
        return Integer.parseInt(dataFile.getName().replace(".json", ""));
    }

    /** The file of a data item id {@code <owner>_<type>_<version>}, or null if unknown or not the current version. */
    File item(String itemId) {
        String[] parts = itemId.split("_");
        if (parts.length != 3 || !itemId.matches("\\d+_\\d+_\\d+")) return null;
        int owner = Integer.parseInt(parts[0]);
        int version = Integer.parseInt(parts[2]);
        Property property = property(owner);
        if (property != null) {
            File file = new File(property.dir(), "PropertyData/" + parts[1] + ".json");
            return version == property.maxVersion() && file.isFile() ? file : null;
        }
        Building building = building(owner);
        if (building != null) {
            File file = new File(building.dir(), parts[1] + ".json");
            return version == building.maxVersion() && file.isFile() ? file : null;
        }
        return null;
    }

    /** The property's metadata.json, or null if there is none. */
    File metadata(int propertyId) {
        Property property = property(propertyId);
        File file = property == null ? null : new File(property.dir(), "metadata.json");
        return file != null && file.isFile() ? file : null;
    }

    /** The property's overlays.json (a JSON array), empty if there is none. */
    JsonArray overlays(int propertyId) {
        Property property = property(propertyId);
        File file = property == null ? null : new File(property.dir(), "overlays.json");
        return file != null && file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
    }

    /** The tile package data/tiles/<key>, or null if there is none. */
    File tilePackage(String key) {
        File file = new File(root, "tiles/" + key);
        return !key.contains("/") && file.isFile() ? file : null;
    }

    /** The icon data/icons/<name>, or null if there is none. */
    File icon(String name) {
        File file = new File(root, "icons/" + name);
        return !name.contains("/") && file.isFile() ? file : null;
    }

    JsonArray users() {
        File file = new File(root, "users.json");
        return file.isFile() ? read(file).getAsJsonArray() : new JsonArray();
    }

    static JsonElement read(File file) {
        try {
            return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
