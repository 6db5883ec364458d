/*
 * Turns radio scans, GPS fixes and motion sensors into position reports for the core's callbacks.
 * onWifi, onBle and onPeer match each scan against the transmitters of the building data currently
 * cached, store the matches as weighted observations and call estimate. estimate either places the
 * user in a building through locate or falls back to a recent GPS fix; onGps goes straight to
 * estimate. Each report passes through report, which stores the position, animates the move,
 * refreshes nearby properties and entities and hands the position to the core. The confirmed zone
 * and the pending zone are shared by the automatic estimate and the user's corrections, so a
 * user's choice becomes the floor that later estimates keep.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BearingCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NearbyEntityListCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NearbyLocationChangeCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.PositioningCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ZoneChangeConfirmationCallback;
import com.calvitia.positioning.core.utils.calcs.MapCalc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The core's position estimate. Indoors it is the weighted centroid of the known beacons and
 * access points heard (weight 1/d², d the distance the signal's loss gives); the building and floor
 * are those most of the weight lies on. Outdoors it is the GPS fix. A change of floor within a
 * building waits for the user's confirmation; the user may also set the location, floor or nearby
 * entity. All methods hold the engine's lock.
 */
final class PositionEngine {
    /** Scans older than this are no longer used. */
    static final long OBSERVATION_MS = 5000;
    /**
     * A GPS fix older than this is not used when no indoor scan is fresh.
     */
    static final long GPS_MS = 30000;
    /** Properties this close (metres) count as nearby. */
    static final double NEARBY_METRES = 300;
    /** An indoor estimate less certain than this (metres) makes the core offer the nearby entities. */
    static final double UNCERTAIN_METRES = 8;
    /**
     * Interpolated frames sent for a move that stays on the same floor.
     */
    static final int ANIMATION_FRAMES = 5;
    /** The floor of the error ellipse, 1 m. */
    static final double MIN_ERROR_METRES = 1;

    /** A beacon or access point of the map data. */
    private static final class Transmitter {
        final int propertyId;
        final int buildingId;
        final int floorId;
        final double x;
        final double y;
        /**
         * The signal level at which Observation puts the transmitter 1 m away: a reading equal to
         * it gives a distance of exactly 1.
         */
        final int txPower;

        /**
         * Takes the property and building ids from the building data that the transmitter belongs
         * to.
         */
        Transmitter(CppBuildingData building, int floorId, double x, double y, int txPower) {
            this(building.getPropertyId(), building.getBuildingId(), floorId, x, y, txPower);
        }

        Transmitter(int propertyId, int buildingId, int floorId, double x, double y, int txPower) {
            this.propertyId = propertyId;
            this.buildingId = buildingId;
            this.floorId = floorId;
            this.x = x;
            this.y = y;
            this.txPower = txPower;
        }
    }

    /** A known transmitter heard, with the weight its signal gives it. */
    private static final class Observation {
        final Transmitter transmitter;
        final double weight;
        /**
         * Set when the observation is made, so estimate measures age from when the engine received
         * the reading.
         */
        final long time = System.currentTimeMillis();

        Observation(Transmitter transmitter, float rssi) {
            this.transmitter = transmitter;
            // Example: txPower -59 and rssi -79 give 10^(20/20) = 10 m, so weight 0.01. A reading
            // stronger than txPower, such as -50, gives 0.355 m, which is raised to 0.5 m, so
            // weight 4.
            double metres = Math.max(0.5, Math.pow(10, (transmitter.txPower - rssi) / 20.0));
            // Inverse-square weight: a transmitter twice as far counts a quarter as much.
            this.weight = 1 / (metres * metres);
        }
    }

