/*
 * Turns map engine callbacks into events published on two LiveData streams: camera state changes,
 * clicks on empty map, clicks on vector elements and clicks on vector tiles. Element and tile
 * clicks read property, building, floor and entity ids from the clicked feature, normalise them,
 * look up the Entity through the core API and decide whether the click is reported. publishClick
 * may then change the map selection, and it hands the event to a background HandlerThread. There,
 * reported clicks are posted at once, and unreported ones are posted after 100 ms only if no newer
 * click has replaced pendingClick. The thread starts in the constructor and is stopped by
 * onDestroy.
 */
package com.calvitia.map.events;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.core.StringVector;
import com.carto.core.Variant;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.VectorElementClickInfo;
import com.carto.ui.VectorTileClickInfo;
import com.carto.vectorelements.VectorElement;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.events.MapClickEvent;
import com.calvitia.map.models.events.MapEvent;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.position.BlueDot;
import com.calvitia.map.views.MapParams;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CalvitiaMapEventManager implements ICalvitiaMapEventListener, ICalvitiaVectorElementListener,
        ICalvitiaVectorTileClicked {

    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;
    private final MutableLiveData<MapEvent> mapEventLiveData = new MutableLiveData<>();
    private final MutableLiveData<MapClickEvent> mapClickEventLiveData = new MutableLiveData<>();

    /**
     * Coordinates of the last accepted click, shared by the map, element and tile click paths.
     * Both start at 0, so a first click within 0.001 of the origin counts as a duplicate.
     */
    private double lastX;
    private double lastY = 0.0;
    /**
     * When true, any clicked element whose entity is found is reported, even if that entity is not
     * searchable.
     */
    private final AtomicBoolean allowNonSearchable = new AtomicBoolean(false);
    /**
     * Read once from MapParams at construction; changeAutomatedClickProcessingState changes it
     * later. When it is set, single taps also change the map's selected entity and building.
     */
    private final AtomicBoolean automatedClickProcessing = new AtomicBoolean(MapParams.allowAutomatedClickProcessing.get());

    public CalvitiaMapEventManager(CalvitiaMapApi mapApi) {
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
        // The thread must be running before publishClick asks for its looper;
        // HandlerThread.getLooper gives null for a thread that is not alive, and the click is then
        // dropped.
        clickThread.start();
    }

    /**
     * Quitting the looper discards any delayed clicks still queued. Clearing the field makes
     * clickLooper return null, so later clicks are built but never posted.
     */
    public void onDestroy() {
        if (clickThread != null && clickThread.isAlive()) {
            clickThread.quit();
        }
        clickThread = null;
    }

    public LiveData<MapEvent> getMapEventLiveData() {
        return mapEventLiveData;
    }

    public LiveData<MapClickEvent> getMapClickEventLiveData() {
        return mapClickEventLiveData;
    }

    /**
     * postValue can be called from any thread and delivers on the main thread; if several values
     * are posted quickly, observers may see only the latest.
     */
    @Override
    public void onMapIdle() {
        mapEventLiveData.postValue(new MapEvent(20));
    }

    @Override
    public void onMapMoved() {
        mapEventLiveData.postValue(new MapEvent(10));
    }

    @Override
    public void onMapStable() {
        mapEventLiveData.postValue(new MapEvent(30));
    }

    @Override
    public void onMapClicked(MapClickInfo mapClickInfo) {
        // Null info, or a tap within 0.001 of the last accepted one, ends here with no event; an
        // accepted tap becomes the new last position.
        if ((mapClickInfo == null) || isDuplicateClick(mapClickInfo.getClickPos().getX(),
                mapClickInfo.getClickPos().getY())) return;

        Mercator mercator = new Mercator(mapClickInfo.getClickPos().getX(),
                mapClickInfo.getClickPos().getY(),
                mapClickInfo.getClickPos().getZ());
        // A tap on empty map has no property, building or floor, so all three are -1 in the zone.
        MapClickEvent.Builder clickBuilder = new MapClickEvent.Builder(
                toModelClickType(mapClickInfo.getClickType()),
                new MercatorZone(-1, -1, -1, mercator)
        );

        // With automated processing, a single tap on empty map clears the current selection and is
        // published as a deselection.
        if (automatedClickProcessing.get() && mapClickInfo.getClickType() == ClickType.CLICK_TYPE_SINGLE) {
            mapApi.deselectEntity();
            clickBuilder.setClickTypeAsDeselection();
        }

        MapClickEvent event = clickBuilder.build();
        mapClickEventLiveData.postValue(event);
    }

    @Override
    public synchronized boolean onVectorElementClicked(VectorElementClickInfo vectorElementClickInfo) {
        if (vectorElementClickInfo == null) return false;
        if ((vectorElementClickInfo == null) || isDuplicateClick(vectorElementClickInfo.getClickPos().getX(),
                vectorElementClickInfo.getClickPos().getY())) {
            return false;
        }

        VectorElement vectorElement = vectorElementClickInfo.getVectorElement();
        if (vectorElement == null) {
            return false;
        }
        Entity entity;
        boolean shouldBeReported;
        StringVariantMap metaData = vectorElement.getMetaData();
        // Missing keys default to -1, and long values are narrowed to int.
        int propertyId = (int) (metaData.has_key("PROPERTY_ID") ?
                metaData.get("PROPERTY_ID").getLong() : -1);
        int buildingId = (int) (metaData.has_key("BUILDING_ID") ?
                metaData.get("BUILDING_ID").getLong() : -1);
        int floorId = (int) (metaData.has_key("FLOOR_ID") ?
                metaData.get("FLOOR_ID").getLong() : -1);
        int entityId = (int) (metaData.has_key("ENTITY_ID") ?
                metaData.get("ENTITY_ID").getLong() : -1);
        boolean isSelectable = false;
        if (metaData.has_key("IS_SELECTABLE") && metaData.get("IS_SELECTABLE").getBool()) {
            isSelectable = true;
        }
        String className = "";
        if (metaData.has_key("class_name")) {
            className = metaData.get("class_name").getString();
        }
        // A tap on the position marker moves the map to the marker's building and floor and
        // publishes no click event.
        if (className.equals(BlueDot.class.getName())) {
            mapApi.switchFloor(buildingId, floorId);
            return true;
        }


        // Non-positive ids clear the ids that depend on them. Example: property 0, building 12,
        // floor 3, entity 7 becomes -1 for all four. Property 5, building 0, floor 2, entity 9
        // becomes 5, -1, -1, 9.
        if(propertyId <= 0) {
            propertyId = -1;
            buildingId = -1;
            entityId = -1;
        }
        if(buildingId <= 0) {
            buildingId = -1;
            floorId = -1;
        }
        if(entityId <= 0) entityId = -1;

        entity = coreApi.propertyManager().getEntity(propertyId, buildingId, floorId, entityId);
        if (entity != null) {
            // A found entity is reported if non-searchable selection is allowed, the element is
            // marked selectable, or the entity is searchable; with no entity, only the selectable
            // flag counts.
            shouldBeReported = allowNonSearchable.get() || isSelectable || entity.isSearchable();
        }
        else {
            shouldBeReported = isSelectable;
        }
        MercatorZone mercatorZone = new MercatorZone(propertyId, buildingId, floorId,
                vectorElementClickInfo.getClickPos().getX(),
                vectorElementClickInfo.getClickPos().getY(),
                vectorElementClickInfo.getClickPos().getZ()
        );

        // A building-level entity (positive property and building, negative floor) that is not
        // reported is resolved again. If the tap lies inside the building boundary, the entity
        // under it on the building's currently shown floor is looked up.
        if (!shouldBeReported) {
            Entity newEntity = null;
            if ((entity != null)) {
                int entPropertyId = entity.getPropertyId();
                int entBuildingId = entity.getBuildingId();
                int entFloorId = entity.getFloorId();
                if (entPropertyId > 0 && entBuildingId > 0 && entFloorId < 0) {
                    CppBuildingData buildingData = MapDataManager.getInstance()
                            .getCachedBuildingDataUi(entBuildingId);
                    if (buildingData != null) {
                        BuildingLayers layers = mapApi.getBuildingLayers(entBuildingId);
                        if (null != layers) {
                            Integer currentFloor = layers.getCurrentFloorId();
                            if (currentFloor != null) {
                                MercatorZone newMercatorZone = new MercatorZone.Builder()
                                        .setPropertyId(entPropertyId)
                                        .setBuildingId(entBuildingId)
                                        .setFloorId(currentFloor).setMercator(mercatorZone)
                                        .build();
                                if (buildingData.getBuildingBoundary().isPointInPolygon(newMercatorZone)) {
                                    CppEntity cppEntity = buildingData.getEntityFromMercator(newMercatorZone);
                                    if (cppEntity != null) {
                                        newEntity = coreApi.propertyManager().getEntity(cppEntity.getPropertyId(),
                                                cppEntity.getBuildingId(),
                                                cppEntity.getFloorId(),
                                                cppEntity.getEntityId());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The resolved entity replaces the original and its floor goes into the zone, but the
            // click stays unreported and takes the delayed path.
            if(newEntity != null) {
                int newFloorId = newEntity.getFloorId();
                mercatorZone.setFloorId(newFloorId);
                shouldBeReported = false;
                entity = newEntity;
            }
        }
        // Custom metadata is gathered only for reported clicks. The CUSTOM_META_DATA_KEY value
        // becomes the key for the CUSTOM_META_DATA_VALUE value, so the map holds at most one
        // entry.
        HashMap<String, String> customMetaDataMap = null;
        if (shouldBeReported) {
            customMetaDataMap = new HashMap<>();
            for (int i = 0; i < metaData.size(); i++) {
                String key = metaData.get_key(i);
                if (key.equals("CUSTOM_META_DATA_KEY")) {
                    String customKey = metaData.get(key).getString();
                    Variant value = metaData.get("CUSTOM_META_DATA_VALUE");
                    if (value != null) {
                        customMetaDataMap.put(customKey, value.getString());
                    }
                }
            }
        }

        publishClick(toModelClickType(vectorElementClickInfo.getClickType()),
                mercatorZone,
                entity,
                customMetaDataMap,
                shouldBeReported);
        return shouldBeReported;
    }

    @Override
    public synchronized boolean onVectorTileClicked(VectorTileClickInfo vectorTileClickInfo) {
        if (vectorTileClickInfo == null) return false;
        if ((vectorTileClickInfo == null) || isDuplicateClick(vectorTileClickInfo.getClickPos().getX(),
                vectorTileClickInfo.getClickPos().getY())) {
            return false;
        }

        try {

            boolean shouldBeReported;
            Entity entity = null;

            Variant data = vectorTileClickInfo.getFeature().getProperties();
            int propertyId = (int) data.getObjectElement("PROPERTY_ID").getLong();
            int buildingId = (int) data.getObjectElement("BUILDING_ID").getLong();
            int floorId = (int) data.getObjectElement("FLOOR_ID").getLong();
            int entityId = (int) data.getObjectElement("ENTITY_ID").getLong();
            boolean isSelectable = data.getObjectElement("IS_SELECTABLE").getBool();

            // Same normalisation as the element path: a non-positive property clears building and
            // entity, and a non-positive building clears floor.
            if(propertyId <= 0) {
                propertyId = -1;
                buildingId = -1;
                entityId = -1;
            }
            if(buildingId <= 0) {
                buildingId = -1;
                floorId = -1;
            }
            if(entityId <= 0) entityId = -1;

            MercatorZone mercatorZone = new MercatorZone(propertyId, buildingId, floorId,
                    vectorTileClickInfo.getClickPos().getX(),
                    vectorTileClickInfo.getClickPos().getY(),
                    vectorTileClickInfo.getClickPos().getZ()
            );

            entity = coreApi.propertyManager().getEntity(propertyId, buildingId, floorId, entityId);
            if (entity != null) {
                shouldBeReported = allowNonSearchable.get() || isSelectable || entity.isSearchable();
            }
            else {
                shouldBeReported = isSelectable;
            }

            HashMap<String, String> customMetaDataMap = null;
            if (shouldBeReported) {
                customMetaDataMap = new HashMap<>();
                StringVector metaDataKeys = data.getObjectKeys();
                for (int i = 0; i < metaDataKeys.size(); i++) {
                    String key = metaDataKeys.get(i);
                    if (key.equals("CUSTOM_META_DATA_KEY")) {
                        String customKey = data.getObjectElement(key).getString();
                        Variant value = data.getObjectElement("CUSTOM_META_DATA_VALUE");
                        if (value != null) {
                            customMetaDataMap.put(customKey, value.getString());
                        }
                    }
                }
            }

            publishClick(toModelClickType(vectorTileClickInfo.getClickType()),
                    mercatorZone,
                    entity,
                    customMetaDataMap,
                    shouldBeReported);
            return shouldBeReported;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looper for dispatchClick and the delayed postPendingClick. The field is not final because
     * onDestroy clears it.
     */
    private HandlerThread clickThread = new HandlerThread("ClickListener");
    /**
     * Latest built click and its build time in ms. Each publishClick overwrites it, which lets a
     * delayed click check that it is still the newest.
     */
    private Pair<Long, MapClickEvent> pendingClick = null;
    private void publishClick(
            com.calvitia.map.models.events.ClickType clickType,
            MercatorZone mercatorZone,
            Entity entity,
            HashMap<String, String> customMetaDataMap,
            boolean isReportingAllowed)
    {
        Logger.vStacktrace("handleMapClickEvent: Stack trace");

        MapClickEvent.Builder clickBuilder = new MapClickEvent.Builder(clickType, mercatorZone)
                .setClickEntity(entity);
        if(customMetaDataMap != null && !customMetaDataMap.isEmpty()) {
            clickBuilder.setCustomMetaData(customMetaDataMap);
        }

        // Only with automated processing on a single tap with a known entity. If the entity is in
        // another building than the selected one, the selected building is taken off the map
        // unless the user is positioned in it, and the entity's building becomes selected.
        if (automatedClickProcessing.get() && clickType == com.calvitia.map.models.events.ClickType.CLICK_TYPE_SINGLE) {
            if (entity != null) {
                if(entity.getBuildingId() > 0) {
                    int selectedBuildingId = mapApi.getSelectedLocation().getBuildingId();
                    int userBuildingId = -1;
                    Position userPosition = mapApi.getCoreApi().locationManager().getLastKnownPosition();
                    if(userPosition != null) {
                        userBuildingId = userPosition.getBuildingId();
                    }

                    if(selectedBuildingId != entity.getBuildingId()) {
                        if(selectedBuildingId != userBuildingId) {
                            mapApi.removeBuildingFromMap(selectedBuildingId, false);
                        }
                        mapApi.setSelectedBuilding(entity.getBuildingId());
                    }
                }
                // A searchable entity is selected. Otherwise the selection is cleared and the
                // event becomes a deselection carrying no entity.
                if (entity.isSearchable()) {
                    mapApi.selectEntity(entity);
                } else {
                    mapApi.deselectEntity();
                    clickBuilder.setClickTypeAsDeselection();
                    clickBuilder.setClickEntity(null);
                }
            }
        }

        MapClickEvent event = clickBuilder.build();

        // pendingClick is set before posting so that the delayed check in postPendingClick always
        // sees the newest click.
        long ms = System.currentTimeMillis();
        pendingClick = new Pair<>(ms, event);
        Looper looper = clickLooper();
        if (looper == null) return;
        new Handler(looper).post(() -> dispatchClick(isReportingAllowed, event));
    }

    // Non-reported clicks are delayed and only posted if no newer click has replaced them meanwhile.
    private void dispatchClick(boolean isReportingAllowed, MapClickEvent event) {
        if(isReportingAllowed) {
            mapClickEventLiveData.postValue(event);
        }
        else {
            Looper looper = clickLooper();
            if (looper != null) {
                // The 100 ms delay matches the age check in postPendingClick.
                new Handler(looper).postDelayed(() -> postPendingClick(event), 100);
            }
        }
    }

    private Looper clickLooper() {
        // A local copy keeps a concurrent onDestroy from clearing the field between the null check
        // and getLooper.
        HandlerThread thread = clickThread;
        return thread == null ? null : thread.getLooper();
    }

    private void postPendingClick(MapClickEvent event) {
        long nowMs = System.currentTimeMillis();
        // Example: click A is built at t=1000 and click B at t=1050. When A's check runs near
        // t=1100, pendingClick holds B, which is only about 50 ms old, so nothing is posted. B's
        // own check near t=1150 posts B if its event equals the pending one.
        if(pendingClick != null && (nowMs - pendingClick.first >= 100)) {
            MapClickEvent pendingEvent = pendingClick.second;
            if(pendingEvent.equals(event)) {
                mapClickEventLiveData.postValue(pendingEvent);
            }
        }
    }

    public void setAllowNonSearchableEntitySelecting(boolean allow) {
        allowNonSearchable.set(allow);
    }

    public void changeAutomatedClickProcessingState(boolean allowProcessing) {
        automatedClickProcessing.set(allowProcessing);
    }

    public boolean isAutomatedClickProcessing() {
        return automatedClickProcessing.get();
    }
    /**
     * Click types not listed fall back to a single tap.
     */
    private static com.calvitia.map.models.events.ClickType toModelClickType(com.carto.ui.ClickType clickType) {
        if (clickType == com.carto.ui.ClickType.CLICK_TYPE_SINGLE) {
            return com.calvitia.map.models.events.ClickType.CLICK_TYPE_SINGLE;
        } else if (clickType == com.carto.ui.ClickType.CLICK_TYPE_DOUBLE) {
            return com.calvitia.map.models.events.ClickType.CLICK_TYPE_DOUBLE;
        } else if (clickType == com.carto.ui.ClickType.CLICK_TYPE_DUAL) {
            return com.calvitia.map.models.events.ClickType.CLICK_TYPE_DUAL;
        } else if (clickType == com.carto.ui.ClickType.CLICK_TYPE_LONG) {
            return com.calvitia.map.models.events.ClickType.CLICK_TYPE_LONG;
        }
        return com.calvitia.map.models.events.ClickType.CLICK_TYPE_SINGLE;
    }
    /**
     * Both axes must differ by under 0.001 for a duplicate. Example: after (100.0, 200.0), a tap
     * at (100.0005, 200.0002) is dropped and (100.002, 200.0) is accepted. Only accepted taps
     * update the last position.
     */
    private boolean isDuplicateClick(double newX, double newY) {
        double deltaX = Math.abs(lastX - newX);
        double deltaY = Math.abs(lastY - newY);

        if (deltaX < 0.001 && deltaY < 0.001) {
            return true;
        } else {
            lastX = newX;
            lastY = newY;
            return false;
        }
    }
}
