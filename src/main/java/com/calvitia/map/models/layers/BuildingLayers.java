package com.calvitia.map.models.layers;

import android.util.SparseArray;

import com.carto.layers.VectorElementEventListener;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.corepositioning.cppObjects.swig.FloorInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.corepositioning.cppObjects.swig.IntVector;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.map_overlay.MapOverlayItems;
import com.calvitia.map.utils.MapHelper;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.FloorInfo;

/**
 * Building Layers for Calvitia VectorElements
 */
public class BuildingLayers {

  private final CalvitiaMapApi mapApi;
  private final int mBuildingId;
  private final int mPropertyId;
  /**
   * This stays -1 until a built floor matches the building's default floor id, and stays -1 if
   * none does.
   */
  private int mCurFloorId = -1; /* Current floor being displayed */
  private final SparseArray<FloorLayer> mFloorLayers = new SparseArray<>();
  /**
   * Null means not computed yet. If no boundary is found it stays null, and every call computes it
   * again.
   */
  private Float zoomOpacityTh = null; /* Zoom derived from the building bounds, computed lazily */

  BuildingLayers(final CppBuildingData buildingData,
                 final VectorElementEventListener vectorEventListener,
                 final ICalvitiaVectorTileClicked vectorTileClicked,
                 final MapViewAndBaseProjectionProvider mvBpProvider,
                 final CalvitiaMapApi mapApi,
                 final ZippedAssetPackageHelper.AssetPackageHolder pinResId)
  {
    this.mapApi = mapApi;

    mBuildingId = buildingData.getBuildingId();
    mPropertyId = buildingData.getPropertyId();
    final CppBuildingInfo buildingInfo = buildingData.getBuildingInfo();

    if (buildingInfo == null) {
      // An early return leaves no floor layers and mCurFloorId at -1.
      Logger.wtf("BuildingLayers: Cannot initialize BuildingLayers: Building Info is null");
      return;
    }

    // Check floorInfoMap
    final FloorInfoMap floorInfoMap = buildingInfo.getFloorInfoMap();
    if (floorInfoMap == null)
      return;

    // A SparseMap with Key being the FloorId and the Value being an FloorLayer object
    final IntVector floorIds = buildingInfo.getFloorIds();
    final int floorCount = floorIds.size();
    for (int i = 0; i < floorCount; i++) {
      final int floorId = floorIds.get(i);
      final CppFloorInfo cppFloorInfo = floorInfoMap.get(floorId);
      if (cppFloorInfo == null)
        continue;
      // A floor whose core service is not initialized is skipped without notice, so mFloorLayers
      // can hold fewer floors than floorIds.
      try {
        // Get FloorInfo Object
        final MetadataRepository metadataRepository = ((CalvitiaCoreApi) getCoreApi()).getMetadataRepository();
        final FloorInfo floorInfo = new FloorInfo(cppFloorInfo, metadataRepository);

        // Building of the Floor Layer
        final FloorVars floorVars = new FloorVars();
        floorVars.setFloorId(floorId);
        floorVars.setFloorNumber(cppFloorInfo.getFloorNumber());
        floorVars.setLongName(floorInfo.getLongName());
        floorVars.setShortName(floorInfo.getShortName());
        floorVars.setZ(cppFloorInfo.getZ());
        // The index is the position in floorIds and counts skipped floors, so the indices can have
        // gaps.
        floorVars.setLayerIndex(i);
        final boolean isCurFloor = floorId == buildingInfo.getDefaultFloorId();

        // Create and add FloorLayer object
        mFloorLayers.put(floorId, new FloorLayer(mBuildingId, floorVars,
                vectorEventListener, vectorTileClicked,
                isCurFloor, mvBpProvider,
                mapApi, pinResId));

        if (isCurFloor) {
          mCurFloorId = floorId;
        }
      } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException e) {
        // The floor is skipped
      }
    }
  }


  /**
   * Check if the BuildingLayers is null for any of the floor layers, if any of the floor layer is null the EntireBuildingLayer is null
   * @return True: Null, False: Not Null
   */
  public boolean isNull() {
    // This is true if any floor layer reports null. With no floors it is false.
    synchronized (mFloorLayers) {
    for (int i = 0; i < mFloorLayers.size(); i++) {
      FloorLayer floorLayer = mFloorLayers.valueAt(i);
      if (floorLayer.isNull()) {
        return true;
      }
    }
    }
    return false;
  }

  /**
   * Shows the layer of the given floor and hides the other floors of this building
   * @param floorId floor id
   * @return whether the floor was found and selected
   */
  public boolean setVisible(final int floorId) {
    final FloorLayer floorLayer = mFloorLayers.get(floorId);
    // An unknown floor id leaves every layer unchanged and fires no callback.
    if (floorLayer == null) {
      return false;
    }

    boolean callbackCalled = false;
    for (int i = 0; i < mFloorLayers.size(); i++) {
      final FloorLayer vectorFloorLayer = mFloorLayers.valueAt(i);
      if (vectorFloorLayer != null) {
        final int currentFloorId = mFloorLayers.keyAt(i);
        vectorFloorLayer.setVisible(currentFloorId == floorId);
        // Every floor is reset to full opacity, which undoes any earlier setOpacity.
        vectorFloorLayer.setOpacity(1f);
        // The selector callback fires once, and only for the floor that is shown.
        if (!callbackCalled && currentFloorId == floorId) {
          mapApi.notifyMapFloorSelectorChanged(mPropertyId, mBuildingId, floorId);
          callbackCalled = true;
        }
      }
    }
    return callbackCalled;
  }

  /**
   * Switch the displayed floor of the VectorLayers
   * @param floorId the FloorId of the VectorLayers we want to activate and show the layers
   */
  public void switchFloor(final int floorId) {
    Logger.vStacktrace("switchFloor: Stack trace");
    synchronized (mFloorLayers) {
      // Picking the current floor again returns early, so neither visibility nor overlays are
      // refreshed.
      if (mCurFloorId == floorId) {
        return;
      }

      // Verify to see if we should be displaying this floor before changing the mCurFloorId.
      if (!setVisible(floorId))
        return;

      // This is updated only after setVisible found the floor, so an unknown id keeps the previous
      // floor current.
      mCurFloorId = floorId;

      // Load the overlays of the new floor if the feature is enabled
      if (MapParams.enableMapOverlayFeature.get()) {
        // Overlays are fetched only while the overlay feature flag is on.
        updateMapOverlay(mPropertyId, mBuildingId, floorId);
      }
    }
  }


  public void updateMapOverlay(int mPropertyId, int mBuildingId, int floorId) {
    // A layer must exist for floorId. switchFloor calls this only after setVisible has found that
    // floor.
    final VectorElementMapLayer overlayLayer = mFloorLayers.get(floorId).getOverlayLayer();
    if (overlayLayer == null)
      return;

    final VectorElementVector elementVector = overlayLayer.getAll();
    // A layer that already has elements is left alone, so overlays are fetched only while the
    // floor's overlay layer is empty.
    if (elementVector != null && elementVector.size() > 0) {
      return;
    }

    // The current layer has NO overlays, get the overlays
    mapApi.mapOverLayRepository().getFloorMapOverlays(mPropertyId, mBuildingId, floorId, mapOverlays -> {
      // Found and adding some new overlays
      final VectorElementVector layerVectorElements = MapOverlayItems.convert(mapOverlays, mapApi.getZoom());
      // Old elements are cleared first, and the layer is notified even when the result is empty,
      // so stale overlays disappear.
      overlayLayer.clear();
      if (!layerVectorElements.isEmpty()) {
        overlayLayer.addAll(layerVectorElements);
      }
      overlayLayer.notifyDataChanged();
    });
  }

  /**
   * Get the current Floor's VectorElementLayers the BuildingLayers object is being display
   * @return the current floor layer, or null
   */
  public FloorLayer getCurFloorLayer() {
    return mFloorLayers.get(mCurFloorId);
  }

  /**
   * Return all floor layers for the building
   * @return floor layers keyed by floor id
   */
  public SparseArray<FloorLayer> getFloorLayers() {
    return mFloorLayers;
  }

  /**
   * Clear All Routing Layers for all Floors
   */
  public void clearRoutingLayers() {
    // Routing is cleared and hidden on every floor.
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        FloorLayer floorLayer = mFloorLayers.valueAt(i);
        floorLayer.clearRoutingLayer();
        floorLayer.setRoutingLayerVisibility(false);
      }
    }
  }

  public void clearOverlayLayers() {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        mFloorLayers.valueAt(i).clearOverlayLayer();
      }
    }
  }

  /**
   * Clear All Pin Layers for all Floors
   */
  public void clearPinLayers() {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        FloorLayer floorLayer = mFloorLayers.valueAt(i);
        floorLayer.clearPinLayer();
      }
    }
  }

  /**
   * Get the FloorLayer of the passed in FloorId
   * @param floorId floor id
   * @return the floor layer, or null
   */
  public FloorLayer getFloorLayer(int floorId) {
    return mFloorLayers.get(floorId);
  }

  /**
   * Each layer's content is cleared before the layer is removed from the map. The layers stay in
   * mFloorLayers afterwards.
   */
  public void deleteFromMap() {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        FloorLayer floorLayer = mFloorLayers.valueAt(i);
        floorLayer.clearAllLayers();
        floorLayer.removeFromMap();
      }
    }
  }

  /**
   * This is boxed from the int field, and is -1 when no floor is current.
   */
  public Integer getCurrentFloorId() {
    return mCurFloorId;
  }

  /**
   * Getter for Building Id
   *
   * @return Building Id
   */
  public int getBuildingId() {
    return mBuildingId;
  }

  /**
   * Zoom based on the building bounds (null if BuildingData or the Boundary Cannot Be Found)
   */
  public Float getZoomOpacityTh() {
    // The value is computed once and then cached while it is non-null.
    if (this.zoomOpacityTh == null) {
      this.zoomOpacityTh = findZoomOpacity(getCoreApi(), mBuildingId);
    }
    return this.zoomOpacityTh;
  }


  private CoreApi getCoreApi() {
    return mapApi.getCoreApi();
  }


  /**
   * This returns null if the building data is not cached, has no boundary, or the boundary cannot
   * be turned into map bounds.
   */
  private static Float findZoomOpacity(final CoreApi coreApi, final int building_id) {
    final BuildingData cachedBuildingData = coreApi.buildingManager().getCachedBuildingData(building_id);
    IMercatorPolygon buildingBoundary = null;
    if (cachedBuildingData != null) {
      buildingBoundary = cachedBuildingData.getBuildingBoundary();
    }
    if (buildingBoundary == null)
      return null;

    // Create a MapBound from the outer rectangle of the building boundary
    final CalvitiaMapBounds calvitiaMapBounds = MapHelper.Zooms.toMapBounds(buildingBoundary.getBoundary());
    if (calvitiaMapBounds == null)
      return null;

    // Get the initial Zoom based on the building size
    final Float zoom = MapHelper.Zooms.getZoomByMapBounds(calvitiaMapBounds);

    return zoom;
  }


  /**
   * Set the Opacity of all layers
   * @param opacity opacity to apply
   */
  public void setOpacity(float opacity) {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        mFloorLayers.valueAt(i).setOpacity(opacity);
      }
    }
  }

  /**
   * Refresh the Text of all Floors
   */
  void refreshAllText() {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        mFloorLayers.valueAt(i).refreshAllText();
      }
    }
  }

  /**
   * Apply Style to all Floors, updates the look of the vector layers
   * @param mapStyle map style
   */
  void applyStyle(int mapStyle) {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        mFloorLayers.valueAt(i).applyStyle(mapStyle);
      }
    }
  }

  /**
   * Apply Map Perspective to all Floors
   * @param mapPerspective map perspective
   */
  void applyMapPerspective(int mapPerspective) {
    synchronized (mFloorLayers) {
      for (int i = 0; i < mFloorLayers.size(); i++) {
        mFloorLayers.valueAt(i).applyMapPerspective(mapPerspective);
      }
    }
  }

  /**
   * Destroy FloorLayers and all references FloorLayers
   */
  public void onDestroy() {
    // Each layer is destroyed before the array is cleared. After that, getFloorLayer and
    // getCurFloorLayer return null.
    for (int i = 0; i < mFloorLayers.size(); i++) {
      mFloorLayers.valueAt(i).onDestroy();
    }
    mFloorLayers.clear();
  }
}