    private final CalvitiaPositioningCpp core;
    /**
     * Known access points of the latest Wi-Fi scan only. Each scan replaces the whole list, while
     * beacons build up in ble.
     */
    private List<Observation> wifi = new ArrayList<>();
    /** Beacons advertise one by one: the latest of each is kept. */
    private final Map<String, Observation> ble = new HashMap<>();
    /**
     * The latest GPS fix, its accuracy in metres and the time it arrived. estimate uses the fix
     * only while it is younger than GPS_MS.
     */
    private LatLng gps;
    private float gpsAccuracy;
    private long gpsTime;
    /**
     * The last reported position, null until the first report.
     */
    private Position position;
    /**
     * The zone whose floor is reported. It changes on entering a building and on the user's
     * confirmation or choice, and it is cleared outdoors.
     */
    private Zone zone;
    /**
     * The floor change awaiting confirmation, kept so that the same request is not sent again with
     * each estimate.
     */
    private Zone pendingZone;
    /**
     * Set on the first report, so setPositionVisibility(true) is sent only once.
     */
    private boolean visible;
    /**
     * Property ids reported as nearby last time, compared against each new position.
     */
    private final Set<Integer> nearbyProperties = new HashSet<>();
    /**
     * The building whose nearby entity list was last offered; -1 outside any building.
     */
    private int offeredBuildingId = -1;
    /**
     * The latest gravity or accelerometer vector; a magnetometer reading needs it to compute a
     * heading.
     */
    private float[] gravity;

    PositionEngine(CalvitiaPositioningCpp core) {
        this.core = core;
    }

    synchronized Position getPosition() {
        return position;
    }

    //region input

    synchronized void onWifi(WifiDataVector scan) {
        // The lookup is rebuilt from the cached buildings on every scan, so newly cached building
        // data counts from the next scan. A BSSID listed in two buildings keeps the last one put.
        Map<String, Transmitter> accessPoints = new HashMap<>();
        for (CppBuildingData building : loadedBuildings()) {
            for (MapDataDocuments.AccessPoint ap : building.getAccessPoints()) {
                accessPoints.put(ap.bssid, new Transmitter(building, ap.floorId, ap.x, ap.y, ap.txPower));
            }
        }
        List<Observation> heard = new ArrayList<>();
        for (WifiData data : scan) {
            Transmitter known = accessPoints.get(data.getBssid());
            if (known != null) heard.add(new Observation(known, data.getRss()));
        }
        // Replaces the previous scan even when nothing known was heard, which leaves only beacons
        // and GPS to estimate from.
        wifi = heard;
        estimate();
    }

    synchronized void onBle(BleDataVector scan) {
        Map<String, Transmitter> beacons = new HashMap<>();
        for (CppBuildingData building : loadedBuildings()) {
            for (MapDataDocuments.Beacon beacon : building.getBeacons()) {
                beacons.put(beaconKey(beacon.uuid, beacon.major, beacon.minor),
                        new Transmitter(building, beacon.floorId, beacon.x, beacon.y, beacon.txPower));
            }
        }
        // Only beacons heard in this scan get a fresh observation. Others keep theirs until
        // estimate stops using them after OBSERVATION_MS.
        for (BleData data : scan) {
            String key = beaconKey(data.getUuid(), data.getMajor(), data.getMinor());
            Transmitter known = beacons.get(key);
            if (known != null) ble.put(key, new Observation(known, data.getRssi()));
        }
        estimate();
    }

    /** Hex digits in either case name the same beacon. */
    private static String beaconKey(String uuid, int major, int minor) {
        // Locale.ROOT makes the lowercasing the same whatever the default locale is.
        return uuid.toLowerCase(Locale.ROOT) + ":" + major + ":" + minor;
    }

