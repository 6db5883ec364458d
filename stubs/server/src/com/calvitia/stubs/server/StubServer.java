// Stand-in for the SDK's backend (see stubs/server/README.md): the HTTP server the SDK talks to.
package com.calvitia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A loopback HTTP server that answers the SDK's backend calls from a data folder and records every request. */
public final class StubServer {

    /** One request as received: path below /api/ without leading or repeated slashes, decoded query, body text (gunzipped) and raw body bytes. */
    public record Recorded(String method, String path, String query, String body, byte[] rawBody) {
    }

    private static final Gson GSON = new Gson();

    private final DataFolder data;
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Recorded> requests = new ArrayList<>();

    private StubServer(File dataDir, int port) throws IOException {
        data = new DataFolder(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StubServer start(File dataDir) {
        return start(dataDir, 0);
    }

    public static StubServer start(File dataDir, int port) {
        if (!dataDir.isDirectory()) throw new IllegalArgumentException("no data folder: " + dataDir);
        try {
            return new StubServer(dataDir, port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public List<Recorded> getRequests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        File dataDir = new File(args.length > 0 ? args[0] : "stubs/server/data");
        StubServer server = start(dataDir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
            boolean api = path.startsWith("api/");
            if (api) path = path.substring(4);
            String body;
            try {
                boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
                body = new String(gzip ? new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes() : raw,
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = null;
            }
            synchronized (requests) {
                requests.add(new Recorded(method, path, ex.getRequestURI().getQuery(), body, raw));
            }
            if (body == null) {
                sendJson(ex, 400, error("body is not gzip"));
            } else if (!api) {
                sendJson(ex, 404, error("not below /api/"));
            } else {
                route(ex, method, path.replaceFirst("/$", ""), body);
            }
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
            sendJson(ex, 400, error("bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 500, error(e.toString()));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String body) throws IOException {
        if (method.equals("POST")) {
            switch (path) {
                case "MapData/PropertyList" -> propertyList(ex, body);
                case "MapData/PropertyFiles" -> propertyFiles(ex, body);
                case "MapData/BuildingListFiles" -> buildingListFiles(ex, body);
                case "Auth/ValidateLicence" -> sendJson(ex, 403, error("no licence is verified here"));
                case "Auth/Login" -> login(ex, body);
                case "Analytics/PostAnalyticsPackage", "Analytics/PostAnalyticsSessionPackage",
                        "Analytics/PostCppInternalStatePackage", "MobileAnalytics/PostMobileAnalyticsPackage",
                        "DataCapture/PostPackage", "Calibration/PostByPathPackage", "analytics/PostUserLivePosition",
                        "firebase/PostUserFirebaseToken", "UserMapReport/PostUserMapReportEvent"
                        -> sendJson(ex, 200, new JsonObject());
                default -> sendJson(ex, 404, error("unknown path"));
            }
        } else if (method.equals("GET")) {
            if (path.equals("storage/fileset")) {
                fileset(ex);
            } else if (path.equals("mapOverlays")) {
                mapOverlays(ex);
            } else if (path.matches("[^/]+/[^/]+\\.mbtiles")) {
                tilePackage(ex, path.substring(path.indexOf('/') + 1));
            } else if (path.matches("Cms/Property/\\d+")) {
                File file = data.metadata(Integer.parseInt(path.substring("Cms/Property/".length())));
                if (file == null) sendJson(ex, 404, error("unknown property"));
                else sendJson(ex, 200, withIconUrls(DataFolder.read(file).getAsJsonObject()));
            } else if (path.matches("icons/[^/]+\\.png")) {
                File file = data.icon(path.substring("icons/".length()));
                if (file == null) sendJson(ex, 404, error("no such icon"));
                else send(ex, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                sendJson(ex, 404, error("unknown path"));
            }
        } else {
            // A HEAD request lands here and gets 405, so a HEAD on a tile package fails, whereas
            // S3 answers HEAD Object with the headers a GET would send.
            sendJson(ex, 405, error("method not allowed"));
        }
    }

    private void propertyList(HttpExchange ex, String body) throws IOException {
        JsonParser.parseString(body);
        JsonObject map = new JsonObject();
        for (DataFolder.Property property : data.properties()) {
            map.add(String.valueOf(property.id()), property.info());
        }
        JsonObject answer = new JsonObject();
        answer.add("propertyMap", map);
        sendJson(ex, 200, answer);
    }

    private void propertyFiles(HttpExchange ex, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        DataFolder.Property property = data.property(intField(request, "mapDataId"));
        if (property == null) {
            sendJson(ex, 404, error("unknown property"));
            return;
        }
        JsonArray items = new JsonArray();
        if (intField(request, "currentVersion") < property.maxVersion()) {
            for (File file : DataFolder.dataFiles(new File(property.dir(), "PropertyData"))) {
                JsonObject item = new JsonObject();
                item.addProperty("dataId", property.id() + "_" + DataFolder.type(file) + "_" + property.maxVersion());
                items.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("dataItems", items);
        sendJson(ex, 200, answer);
    }

    private void buildingListFiles(HttpExchange ex, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonArray answerItems = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("buildings")) {
            JsonObject wanted = element.getAsJsonObject();
            DataFolder.Building building = data.building(intField(wanted, "buildingId"));
            if (building == null || intField(wanted, "dataVersion") >= building.maxVersion()) continue;
            JsonArray items = new JsonArray();
            long bytes = 0;
            for (File file : DataFolder.dataFiles(building.dir())) {
                JsonObject item = new JsonObject();
                item.addProperty("filerId", building.id() + "_" + DataFolder.type(file) + "_" + building.maxVersion());
                items.add(item);
                bytes += file.length();
            }
            JsonObject answerItem = new JsonObject();
            answerItem.addProperty("buildingId", building.id());
            answerItem.addProperty("totalSizeKb", (bytes + 1023) / 1024);
            answerItem.add("dataItems", items);
            answerItems.add(answerItem);
        }
        JsonObject answer = new JsonObject();
        answer.add("buildingDataItems", answerItems);
        sendJson(ex, 200, answer);
    }

    private void fileset(HttpExchange ex) throws IOException {
        String ids = query(ex.getRequestURI().getRawQuery()).get("id");
        if (ids == null || ids.isBlank()) throw new IllegalArgumentException("no id");
        Map<String, File> entries = new LinkedHashMap<>();
        for (String id : ids.split("\\|")) {
            File file = data.item(id);
            if (file == null) {
                sendJson(ex, 404, error("unknown data item " + id));
                return;
            }
            String folder = file.getParentFile().getName().equals("PropertyData") ? "PropertyData/" : "BuildingData/";
            entries.put(folder + id + ".json", file);
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, 0);
        try (ZipOutputStream zip = new ZipOutputStream(ex.getResponseBody())) {
            for (Map.Entry<String, File> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                Files.copy(entry.getValue().toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    /** The property's overlays of one building floor, or (without building and floor) those of no building. */
    private void mapOverlays(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (query.get("property") == null) throw new IllegalArgumentException("no property");
        int propertyId = Integer.parseInt(query.get("property"));
        int buildingId = Integer.parseInt(query.getOrDefault("building", "-1"));
        int floorId = Integer.parseInt(query.getOrDefault("floor", "-1"));
        JsonArray answer = new JsonArray();
        for (JsonElement element : data.overlays(propertyId)) {
            JsonObject overlay = element.getAsJsonObject();
            if (overlay.get("propertyId").getAsInt() == propertyId
                    && Math.max(overlay.get("buildingId").getAsInt(), -1) == buildingId
                    && Math.max(overlay.get("floorId").getAsInt(), -1) == floorId) {
                answer.add(overlay);
            }
        }
        sendJson(ex, 200, answer);
    }

    /** An S3 object GET, path-style (any bucket): the tile package data/tiles/<key>, with its MD5 as ETag. */
    private void tilePackage(HttpExchange ex, String key) throws IOException {
        File file = data.tilePackage(key);
        if (file == null) {
            // A missing key gets a JSON error body here, whereas S3 answers a missing key with an
            // XML error document (NoSuchKey, or AccessDenied without list permission).
            sendJson(ex, 404, error("no such key " + key));
            return;
        }
        // Any Range header is ignored and the whole file goes out with 200, whereas S3 answers a
        // ranged GET with 206 and only the requested bytes.
        byte[] bytes = Files.readAllBytes(file.toPath());
        try {
            StringBuilder md5 = new StringBuilder();
            // The ETag here is always the plain MD5 of the whole file; S3 gives that only for
            // objects uploaded in one part, and a multipart upload's ETag is not an MD5 of the
            // content.
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", b));
            ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        send(ex, 200, "application/octet-stream", bytes);
    }

    /** The metadata with its categories' and places' icon paths (below the base URL) as URLs on this server. */
    private JsonObject withIconUrls(JsonObject metadata) {
        for (String list : new String[]{"categories", "entities"}) {
            if (!metadata.has(list)) {
                continue;
            }
            for (JsonElement element : metadata.getAsJsonArray(list)) {
                JsonObject item = element.getAsJsonObject();
                if (item.has("iconUrl") && !item.get("iconUrl").isJsonNull()) {
                    item.addProperty("iconUrl", getBaseUrl() + item.get("iconUrl").getAsString());
                }
            }
        }
        return metadata;
    }

    private void login(HttpExchange ex, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 2);
        answer.add("properties", new JsonArray());
        for (JsonElement element : data.users()) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(stringField(request, "email"))
                    && user.get("password").getAsString().equals(stringField(request, "password"))) {
                answer.addProperty("result", 0);
                answer.add("licenceId", user.get("licenceId"));
                answer.add("properties", user.get("properties"));
            }
        }
        sendJson(ex, 200, answer);
    }

    private static int intField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive()) throw new IllegalArgumentException("no " + name);
        return value.getAsInt();
    }

    private static String stringField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static void sendJson(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