    /**
     * A position as the device advertises it to others: 10 bytes (a BLE advertisement with the
     * SDK's 128-bit service UUID holds no more), big-endian: the floor id (4), x and y in
     * decimetres from the building's south-west corner (2 + 2, unsigned), the error in metres (1)
     * and a spare byte. Null when the building's map data is not loaded.
     */
    static byte[] encodePeerPosition(Position position) {
        // The offsets are taken from a corner that onPeer computes again from the same building
        // boundary, so no absolute coordinates are sent.
        Mercator corner = southWestCorner(position.getBuildingId());
        if (corner == null) {
            return null;
        }
        // The error is the standard deviation along the wider axis, converted to metres.
        double error = Math.sqrt(Math.max(position.getVarX(), position.getVarY())) * Geo.metresPerUnit(position.getY());
        // Example: 25.37 units east of the corner becomes round(253.7) = 254. A value above 32767
        // turns negative as a short but keeps its 16 bits, and onPeer reads it back unsigned. The
        // error byte is capped at 255.
        return ByteBuffer.allocate(10).putInt(position.getFloorId())
                .putShort((short) Math.round((position.getX() - corner.getX()) * 10))
                .putShort((short) Math.round((position.getY() - corner.getY()) * 10))
                .put((byte) Math.min(255, Math.round(error))).put((byte) 0).array();
    }

    /** Another device advertised its position: it is heard like a beacon standing there. */
    synchronized void onPeer(BleAdHocProp peer, byte[] data) {
        // Anything other than the 10-byte layout of encodePeerPosition is ignored.
        if (data == null || data.length != 10) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data);
        // The floor id alone identifies the building, through the first building whose floor map
        // holds that id.
        CppBuildingInfo building = buildingOfFloor(in.getInt(0));
        Mercator corner = building != null ? southWestCorner(building.getBuildingId()) : null;
        if (corner == null) {
            return;
        }
        // & 0xFFFF reads the offset unsigned: a stored short of -1 becomes 65535, that is 6553.5
        // units from the corner.
        double x = corner.getX() + (in.getShort(4) & 0xFFFF) / 10.0;
        double y = corner.getY() + (in.getShort(6) & 0xFFFF) / 10.0;
        // The "peer:" prefix keeps peers apart from beacon keys. Each peer keeps its latest
        // observation, weighted by its advertised txPower and the power received from it.
        ble.put("peer:" + peer.getBssid(), new Observation(new Transmitter(building.getPropertyId(),
                building.getBuildingId(), in.getInt(0), x, y, peer.getTxPower()), peer.getRxPower()));
        estimate();
    }

    private static Mercator southWestCorner(int buildingId) {
        CppBuildingData building = MapDataManager.getInstance().getCachedBuildingDataUi(buildingId);
        if (building == null) {
            return null;
        }
        // The corner is the minimum x and the minimum y of the boundary, which need not be one of
        // its vertices.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        for (Mercator point : building.getBuildingBoundary().getBoundary()) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
        }
        return new Mercator(minX, minY);
    }

    synchronized void onGps(LatLng latLng, float accuracy) {
        gps = latLng;
        gpsAccuracy = accuracy;
        // This is the arrival time, which estimate compares with GPS_MS.
        gpsTime = System.currentTimeMillis();
        estimate();
    }

    /** Accelerometer or gravity plus magnetometer give the heading, in degrees from north. */
    synchronized void onSensor(Common.SensorType type, FloatVector values) {
        // Readings with fewer than three axes are ignored.
        if (values.size() < 3) {
            return;
        }
        float[] v = {values.get(0), values.get(1), values.get(2)};
        if (type == Common.SensorType.kGravity || type == Common.SensorType.kAccelerometer) {
            // Gravity and accelerometer readings both serve as the down vector, and the latest of
            // either one wins.
            gravity = v;
        } else if (type == Common.SensorType.kMagnetometer && gravity != null) {
            Float bearing = heading(gravity, v);
            BearingCallback callback = core.bearingCallback;
            if (bearing != null && callback != null) {
                callback.onUserBearingChange(bearing);
            }
        }
    }

    /** The azimuth of the device's y axis, from the gravity and magnetic field vectors. */
    static Float heading(float[] a, float[] e) {
        // h = e × a is the horizontal east direction in device coordinates.
        double hx = e[1] * a[2] - e[2] * a[1];
        double hy = e[2] * a[0] - e[0] * a[2];
        double hz = e[0] * a[1] - e[1] * a[0];
        double normH = Math.sqrt(hx * hx + hy * hy + hz * hz);
        double normA = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // A short h means the field lies nearly along gravity or is too weak, so no heading is
        // computed. A zero gravity vector can't be normalised either.
        if (normH < 0.1 || normA == 0) {
            return null;
        }
        hy /= normH;
        double ax = a[0] / normA;
        double az = a[2] / normA;
        hx /= normH;
        hz /= normH;
        // my is the y component of a × h, the north direction. atan2(hy, my) is then the angle
        // from north to the device's y axis.
        double my = az * hx - ax * hz;
        double degrees = Math.toDegrees(Math.atan2(hy, my));
        // Negative angles are moved into 0 to 360; for example, -30 becomes 330.
        return (float) (degrees < 0 ? degrees + 360 : degrees);
    }

    //endregion

    //region estimate

    private void estimate() {
        long now = System.currentTimeMillis();
        List<Observation> heard = new ArrayList<>();
        // Stale observations are only skipped here, not removed, so ble keeps an entry until its
        // beacon is heard again.
        for (Observation o : wifi) if (now - o.time <= OBSERVATION_MS) heard.add(o);
        for (Observation o : ble.values()) if (now - o.time <= OBSERVATION_MS) heard.add(o);
        // With no fresh scan, a GPS fix younger than GPS_MS gives an outdoor report. Otherwise
        // nothing is reported and the last position stands.
        if (heard.isEmpty()) {
            if (gps != null && now - gpsTime <= GPS_MS) {
                reportOutdoors(now);
            }
            return;
        }
        // The building is chosen first and the floor only among that building's observations, so a
        // heavier floor of another building can't win. inBuilding is never empty, so heaviest
        // always finds a key.
        int buildingId = heaviest(heard, true);
        List<Observation> inBuilding = new ArrayList<>();
        for (Observation o : heard) if (o.transmitter.buildingId == buildingId) inBuilding.add(o);
        int floorId = heaviest(inBuilding, false);
        // total ends above 0 because every weight is positive and the chosen floor has at least
        // one observation.
        double total = 0, x = 0, y = 0;
        for (Observation o : inBuilding) {
            if (o.transmitter.floorId == floorId) {
                total += o.weight;
                x += o.weight * o.transmitter.x;
                y += o.weight * o.transmitter.y;
            }
        }
        // Example: A at x 0 with weight 1 and B at x 10 with weight 0.25 give total 1.25 and x =
        // 2.5 / 1.25 = 2.
        x /= total;
        y /= total;
        // The variance is the weighted spread of the transmitters around the centroid. In the
        // example, vx = (1·4 + 0.25·64) / 1.25 = 16. A single transmitter gives 0, so the added
        // minimum variance keeps the ellipse from collapsing.
        double vx = 0, vy = 0, cxy = 0;
        for (Observation o : inBuilding) {
            if (o.transmitter.floorId == floorId) {
                double dx = o.transmitter.x - x, dy = o.transmitter.y - y;
                vx += o.weight * dx * dx / total;
                vy += o.weight * dy * dy / total;
                cxy += o.weight * dx * dy / total;
            }
        }
        // MIN_ERROR_METRES converted to map units and squared, then added to both variances.
        double minVariance = Math.pow(MIN_ERROR_METRES / Geo.metresPerUnit(y), 2);
        // Every transmitter of a building is built from that building's data, so the first
        // observation carries the right property id.
        locate(inBuilding.get(0).transmitter.propertyId, buildingId, floorId, x, y,
                (float) (vx + minVariance), (float) (vy + minVariance), (float) cxy, now);
    }

    /** The building (or floor) that carries the most weight. */
    private static int heaviest(List<Observation> observations, boolean byBuilding) {
        Map<Integer, Double> weights = new HashMap<>();
        for (Observation o : observations) {
            weights.merge(byBuilding ? o.transmitter.buildingId : o.transmitter.floorId, o.weight, Double::sum);
        }
        // Among equal weights, max keeps the first entry the HashMap yields.
        return weights.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    private void reportOutdoors(long now) {
        Mercator point = MapCalc.toMercator(gps.getLatitude(), gps.getLongitude());
        int propertyId = -1;
        // Each property with cached data is tested. When several boundaries contain the point the
        // last one iterated wins, and -1 means none does.
        for (CppPropertyInfo info : MapDataManager.getInstance().getPropertyInfos().values()) {
            CppPropertyData data = MapDataManager.getInstance().getCachedPropertyData(info.getPropertyId());
            if (data != null && CppPolygon.contains(data.getPropertyBoundary().getBoundary(), point.getX(), point.getY())) {
                propertyId = info.getPropertyId();
            }
        }
        // Clearing both zones makes the next indoor estimate enter the building afresh and take
        // its estimated floor without asking.
        zone = null;
        pendingZone = null;
        // The GPS accuracy in metres becomes a variance in map units: with 0.5 metres per unit, 10
        // m gives 20² = 400.
        float variance = (float) Math.pow(gpsAccuracy / Geo.metresPerUnit(point.getY()), 2);
        // Outdoor positions carry building and floor -1 and height 0.
        report(new Position(propertyId, -1, -1, point.getX(), point.getY(), 0, variance, variance, 0, now));
    }

    /**
     * Places an estimate on a floor. Entering a building takes the estimated floor; within the
     * building another floor is only taken once the user confirms it (or the confirmation's timer
     * runs out): until then the core asks once and keeps the confirmed floor.
     */
    void locate(int propertyId, int buildingId, int floorId, double x, double y, float varX, float varY, float covXY, long time) {
        // locate is not synchronized itself; each caller shown holds the engine's lock. No zone
        // yet, or a new property or building, takes the estimated floor at once and drops any
        // pending request.
        if (zone == null || zone.getPropertyId() != propertyId || zone.getBuildingId() != buildingId) {
            zone = new Zone(propertyId, buildingId, floorId);
            pendingZone = null;
        } else if (zone.getFloorId() != floorId) {
            // The request goes out only when the pending floor is new. Repeated estimates of the
            // same other floor ask once, and a different floor asks again.
            if (pendingZone == null || pendingZone.getFloorId() != floorId) {
                pendingZone = new Zone(propertyId, buildingId, floorId);
                ZoneChangeConfirmationCallback callback = core.zoneChangeConfirmationCallback;
                if (callback != null) {
                    callback.onZoneChangeConfirmationRequest(new ZoneChangeConfirmationRequest(zone, pendingZone));
                }
            }
        } else {
            // Estimating the confirmed floor again cancels the pending change without notice.
            pendingZone = null;
        }
        // The reported floor is the confirmed zone's, even while a change is pending. x and y come
        // from the estimate, and z is the floor's height from the building info.
        report(new Position(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), x, y,
                floorZ(zone.getBuildingId(), zone.getFloorId()), varX, varY, covXY, time));
    }

    private void report(Position next) {
        Position previous = position;
        position = next;
        PositioningCallback callback = core.positioningCallback;
        if (callback != null) {
            callback.onPositionChange(next);
            if (previous != null && previous.getFloorId() == next.getFloorId()) {
                // Frames are sent at f = 0.2, 0.4 and so on up to 1.0. A move from x 0 to x 10
                // shows 2, 4, 6, 8 and 10, and only the last frame is marked final. Outdoor
                // reports have floor -1 on both sides, so they are animated too.
                for (int i = 1; i <= ANIMATION_FRAMES; i++) {
                    double f = (double) i / ANIMATION_FRAMES;
                    callback.onPositionAnimationEvent(new Position(next.getPropertyId(), next.getBuildingId(), next.getFloorId(),
                            previous.getX() + f * (next.getX() - previous.getX()), previous.getY() + f * (next.getY() - previous.getY()),
                            next.getZ(), next.getVarX(), next.getVarY(), next.getCovXY(), next.getTimestamp()), i == ANIMATION_FRAMES);
                }
            } else {
                // A floor change, or the first report, jumps straight to the new position.
                callback.onPositionAnimationEvent(next, true);
            }
            // Visibility is turned on once here and never turned off.
            if (!visible) {
                visible = true;
                callback.setPositionVisibility(true);
            }
        }
        // These run even without a positioning callback, so nearby state stays current.
        // core.onPosition is called while the engine's lock is still held.
        updateNearbyProperties(next);
        offerNearbyEntities(next);
        core.onPosition(next);
    }

    private void updateNearbyProperties(Position next) {
        LatLng here = Geo.toLatLng(next);
        Set<Integer> now = new HashSet<>();
        for (CppPropertyInfo info : MapDataManager.getInstance().getPropertyInfos().values()) {
            // The current property always counts as nearby, however far away its location lies.
            if (info.getPropertyId() == next.getPropertyId() || Geo.distance(here, info.getLocation()) <= NEARBY_METRES) {
                now.add(info.getPropertyId());
            }
        }
        IntHashSet added = new IntHashSet();
        IntHashSet removed = new IntHashSet();
        for (int id : now) if (!nearbyProperties.contains(id)) added.add(id);
        for (int id : nearbyProperties) if (!now.contains(id)) removed.add(id);
        // The stored set is updated even with no callback, so changes are not replayed once a
        // callback is set.
        nearbyProperties.clear();
        nearbyProperties.addAll(now);
        NearbyLocationChangeCallback callback = core.nearbyLocationChangeCallback;
        if (callback != null) {
            if (!added.isEmpty()) callback.addNearbyProperties(added);
            if (!removed.isEmpty()) callback.removeNearbyProperties(removed);
        }
    }

    /** Offered once per building visit, when the estimate there is uncertain. */
    private void offerNearbyEntities(Position next) {
        // Being outside any building resets the offer, so the next building visit can be offered
        // again.
        if (next.getBuildingId() < 0) {
            offeredBuildingId = -1;
            return;
        }
        // Example: with one metre per unit, varX 100 gives 10 m, which is above UNCERTAIN_METRES,
        // so the list is offered.
        double errorMetres = Math.sqrt(Math.max(next.getVarX(), next.getVarY())) * Geo.metresPerUnit(next.getY());
        NearbyEntityListCallback callback = core.nearbyEntityListCallback;
        if (errorMetres > UNCERTAIN_METRES && offeredBuildingId != next.getBuildingId() && callback != null) {
            SelectNearbyEntityList list = getSelectNearbyEntityList(next.getBuildingId());
            // The building counts as offered only when a list was produced, so missing building
            // data lets a later report try again.
            if (list != null) {
                offeredBuildingId = next.getBuildingId();
                callback.onSelectNearbyEntityList(list);
            }
        }
    }

    //endregion

    //region assisted positioning

    synchronized void onZoneChangeConfirmation(ZoneChangeConfirmationResponse response) {
        // The user's confirmed zone takes precedence over the zone chosen when the timer ran out.
        // With neither, nothing changes.
        Zone chosen = response.getConfirmedZone() != null ? response.getConfirmedZone() : response.getTimerElapsedZone();
        if (chosen == null) {
            return;
        }
        zone = new Zone(chosen.getPropertyId(), chosen.getBuildingId(), chosen.getFloorId());
        pendingZone = null;
        // Locating again at the last x and y reports the chosen floor now rather than at the next
        // scan. Since zone already matches, locate clears any pending request.
        if (position != null) {
            locate(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), position.getX(), position.getY(),
                    position.getVarX(), position.getVarY(), position.getCovXY(), System.currentTimeMillis());
        }
    }

    /** The user says where they are. */
    synchronized void onUserLocation(IMercatorZone location) {
        // zone is set before locate, so locate sees the same zone and floor and takes the user's
        // floor without a confirmation request.
        zone = new Zone(location.getPropertyId(), location.getBuildingId(), location.getFloorId());
        pendingZone = null;
        // The user's point gets the minimum error along both axes: MIN_ERROR_METRES in map units,
        // squared.
        float variance = (float) Math.pow(MIN_ERROR_METRES / Geo.metresPerUnit(location.getY()), 2);
        locate(location.getPropertyId(), location.getBuildingId(), location.getFloorId(), location.getX(), location.getY(),
                variance, variance, 0, System.currentTimeMillis());
    }

    /** The user says which floor they are on. */
    synchronized void onUserFloor(int floorId) {
        // The first building whose floor map holds this id supplies the property and building. An
        // unknown floor is ignored.
        CppBuildingInfo building = buildingOfFloor(floorId);
        if (building == null) {
            return;
        }
        zone = new Zone(building.getPropertyId(), building.getBuildingId(), floorId);
        pendingZone = null;
        // Without an earlier position there are no coordinates, so only the zone changes until the
        // next estimate.
        if (position != null) {
            locate(zone.getPropertyId(), zone.getBuildingId(), floorId, position.getX(), position.getY(),
                    position.getVarX(), position.getVarY(), position.getCovXY(), System.currentTimeMillis());
        }
    }

    /** The user says which nearby entity they are at. */
    synchronized void onUserEntity(CppEntityZone entityZone) {
        // An uncached building or an unknown entity id is ignored. A matching entity's floor and
        // location become the user's location.
        CppBuildingData building = MapDataManager.getInstance().getCachedBuildingDataUi(entityZone.getBuildingId());
        if (building == null) {
            return;
        }
        for (CppEntity entity : building.getEntities()) {
            if (entity.getEntityId() == entityZone.getEntityId()) {
                onUserLocation(new MercatorZone(building.getPropertyId(), building.getBuildingId(), entity.getFloorId(), entity.getLocation()));
                return;
            }
        }
    }

    /**
     * The building's entities on the user's floor (all floors when the user is elsewhere), nearest
     * first, with their distance from the user in metres. Null without a position or building data.
     */
    synchronized SelectNearbyEntityList getSelectNearbyEntityList(int buildingId) {
        CppBuildingData building = MapDataManager.getInstance().getCachedBuildingDataUi(buildingId);
        if (building == null || position == null) {
            return null;
        }
        boolean inBuilding = position.getBuildingId() == buildingId;
        EntityZoneDistanceVector distances = new EntityZoneDistanceVector();
        for (CppEntity entity : building.getEntities()) {
            if (!inBuilding || entity.getFloorId() == position.getFloorId()) {
                // The distance is measured from the current position, even when that lies in
                // another building or outdoors.
                distances.add(new CppEntityZoneDistance(
                        new CppEntityZone(entity.getPropertyId(), entity.getBuildingId(), entity.getFloorId(), entity.getEntityId()),
                        Geo.distance(position, entity.getLocation())));
            }
        }
        distances.sort(Comparator.comparingDouble(CppEntityZoneDistance::getDistance));
        return new SelectNearbyEntityList(distances);
    }

    //endregion

    private List<CppBuildingData> loadedBuildings() {
        List<CppBuildingData> buildings = new ArrayList<>();
        MapDataManager mapData = MapDataManager.getInstance();
        for (CppPropertyInfo property : mapData.getPropertyInfos().values()) {
            // Only buildings whose data is already cached are returned; the others are skipped.
            for (int buildingId : property.getBuildingInfoMap().keySet()) {
                CppBuildingData data = mapData.getCachedBuildingDataUi(buildingId);
                if (data != null) {
                    buildings.add(data);
                }
            }
        }
        return buildings;
    }

    private static CppBuildingInfo buildingOfFloor(int floorId) {
        for (CppPropertyInfo property : MapDataManager.getInstance().getPropertyInfos().values()) {
            for (CppBuildingInfo building : property.getBuildingInfoMap().values()) {
                // Floor ids are searched across every building and the first match is returned, so
                // the answer is the right building only when floor ids are unique.
                if (building.getFloorInfoMap().containsKey(floorId)) {
                    return building;
                }
            }
        }
        return null;
    }

    private static double floorZ(int buildingId, int floorId) {
        CppBuildingInfo building = MapDataManager.getInstance().getBuildingInfo(buildingId);
        CppFloorInfo floor = building != null ? building.getFloorInfoMap().get(floorId) : null;
        // A missing building or floor gives height 0.
        return floor != null ? floor.getZ() : 0;
    }
}
