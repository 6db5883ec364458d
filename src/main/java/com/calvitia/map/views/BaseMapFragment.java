package com.calvitia.map.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.components.RenderProjectionMode;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.datasources.MBTilesTileDataSource;
import com.carto.datasources.TileDataSource;
import com.carto.layers.CartoBaseMapStyle;
import com.carto.layers.CartoVectorTileLayer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorTileLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.vectortiles.VectorTileDecoder;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.R;
import com.calvitia.map.listeners.MapTopNotificationBarHeightListener;
import com.calvitia.map.models.CalvitiaMapManager;
import com.calvitia.map.models.events.MapEvent;
import com.calvitia.map.utils.MapPackageDownloader;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.utils.UnitsConverter;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.PropertyData;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply mapApi and calvitiaMapManager through the protected fields. updateView, the
 * map-event handler, the button click handlers and initMyLocationButton all call through mapApi,
 * so a subclass must set it before any of these run.
 */
public abstract class BaseMapFragment extends Fragment implements MapViewAndBaseProjectionProvider {
  //region Vars
  protected AtomicBoolean isMapInitialized = new AtomicBoolean(false);

  /**
   * Scoped to the activity, so every fragment in the same activity gets the same instance. It is
   * given the core API once, by whichever of onCreate or initMap first sees a non-null mapApi
   * while the model is not yet initialised.
   */
  protected BaseMapViewModel mBaseMapViewModel;

  /**
   * Set in onAttach or through setContext; updateCalvitiaWatermarkPosition reads its resources for
   * the offset.
   */
  protected Context mContext;
  /**
   * Inner frame holding the map and every overlay, padded at the top by the notification bar
   * height. It outlives onDestroyView, so a later initMainViews reuses it and only reattaches the
   * new map view.
   */
  protected FrameLayout mMainView;
  /**
   * Null until initMap runs and null again after onDestroyView, which is how initMap tells it must
   * build a new view.
   */
  protected CalvitiaMapView mMapView = null;
  /**
   * Created once. While it is non-null, initMap skips the whole projection, render and gesture
   * option block for any later map view.
   */
  protected Projection mBaseProjection;
  /**
   * Rebuilt by every loadBaseLayer call so that it matches the current MapParams.baseMapStyle.
   */
  protected VectorTileDecoder mVectorTileDecoder;

  protected boolean mPersistentTileCache = true;
  /**
   * Full-size transparent overlay that holds the compass, recentre-building and my-location
   * buttons, placed by one ConstraintSet in initMapButtonsContainer.
   */
  protected ConstraintLayout mMapButtonsContainer;
  protected RelativeLayout mLogoView;
  /**
   * Moved down together with the logo by updateCalvitiaWatermarkPosition.
   */
  protected RelativeLayout mInfoView;
  /**
   * Outer frame returned by onCreateView. It holds mMainView and, while at least one notification
   * exists, the notification RecyclerView, which is added after mMainView and so drawn above it.
   */
  protected FrameLayout mMainViewWithTopNotificationBar;
  /**
   * Holds the visibility last applied to the my-location button while the last position was
   * visible; a hidden position leaves it unchanged.
   */
  private final AtomicBoolean myLocationVisible = new AtomicBoolean(false);

  /**
   * These values are also the type tag of each MapTopNotification. Every update method checks the
   * list before adding, so it never adds a second notification of a type already shown. Error
   * types 9, 10 and 20 go to the head of the list and warning types 0, 1 and 2 to the tail, so
   * errors appear first.
   */
  public static final int TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING = 0;
  public static final int TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING = 1;
  public static final int TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING = 2;
  public static final int TOP_NOTIFICATION_TYPE_SDK_CONFIG_ALWAYS_ERROR = 9;
  public static final int TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR = 10;
  public static final int TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR = 20;

  @Override
  public CalvitiaMapView getMapView() {
    // Builds the map lazily using the host activity. If this runs before onCreate,
    // mBaseMapViewModel is still null, so initMap skips the view-model init and onCreate does it
    // later.
    if (mMapView == null) {
      initMap(getActivity());
    }
    return mMapView;
  }

  @Override
  public Projection getBaseProjection() { return mBaseProjection; }
  //endregion

  //region Lifecycle
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mContext = context;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Scoped to requireActivity instead of this fragment, so the model and its LiveData survive
    // this fragment's view being rebuilt.
    final ViewModelProvider.Factory factory = BaseMapViewModel.createProvider(requireActivity().getApplication());
    mBaseMapViewModel = new ViewModelProvider(requireActivity(), factory).get(BaseMapViewModel.class);
    if (mapApi != null && !mBaseMapViewModel.isInit()) {
      // init the view model once mapApi is available
      mBaseMapViewModel.init(mapApi.getCoreApi());
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // A new adapter and RecyclerView are made each time the view is created, because the old ones
    // belonged to the previous view. The topNotifications list survives and is bound again.
    notificationAdapter = new MapTopNotificationAdapter(new TopNotificationListener(this));
    notificationAdapter.setItems(topNotifications);
    // The outer frame is kept across view rebuilds, so the old RecyclerView must be detached
    // before its replacement is created; otherwise the old bar would stay inside the frame.
    if (topNotificationRecyclerView != null && mMainViewWithTopNotificationBar != null) {
      mMainViewWithTopNotificationBar.removeView(topNotificationRecyclerView);
    }
    topNotificationRecyclerView = new RecyclerView(getActivity());
    topNotificationRecyclerView.setAdapter(notificationAdapter);
    topNotificationRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    topNotificationRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Calling each update with the current value and then observing means the same value is
    // delivered a second time once the view lifecycle starts. Each update method's check for an
    // existing notification of that type stops the second delivery from adding a duplicate.
    updateBlueDotErrorNotification(mBaseMapViewModel.getValidBlueDotErrorType().getValue());
    updateWifiThrottleNotification(mBaseMapViewModel.getWifiThrottleModeLiveData().getValue());
    updateCompassAccuracyNotification(mBaseMapViewModel.getMagnetometerAccuracyLiveData().getValue());
    updateMissingSensorsNotification(mBaseMapViewModel.getMissingSensorsLiveData().getValue());
    mBaseMapViewModel.getValidBlueDotErrorType().observe(getViewLifecycleOwner(), this::updateBlueDotErrorNotification);
    mBaseMapViewModel.getWifiThrottleModeLiveData().observe(getViewLifecycleOwner(), this::updateWifiThrottleNotification);
    mBaseMapViewModel.getMagnetometerAccuracyLiveData().observe(getViewLifecycleOwner(), this::updateCompassAccuracyNotification);
    mBaseMapViewModel.getMissingSensorsLiveData().observe(getViewLifecycleOwner(), this::updateMissingSensorsNotification);
    // When the compass criteria change, the compass notification is worked out again from the
    // current magnetometer accuracy.
    MapParams.magneticAccuracyDialogCriteria.observe(getViewLifecycleOwner(), this::onMagneticCriteriaChanged);
    // This only logs. The method still returns mMainViewWithTopNotificationBar, which is null if
    // initMap has never run.
    if (!isMapInitialized.get()) {
      Logger.wtf("Map not initialized. Please call setup before add map fragment");
    }
    return mMainViewWithTopNotificationBar;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // These observers are tied to the view lifecycle, so they stop at onDestroyView and are added
    // again with the next view.
    MapParams.restrictMapPan.observe(getViewLifecycleOwner(), this::applyRestrictedPanning);
    MapParams.restrictMapBounds.observe(getViewLifecycleOwner(), this::applyPanBounds);
    MapParams.restrictMapZoom.observe(getViewLifecycleOwner(), this::applyZoomRange);

    // Map events are observed only if mapApi is already set when the view is created; otherwise
    // the compass and recentre buttons get no event updates for this view.
    if (mapApi != null) {
      mapApi.getMapEvents().observe(getViewLifecycleOwner(), this::onMapEvent);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mMapView == null) {
      return;
    }
    // The map view is resumed from onStart as well as from onResume, so it is already running once
    // the fragment becomes visible.
    mMapView.onResume();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mMapView == null) {
      return;
    }
    mMapView.onResume();

    // re-apply map restrictions
    applyRestrictedPanning(MapParams.restrictMapPan.getValue());
    // Applied in the same order as in initMap. applyPanBounds runs after applyRestrictedPanning
    // and sets the restricted-panning flag again, so the bounds value wins.
    applyPanBounds(MapParams.restrictMapBounds.getValue());
    applyZoomRange(MapParams.restrictMapZoom.getValue());
  }

  @Override
  public void onPause() {
    if (mMapView != null) {
      mMapView.onPause();
    }
    super.onPause();
  }

  @Override
  public void onStop() {
    if (mMapView != null) {
      mMapView.onPause();
    }
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    if (mMapView != null) {
      // The map view is paused from onPause, onStop and here.
      mMapView.onPause();
      if (mMainView != null) {
        mMainView.removeView(mMapView);
      }
      // Dropping the reference makes getMapView/initMap create a fresh CalvitiaMapView next time.
      mMapView = null;
    }
    // Reset so that onCreateView logs its warning and updateView does nothing until initMap runs
    // again.
    isMapInitialized.set(false);
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  //endregion

  //region Public methods
  public void setContext(Context context) {
    mContext = context;
    // updateView posts to the main thread and does nothing until the map is initialised and the
    // licence screen exists.
    updateView();
  }

  public void refreshMap() {
    // Does nothing until loadBaseLayer has succeeded. Otherwise it tells the data source its tiles
    // changed and then redraws the layer.
    if (mBaseLayer != null) {
      mBaseLayer.getDataSource().notifyTilesChanged(false);
      mBaseLayer.refresh();
    }
  }
  //endregion

  //region Private methods
  protected TileLayer mBaseLayer;
  /**
   * Replaced on every loadBaseLayer call.
   */
  protected TileDataSource mVectorTileDataSource;

  final void initMap(Context context) {
    // Idempotent: when a map view already exists, initMap only marks the map initialised and
    // returns. Otherwise it runs these steps in order. applyPanBounds and applyZoomRange do
    // nothing without mMapView, and initMainViews adds mMapView to mMainView, so mMapView must be
    // created first.
    if (mapApi != null && mBaseMapViewModel != null && !mBaseMapViewModel.isInit()) {
      // if in this place BaseMapViewModel is not init, then init it.
      mBaseMapViewModel.init(mapApi.getCoreApi());
    }
    if (mMapView != null) {
      isMapInitialized.set(true);
      return;
    }
    mMapView = new CalvitiaMapView(context);
    // Removes the default watermark by clearing its bitmap and scale.
    mMapView.getOptions().setWatermarkBitmap(null);
    mMapView.getOptions().setWatermarkScale(0);

    // 1. Create EPSG3857 projection, where 1 unit is 1 meter on equator
    if (mBaseProjection == null) {
      mBaseProjection = new EPSG3857();
      mMapView.getOptions().setBaseProjection(mBaseProjection);

      // 2. Use spherical rendering and set tile rendering properties
      mMapView.getOptions().setRenderProjectionMode(RenderProjectionMode.RENDER_PROJECTION_MODE_SPHERICAL);
      mMapView.getOptions().setTileDrawSize(256);
      mMapView.getOptions().setTileThreadPoolSize(4);
      mMapView.getOptions().setRotatable(true);

      // 3. Set default zoom level range
      mMapView.getOptions().setZoomRange(new MapRange(3, 24));
      mMapView.getOptions().setKineticPan(true);
      mMapView.getOptions().setKineticZoom(true);
      mMapView.getOptions().setKineticRotation(true);
      mMapView.getOptions().setSeamlessPanning(true);
    }

    // 4. Apply MapParams restrictions
    applyRestrictedPanning(MapParams.restrictMapPan.getValue());
    // Null bounds turn restricted panning off and valid bounds turn it on, which overrides the
    // flag applyRestrictedPanning set on the line above.
    applyPanBounds(MapParams.restrictMapBounds.getValue());
    applyZoomRange(MapParams.restrictMapZoom.getValue());

    // 5. Load our initial layer state
    loadBaseLayer(context);

    // Set before the view tree is built. Any updateView runnable that runs after this point does
    // the licence check.
    isMapInitialized.set(true);

    // On the first run this builds every overlay. After onDestroyView it only puts the new map
    // view back at index 0, under the overlays.
    initMainViews(context);
  }

  public void loadBaseLayer(Context context) {
    // Does nothing when called before initMap has created the map view.
    if (mMapView == null) {
      return;
    }

    // 0. Create Carto Vector Tile Decoder for the selected basemap style
    CartoBaseMapStyle style = CartoBaseMapStyle.CARTO_BASEMAP_STYLE_VOYAGER;
    // Style 2 selects DARKMATTER, 3 selects POSITRON, and any other value keeps VOYAGER.
    switch (MapParams.baseMapStyle) {
      case 2:
        style = CartoBaseMapStyle.CARTO_BASEMAP_STYLE_DARKMATTER;
        break;
      case 3:
        style = CartoBaseMapStyle.CARTO_BASEMAP_STYLE_POSITRON;
        break;
    }
    mVectorTileDecoder = CartoVectorTileLayer.createTileDecoder(style);

    // 1. Create the vector tile data source from the local base layer package (zoom 0 to 14)
    try {
      // The local MBTiles package supplies zooms 0 to 14 only. If opening it throws IOException,
      // the steps below are skipped, so any base layer already on the map stays in place.
      mVectorTileDataSource = new MBTilesTileDataSource(0, 14, MapPackageDownloader.getBaseLayerPath(context));

      // 2. Add vector tile layer to map
      if (mBaseLayer != null) {
        // The previous base layer is removed first so that repeated calls replace it and do not
        // stack layers.
        mMapView.getLayers().remove(mBaseLayer);
      }
      mBaseLayer = new VectorTileLayer(mVectorTileDataSource, mVectorTileDecoder);
      if (mMapView.getLayers().count() > 0) {
        // Inserting at index 0 keeps the base map under every layer already on the map.
        mMapView.getLayers().insert(0, mBaseLayer);
      } else {
        mMapView.getLayers().add(mBaseLayer);
      }
    } catch (IOException ignored) {
      // base layer is not available; the map stays without it
    }
  }
  //endregion

  //region Map Panning
  private void applyRestrictedPanning(Integer newValue) {
    // Only the values 20 and 30 turn restriction on; null or any other value turns it off.
    // applyPanBounds also sets this flag, so the last of the two calls decides the result.
    boolean restricted = newValue != null && (newValue == 20 || newValue == 30);
    if (mMapView != null) {
      mMapView.getOptions().setRestrictedPanning(restricted);
    }
  }
  private void applyPanBounds(CalvitiaMapBounds newValue) {
    // Null bounds turn restriction off. Otherwise both corners are converted by PlotHelper and
    // restriction is turned on. MapBounds throws IllegalArgumentException when min is greater than
    // max on an axis, and the catch then retries with the corners swapped. For example, min
    // (10,20) and max (0,5) become bounds (0,5) to (10,20). If only one axis is inverted, such as
    // min (10,0) and max (0,5), the swapped bounds throw as well and the inner catch turns
    // restriction off.
    if (mMapView != null) {
      if (newValue == null) {
        mMapView.getOptions().setRestrictedPanning(false);
        return;
      }
      MapPos minPos = PlotHelper.convert(newValue.getMin());
      MapPos maxPos = PlotHelper.convert(newValue.getMax());
      try {
        MapBounds newBounds = new MapBounds(minPos, maxPos);
        mMapView.getOptions().setPanBounds(newBounds);
        mMapView.getOptions().setRestrictedPanning(true);
      }catch (IllegalArgumentException e) {
        // IllegalArgument exception is thrown if minCoord.getX() > maxCoord.getX()|| minCoord.getY() > maxCoord.getY())
        try {
          // NOTE: here we are expecting that 'minPos' is actually contains maximum coordinates and
          //       'maxPos' is actually contains minimum coordinates. So, we just change places, to
          //       make original 'minPos' -> min and original 'maxPos' -> max.
          MapBounds correctBounds = new MapBounds(maxPos, minPos);
          mMapView.getOptions().setPanBounds(correctBounds);
          mMapView.getOptions().setRestrictedPanning(true);

          // In this branch maxPos holds the lower corner and minPos the upper one. A focus outside
          // that box is moved to the box centre over 0.25 s. For example, with x from 0 to 10 and
          // focus x 12, 12 > 10, so the focus moves to x 5. The normal branch never moves the
          // camera.
          MapPos mapCameraPanPos = mMapView.getFocusPos();
          boolean cameraPosOutBuilding = mapCameraPanPos.getX() < maxPos.getX() || mapCameraPanPos.getX() > minPos.getX()
            || mapCameraPanPos.getY() < maxPos.getY() || mapCameraPanPos.getY() > minPos.getY();
          if (cameraPosOutBuilding) {
            MapPos center = new MapPos((minPos.getX() + maxPos.getX()) * 0.5d, (minPos.getY() + maxPos.getY()) * 0.5d);
            mMapView.setFocusPos(center, 0.25f);
          }
        } catch (Exception ee) {
          // in this case the default panning will be set
          mMapView.getOptions().setRestrictedPanning(false);
        }
      }
    }
  }
  //endregion

  //region Map Zoom
  private void applyZoomRange(CalvitiaMapRange newValue) {
    // Null restores the default range of 3 to 24. Otherwise the new range is set and the current
    // zoom is clamped into it with a 0.25 s animation. For example, with a range of 15 to 20 and
    // zoom 12, the map animates to 15; zoom 17 is left alone.
    if (mMapView != null) {
      if (newValue == null) {  // set default zoom range
        mMapView.getOptions().setZoomRange(new MapRange(3, 24));
        return;
      }
      mMapView.getOptions().setZoomRange(new MapRange(newValue.getMin(), newValue.getMax()));

      float mapCameraZoom = mMapView.getZoom();
      if (mapCameraZoom < newValue.getMin()) {
        mMapView.setZoom(newValue.getMin(), 0.25f);
      } else if (mapCameraZoom > newValue.getMax()) {
        mMapView.setZoom(newValue.getMax(), 0.25f);
      }
    }
  }
  //endregion

  //region TopNotificationBar methods
  MapTopNotificationAdapter notificationAdapter;
  RecyclerView topNotificationRecyclerView;
  /**
   * Shared with the adapter through setItems and with TopNotificationListener. Every change is
   * followed by notifyDataSetChanged and updateTopNotificationBar. The list survives view
   * rebuilds, so notifications carry over to the next view.
   */
  LinkedList<MapTopNotification> topNotifications = new LinkedList<>();
  /**
   * The last compass dialog created; checked so that a second one is not shown while it is
   * visible.
   */
  private MapCompassInstructionDialog compassInstructionDialog = null;
  /**
   * Created and replaced by TopNotificationListener when the user taps an item's info action.
   */
  MapTopNotificationExplanationDialog explanationDialog;
  /**
   * Accepts null and duplicate entries; notifyTopNotificationBarHeightListener skips the nulls.
   */
  private final List<MapTopNotificationBarHeightListener> topNotificationBarHeightListeners = new LinkedList<>();
  /**
   * Starts at 0, so listeners are told only when the height actually changes, including the first
   * time notifications appear.
   */
  private int lastTopNotificationBarHeight = 0;

  private void onMagneticCriteriaChanged(@Nullable MagneticAccuracyNotificationCriteria criteria) {
    // The criteria value is not used here because updateCompassAccuracyNotification reads it again
    // from MapParams.
    updateCompassAccuracyNotification(mBaseMapViewModel.getMagnetometerAccuracyLiveData().getValue());
  }

  private void updateBlueDotErrorNotification(@Nullable ValidBlueDotErrorType validBlueDotErrorType) {
    // kAlwaysDisable and the two sensor errors add their notification once and then return. They
    // are never removed here, so they stay until the user dismisses them, and the early return
    // also leaves any unreliable-data notification in place. For any other type, only the
    // unreliable-data notification is switched: it is added for kUnreliableData and removed
    // otherwise. For example, kUnreliableData followed by kAlwaysDisable gives the list [SDK
    // config error, unreliable data].
    if (validBlueDotErrorType == null) {
      return;
    }
    //noinspection SimplifiableIfStatement
    if (validBlueDotErrorType == ValidBlueDotErrorType.kAlwaysDisable) {  // SDK setup error
      if (topNotifications.stream().noneMatch(BaseMapFragment::isSdkConfigErrorNotification)) {
        topNotifications.addFirst(new MapTopNotification(
          TOP_NOTIFICATION_TYPE_SDK_CONFIG_ALWAYS_ERROR, getActivity().getResources().getString(R.string.msg_short_blue_dot_unavailable_sdk_settings), true, false));
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
      return;
    }
    //noinspection SimplifiableIfStatement
    if (validBlueDotErrorType == ValidBlueDotErrorType.kMissingInertialSensors ||
      validBlueDotErrorType == ValidBlueDotErrorType.kMissingBarometer) {  // missing inertial sensors or barometer
      if (topNotifications.stream().noneMatch(BaseMapFragment::isMissingSensorsErrorNotification)) {
        topNotifications.addFirst(new MapTopNotification(
          TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR, getActivity().getResources().getString(R.string.msg_short_blue_dot_unavailable_missing_sensors), true, false));
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
      return;
    }
    // check and manage (show/hide) 'kUnreliableData' notification
    boolean kUnreliableData = validBlueDotErrorType == ValidBlueDotErrorType.kUnreliableData;
    boolean unreliableDataNotificationExists = topNotifications.stream().anyMatch(BaseMapFragment::isUnreliableDataNotification);
    if (kUnreliableData && !unreliableDataNotificationExists) {
      topNotifications.addFirst(new MapTopNotification(TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR, getActivity().getResources().getString(R.string.msg_short_blue_dot_unavailable_unreliable_data), true, false));
      notificationAdapter.notifyDataSetChanged();
      updateTopNotificationBar();
    } else if (!kUnreliableData && unreliableDataNotificationExists) {  // hide if exists
      if (topNotifications.removeIf(BaseMapFragment::isUnreliableDataNotificationForRemoval)) {
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
    }
  }
  /**
   * Static predicates used as method references in stream and removeIf checks. Each one matches a
   * single type constant.
   */
  private static boolean isSdkConfigErrorNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_SDK_CONFIG_ALWAYS_ERROR; }
  private static boolean isMissingSensorsErrorNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR; }
  private static boolean isUnreliableDataNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR; }
  private static boolean isUnreliableDataNotificationForRemoval(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR; }

  private void updateWifiThrottleNotification(Integer throttleMode) {
    // Null is ignored. Modes 0 and 1 add the throttling warning at the tail of the list; any other
    // mode removes it if it is present.
    if (throttleMode == null) {
      return;
    }
    boolean kWifiThrottlingEnabled = throttleMode == 1 || throttleMode == 0;
    boolean wifiThrottlingNotification = topNotifications.stream().anyMatch(BaseMapFragment::isWifiThrottleNotification);
    if (kWifiThrottlingEnabled && !wifiThrottlingNotification) {
      topNotifications.add(new MapTopNotification(TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING, getActivity().getResources().getString(R.string.disable_wifi_throttling_message), true, true));
      notificationAdapter.notifyDataSetChanged();
      updateTopNotificationBar();
    } else if (!kWifiThrottlingEnabled && wifiThrottlingNotification) {  // remove if found
      if (topNotifications.removeIf(BaseMapFragment::isWifiThrottleNotificationForRemoval)) {
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
    }
  }
  private static boolean isWifiThrottleNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING; }
  private static boolean isWifiThrottleNotificationForRemoval(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING; }

  private void updateCompassAccuracyNotification(Integer magAccuracy) {
    // Nothing changes, not even the dialog, until both an accuracy value and criteria exist. The
    // criteria decide separately whether the bar item shows and whether the dialog shows. When the
    // dialog is not wanted, a visible one is dismissed.
    if (magAccuracy == null) {
      return;
    }
    MagneticAccuracyNotificationCriteria criteria = MapParams.magneticAccuracyDialogCriteria.getValue();
    if (criteria == null) {
      return;
    }
    boolean compassWarning = criteria.shouldShowTopBar(magAccuracy);
    boolean compassAccuracyNotification = topNotifications.stream().anyMatch(BaseMapFragment::isCompassAccuracyNotification);
    if (compassWarning && !compassAccuracyNotification) {
      topNotifications.add(new MapTopNotification(TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING, getResources().getString(R.string.calibrate_compass_message), true, true));
      notificationAdapter.notifyDataSetChanged();
      updateTopNotificationBar();
    } else if (!compassWarning && compassAccuracyNotification) {  // remove if found
      if (topNotifications.removeIf(BaseMapFragment::isCompassAccuracyNotificationForRemoval)) {
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
    }

    // show/hide compass instruction dialog (based on magAccuracy)
    if (criteria.shouldShowDialog(magAccuracy)) {
      showCompassInstructionDialog();
    } else if (compassInstructionDialog != null && compassInstructionDialog.isVisible()) {
      compassInstructionDialog.dismiss();
    }
  }
  private static boolean isCompassAccuracyNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING; }
  private static boolean isCompassAccuracyNotificationForRemoval(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING; }

  final void showCompassInstructionDialog() {
    // Called both for accuracy updates and from the notification's info action. It returns while a
    // previous dialog is still showing, so repeated accuracy changes do not stack dialogs. The
    // static markShown is called only when criteria are set.
    if (compassInstructionDialog != null && compassInstructionDialog.getDialog() != null && compassInstructionDialog.getDialog().isShowing()) {
      return;
    }
    compassInstructionDialog = MapCompassInstructionDialog.newInstance(mBaseMapViewModel);
    compassInstructionDialog.show(getChildFragmentManager(), MapCompassInstructionDialog.TAG);
    if (MapParams.magneticAccuracyDialogCriteria.getValue() != null) {
      MagneticAccuracyNotificationCriteria.markShown();
    }
  }

  private void updateMissingSensorsNotification(List<String> missingSensors) {
    // The warning shows only when the list is not empty and no missing-sensors error (type 10) is
    // present, so the error takes the warning's place; otherwise the warning is removed. For
    // example, the list ["a"] with no error adds the warning, and the same list after a type 10
    // error was added removes it. An error added later removes the warning only at the next list
    // update.
    if (missingSensors == null) {
      return;
    }

    boolean mMissingSensorsWarning = !topNotifications.stream().anyMatch(BaseMapFragment::isMissingSensorsErrorNotificationForRemoval) && !missingSensors.isEmpty();
    boolean mMissingSensorWarningNotificationOnScreen = topNotifications.stream().anyMatch(BaseMapFragment::isMissingSensorWarningNotification);
    if (mMissingSensorsWarning && !mMissingSensorWarningNotificationOnScreen) {
      topNotifications.add(new MapTopNotification(TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING, getActivity().getResources().getString(R.string.msg_missing_sensor_warning), true, false));
      notificationAdapter.notifyDataSetChanged();
      updateTopNotificationBar();
    } else if (!mMissingSensorsWarning && mMissingSensorWarningNotificationOnScreen) {
      if (topNotifications.removeIf(BaseMapFragment::isMissingSensorWarningNotificationForRemoval)) {
        notificationAdapter.notifyDataSetChanged();
        updateTopNotificationBar();
      }
    }
  }
  private static boolean isMissingSensorsErrorNotificationForRemoval(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR; }
  private static boolean isMissingSensorWarningNotification(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING; }
  private static boolean isMissingSensorWarningNotificationForRemoval(MapTopNotification n) { return n.notificationType == TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING; }

  public boolean addTopNotificationBarHeightListener(@Nullable MapTopNotificationBarHeightListener listener) {
    // LinkedList.add always returns true, so a listener can be registered more than once.
    return topNotificationBarHeightListeners.add(listener);
  }
  public boolean removeTopNotificationBarHeightListener(@Nullable MapTopNotificationBarHeightListener listener) {
    // Removes only the first matching entry and returns false if there is none.
    return topNotificationBarHeightListeners.remove(listener);
  }

  public int getTopNotificationBarHeight() {
    // The height grows in steps with the item count, converted to whole pixels: 0 items give 0, 1
    // gives dp_40, 2 give dp_80, and 3 or more give dp_120. With more than three items the bar
    // stays at dp_120 and the RecyclerView scrolls.
    int size = topNotifications != null ? topNotifications.size() : 0;
    if (size != 0) {  // show top notifications bar
      switch (size) {
        case 2: {
          return (int) getActivity().getResources().getDimension(R.dimen.dp_80);  // 2 card items in top notification bar
        }
        case 1: {
          return (int) getActivity().getResources().getDimension(R.dimen.dp_40);  // 1 card item in top notification bar
        }
        default: {
          return (int) getActivity().getResources().getDimension(R.dimen.dp_120);  // 3 or more card items in top notification bar
        }
      }
    } else {
      return 0;
    }
  }

  final void updateTopNotificationBar() {
    // Needs mMainViewWithTopNotificationBar and mMainView from initMainViews. The RecyclerView is
    // removed and then added again with the new height so that it is the last child and drawn
    // above mMainView. With no items it stays detached.
    int topNotificationBarHeight = getTopNotificationBarHeight();

    // notification bar
    mMainViewWithTopNotificationBar.removeView(topNotificationRecyclerView);
    if (topNotificationBarHeight > 0) {
      final RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT,
        topNotificationBarHeight);
      topNotificationRecyclerView.setLayoutParams(params);
      mMainViewWithTopNotificationBar.addView(topNotificationRecyclerView);
    }

    // place the map content below the top notification bar
    mMainView.setPadding(0, topNotificationBarHeight, 0, 0);

    // Listeners are called only on a real change. For example, going from 1 to 2 items (dp_40 to
    // dp_80) notifies them, while adding a fourth item to three keeps dp_120 and notifies nobody.
    if (lastTopNotificationBarHeight != topNotificationBarHeight) {
      topNotificationBarHeightListeners.forEach(l -> notifyTopNotificationBarHeightListener(topNotificationBarHeight, l));
      lastTopNotificationBarHeight = topNotificationBarHeight;
    }
  }

  private static void notifyTopNotificationBarHeightListener(int height, MapTopNotificationBarHeightListener l) {
    // Null entries accepted by addTopNotificationBarHeightListener are skipped here.
    if (l != null) {
      l.onMapTopNotificationBarHeightChange(height);
    }
  }
  //endregion

  //region Methods
  private void initMainViews(Context context) {
    // When mMainView already exists, only a new map view without a parent is attached. It goes at
    // index 0 so that it stays under the overlays.
    if (mMainView != null) { // already created
      if (mMapView != null && mMapView.getParent() == null) {
        mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainView.addView(mMapView, 0);
      }
      return;
    }

    mMainViewWithTopNotificationBar = new FrameLayout(context);
    mMainViewWithTopNotificationBar.setId(View.generateViewId());

    mMainView = new FrameLayout(context);
    mMainView.setId(View.generateViewId());

    if (mInfoView == null) {
      mInfoView = new RelativeLayout(context);
      mInfoView.setBackgroundColor(Color.TRANSPARENT);
      mInfoView.setId(View.generateViewId());
    }

    if (mCopyrightView == null) {
      mCopyrightView = new RelativeLayout(context);
      mCopyrightView.setBackgroundColor(Color.TRANSPARENT);
      mCopyrightView.setId(View.generateViewId());

      mCopyrightText = new TextView(context);
      mCopyrightText.setText(context.getString(R.string.copyright_statement));
      mCopyrightText.setTextColor(Color.GRAY);
      mCopyrightText.setTextSize(11f);
      mCopyrightText.setPadding(5, 5, 5, 5);

      RelativeLayout.LayoutParams copyrightLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      copyrightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      copyrightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
      int margin = UnitsConverter.dpToPx(4f, context);
      int marginEnd = (int) context.getResources().getDimension(R.dimen.copyright_text_margin_end);
      copyrightLayoutParams.bottomMargin = margin;
      copyrightLayoutParams.setMarginEnd(marginEnd);
      mCopyrightText.setLayoutParams(copyrightLayoutParams);

      mCopyrightView.addView(mCopyrightText);
    }

    initMapButtonsContainer(context);

    // The licence screen is built hidden; updateView decides whether it replaces the map.
    initCalvitiaFakeView(context);

    mMainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    if (mMapView != null) {
      mMapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    mCalvitiaFakeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mLogoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mInfoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mCopyrightView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mMapButtonsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    mMainView.addView(mMapView);
    mMainView.addView(mCalvitiaFakeView);
    mMainView.addView(mInfoView);
    mMainView.addView(mLogoView);
    mMainView.addView(mCopyrightView);
    mMainView.addView(mMapButtonsContainer);

    mMainViewWithTopNotificationBar.addView(mMainView);
  }

  private void initCalvitiaFakeView(Context context) {
    // White full-size screen shown in place of the map when the licence or map permission check
    // fails. The ConstraintSet is applied after configureLicenceViews has added the children,
    // since applyTo sets constraints on children found by id.
    if (mCalvitiaFakeView == null) {
      mCalvitiaFakeView = new ConstraintLayout(context);
      mCalvitiaFakeView.setBackgroundColor(Color.WHITE);
      mCalvitiaFakeView.setId(View.generateViewId());
    }

    ConstraintSet constraints = new ConstraintSet();
    configureLicenceViews(context, constraints);
    constraints.applyTo(mCalvitiaFakeView);
  }

  private void configureLicenceViews(Context context, ConstraintSet constraints) {
    if (mCalvitiaLicenceLogo == null) {
      mCalvitiaLicenceLogo = new ImageView(context);
      mCalvitiaLicenceLogo.setId(View.generateViewId());
      mCalvitiaLicenceLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.calvitia_logo));
      mCalvitiaLicenceLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      mCalvitiaLicenceLogo.setAdjustViewBounds(true);
      mCalvitiaLicenceLogo.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
    }

    if (mCalvitiaLicenceText == null) {
      mCalvitiaLicenceText = new TextView(context);
      mCalvitiaLicenceText.setId(View.generateViewId());
      mCalvitiaLicenceText.setTextSize(context.getResources().getDimension(R.dimen.licence_error_text_size));
    }

    mCalvitiaFakeView.addView(mCalvitiaLicenceLogo);
    mCalvitiaFakeView.addView(mCalvitiaLicenceText);
    mCalvitiaFakeView.setVisibility(View.GONE);

    int guildId = View.generateViewId();
    // A guideline at 50% of the height splits the screen: the logo, at half the parent width, sits
    // above it and the text below it, both centred horizontally.
    constraints.create(guildId, ConstraintSet.HORIZONTAL_GUIDELINE);
    constraints.setGuidelinePercent(guildId, 0.5f);

    int marginBottom = (int) context.getResources().getDimension(R.dimen.calvitia_logo_margin_bottom);
    // The side margin is twice the logo's bottom margin, so 16 px becomes 32 px on each side.
    int margin = marginBottom << 1;
    int textMarginTop = (int) context.getResources().getDimension(R.dimen.licence_error_text_margin_top);

    constraints.constrainPercentWidth(mCalvitiaLicenceLogo.getId(), 0.5f);
    constraints.constrainHeight(mCalvitiaLicenceLogo.getId(), ConstraintSet.WRAP_CONTENT);
    constraints.connect(mCalvitiaLicenceLogo.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    constraints.connect(mCalvitiaLicenceLogo.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
    constraints.connect(mCalvitiaLicenceLogo.getId(), ConstraintSet.BOTTOM, guildId, ConstraintSet.BOTTOM);
    constraints.setMargin(mCalvitiaLicenceLogo.getId(), ConstraintSet.BOTTOM, marginBottom);
    constraints.setMargin(mCalvitiaLicenceLogo.getId(), ConstraintSet.START, margin);
    constraints.setMargin(mCalvitiaLicenceLogo.getId(), ConstraintSet.END, margin);

    constraints.constrainWidth(mCalvitiaLicenceText.getId(), ConstraintSet.WRAP_CONTENT);
    constraints.constrainHeight(mCalvitiaLicenceText.getId(), ConstraintSet.WRAP_CONTENT);
    constraints.connect(mCalvitiaLicenceText.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
    constraints.connect(mCalvitiaLicenceText.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
    constraints.connect(mCalvitiaLicenceText.getId(), ConstraintSet.TOP, guildId, ConstraintSet.TOP);
    constraints.setMargin(mCalvitiaLicenceText.getId(), ConstraintSet.TOP, textMarginTop);
    constraints.setMargin(mCalvitiaLicenceText.getId(), ConstraintSet.START, margin);
    constraints.setMargin(mCalvitiaLicenceText.getId(), ConstraintSet.END, margin);
  }

  /** Shift Calvitia watermark to avoid overlap with Top notification bar. */
  public void updateCalvitiaWatermarkPosition(boolean isNotificationBarVisible) {
    // Translation moves only what is drawn and leaves the layout margins alone.
    // setWatermarkUnderTopNotificationBar and setWatermarkOnTop change the margin instead.
    if (isNotificationBarVisible) {
      float yOffset = mContext.getResources().getDimension(R.dimen.iv_watermark_margin_top_with_entity);
      mCalvitiaLogo.setTranslationY(yOffset);
      mInfoView.setTranslationY(yOffset);
    } else {
      mCalvitiaLogo.setTranslationY(0);
      mInfoView.setTranslationY(0);
    }
  }

  private void updateCompassButtonRotation(float newRotation) {
    // Does nothing unless enableCompassButton is true. A rotation of exactly 0 hides the button;
    // any other angle shows it turned by that angle. Map events supply the angle, and a compass
    // click resets it to 0.
    if (MapParams.enableCompassButton.getValue() == null || !MapParams.enableCompassButton.getValue()) {
      return;
    }
    if (mCompassButton != null) {
      if (newRotation == 0) {
        mCompassButton.setVisibility(View.GONE);
      } else {
        mCompassButton.setVisibility(View.VISIBLE);
        mCompassButton.setRotation(newRotation);
      }
    }
  }

  private void setCenterBuildingButtonVisible(boolean visible) {
    // Does nothing unless enableSelectedPropertyButton is true, so the map-event handler cannot
    // show the button while it is disabled.
    if (MapParams.enableSelectedPropertyButton.getValue() == null || !MapParams.enableSelectedPropertyButton.getValue()) {
      return;
    }
    if (mCenterBuildingButton != null) {
      if (visible) {
        mCenterBuildingButton.setVisibility(View.VISIBLE);
      } else {
        mCenterBuildingButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The licence screen and its two children, created once and reused across view rebuilds.
   */
  protected ConstraintLayout mCalvitiaFakeView;
  protected ImageView mCalvitiaLicenceLogo;
  protected TextView mCalvitiaLicenceText;
  protected RelativeLayout mCopyrightView;
  protected TextView mCopyrightText;

  protected void updateView() {
    // Posted to the main thread, so it can be called from any thread. There are three outcomes. If
    // the licence is not VERIFIED, the map is hidden and the text for ERR_INVALID is shown. If the
    // licence is valid but map permission is absent, the feature message is shown. Otherwise the
    // map is shown and the licence screen is made INVISIBLE; it starts out GONE.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (isMapInitialized.get() && mCalvitiaFakeView != null) {
          CoreApi coreApi = mapApi.getCoreApi();
          if (coreApi.licenceManager().getLicenceStatus() != LicenceStatus.VERIFIED) {
            if (mMapView != null) {
              mMapView.setVisibility(View.INVISIBLE);
            }
            mCalvitiaLicenceText.setText(coreApi.licenceManager().getLicenceStatusCode(LicenceStatus.ERR_INVALID));
            mCalvitiaFakeView.setVisibility(View.VISIBLE);
          } else if (!SdkPermissionsWrapper.getInstance(getContext()).isMap()) {
            if (mMapView != null) {
              mMapView.setVisibility(View.INVISIBLE);
            }
            mCalvitiaLicenceText.setText(R.string.licence_not_support_this_feature);
            mCalvitiaFakeView.setVisibility(View.VISIBLE);
          } else {
            if (mMapView != null) {
              mMapView.setVisibility(View.VISIBLE);
            }
            mCalvitiaFakeView.setVisibility(View.INVISIBLE);
          }
        }
      }
    });
  }

  private void onMapEvent(MapEvent mapEvent) {
    // Only event type 10 is handled. The compass follows the map rotation. The recentre button
    // shows when the focus is more than 1000 distance units from the selected property's centroid
    // or the zoom is below 14. For example, zoom 16 at distance 1200 shows it, zoom 16 at distance
    // 300 hides it, and zoom 12 shows it. With no selected property it is hidden.
    if (mapEvent.getEventType() == 10) {
      if (mapApi.getMapStatus() != null) {
        updateCompassButtonRotation(mapApi.getMapStatus().getMapRotation());
      }
      PropertyData selectedProperty = mapApi.getSelectedLocation().getPropertyData();
      if (selectedProperty != null && mapApi.getMapStatus() != null) {
        boolean outOfPropertyCentroid = MathCalc.distance(mapApi.getMapStatus().getFocusPosition(),
          selectedProperty.getPropertyInfo().getCentroid()) > 1000.;
        boolean farAwayFromCentroid = mapApi.getMapStatus().getZoom() < 14;
        setCenterBuildingButtonVisible(outOfPropertyCentroid || farAwayFromCentroid);
      } else {
        setCenterBuildingButtonVisible(false);
      }
    }
  }

  protected ImageButton mCompassButton;
  protected ImageView mCalvitiaLogo;

  protected Button mMyLocationButton;
  protected ImageButton mCenterBuildingButton;
  /**
   * When this is null, a my-location click still switches floor or property but does not start
   * following the user.
   */
  protected CalvitiaMapManager calvitiaMapManager;
  /**
   * Set by subclasses. Event handling, button clicks, updateView and initMyLocationButton all read
   * it.
   */
  protected CalvitiaMapApi mapApi;

  /** Create container-ConstraintLayout for map buttons (stand-alone in one place). */
  private void initMapButtonsContainer(Context context) {
    // A horizontal guideline at 60% of the height anchors the compass. The recentre button hangs
    // below the compass, and the my-location button sits at the bottom start. The constraints are
    // applied once, after every button has been added.
    if (mMapButtonsContainer == null) {
      mMapButtonsContainer = new ConstraintLayout(context);
      mMapButtonsContainer.setBackgroundColor(Color.TRANSPARENT);
      mMapButtonsContainer.setId(View.generateViewId());
    }

    ConstraintSet constraints = new ConstraintSet();

    // invisible guideline
    int compassButtonGuidelineId = View.generateViewId();
    constraints.create(compassButtonGuidelineId, ConstraintSet.HORIZONTAL_GUIDELINE);
    constraints.setGuidelinePercent(compassButtonGuidelineId, 0.6f);

    initLogoView(context);
    initCompassButton(context, constraints, compassButtonGuidelineId);
    // Must run after initCompassButton, because the recentre button's TOP is connected to
    // mCompassButton's id.
    initCenterBuildingButton(context, constraints);
    initMyLocationButton(context, constraints);

    constraints.applyTo(mMapButtonsContainer);
  }

  private void initMyLocationButton(Context context, ConstraintSet constraints) {
    // A custom drawable from MapParams replaces the default text, locator icon and rounded
    // background. The click listener is attached only when the button is first created.
    if (mMyLocationButton == null) {
      mMyLocationButton = new Button(new ContextThemeWrapper(context, R.style.RoundCornerButtonMyLocation),
        null, R.style.RoundCornerButtonMyLocation);
      int right = (int) context.getResources().getDimension(R.dimen.map_button_padding_right_my_location);
      mMyLocationButton.setPadding(0, 1, right, 0);
      mMyLocationButton.setId(View.generateViewId());
      ViewCompat.setElevation(mMyLocationButton, UnitsConverter.dpToPx(4, context));
      Drawable customDrawable = MapParams.customUserLocationDrawable;
      if (customDrawable != null) {
        mMyLocationButton.setCompoundDrawables(customDrawable, null, null, null);
        mMyLocationButton.setCompoundDrawablesWithIntrinsicBounds(customDrawable, null, null, null);
      } else {
        mMyLocationButton.setMaxLines(1);
        mMyLocationButton.setText(R.string.recentre);
        mMyLocationButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        mMyLocationButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_icon_locator_with_shadow, 0, 0, 0);
        mMyLocationButton.setBackgroundResource(R.drawable.selector_map_round_corner_bg);
        mMyLocationButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      mMyLocationButton.setOnClickListener(this::onMyLocationClicked);
    }

    mMapButtonsContainer.addView(mMyLocationButton);

    // Initially requests a visible button, but the posted apply still hides it while the last
    // position is not visible.
    boolean myLocationVisibility = true;
    updateMyLocationButtonVisibility(myLocationVisibility);

    int heightDp;
    if (MapParams.customUserLocationDimensions != null) {
      heightDp = MapParams.customUserLocationDimensions.getHeightDp();
    } else {
      heightDp = (int) context.getResources().getDimension(R.dimen.map_button_height);
    }
    constraints.constrainHeight(mMyLocationButton.getId(), heightDp);

    Number startMargin;
    Number endMargin;
    Number topMargin;
    Number bottomMargin;

    if (MapParams.customUserLocationMargins != null) {
      startMargin = MapParams.customUserLocationMargins.getStartDp();
      endMargin = MapParams.customUserLocationMargins.getEndDp();
      topMargin = MapParams.customUserLocationMargins.getTopDp();
      bottomMargin = MapParams.customUserLocationMargins.getBottomDp();
    } else {
      startMargin = (int) context.getResources().getDimension(R.dimen.my_location_button_margin_left);
      endMargin = (int) context.getResources().getDimension(R.dimen.my_location_button_margin_right);
      topMargin = null;
      bottomMargin = (int) context.getResources().getDimension(R.dimen.my_location_button_margin_bottom);
    }
    constraints.connect(mMyLocationButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
    constraints.connect(mMyLocationButton.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);

    if (startMargin != null) {
      constraints.setMargin(mMyLocationButton.getId(), ConstraintSet.START, startMargin.intValue());
    }
    if (endMargin != null) {
      constraints.setMargin(mMyLocationButton.getId(), ConstraintSet.END, endMargin.intValue());
    }
    if (topMargin != null) {
      constraints.setMargin(mMyLocationButton.getId(), ConstraintSet.TOP, topMargin.intValue());
    }
    // A non-null bottom margin is also written as the TOP margin, which replaces any custom
    // topMargin set just above.
    if (bottomMargin != null) {
      constraints.setMargin(mMyLocationButton.getId(), ConstraintSet.BOTTOM, bottomMargin.intValue());
      constraints.setMargin(mMyLocationButton.getId(), ConstraintSet.TOP, bottomMargin.intValue());
    }

    // shows the button only when position is visible
    mapApi.getCoreApi().locationManager().addPositionVisibilityChange(this::onMyLocationVisibilityChanged);
  }

  private void onMyLocationClicked(View view) {
    // When the user's zone has a floor id above 0, that floor is shown. Otherwise the zone's
    // property is selected only if it differs from the selected one. For example, a zone with
    // floor 3 switches floor and skips the property step. After either path the map starts
    // following the user and the button hides itself.
    IZone zone = mapApi.getCoreApi().locationManager().getCurrentUserZone();
    if (zone != null) {
      if (zone.getFloorId() > 0) {
        mapApi.switchFloor(zone.getBuildingId(), zone.getFloorId());
      } else if (mapApi.getSelectedLocation().getPropertyId() != zone.getPropertyId()) {
        mapApi.selectPropertyAndDrawIfNeeded(zone.getPropertyId(), null);
      }
    }
    if (calvitiaMapManager != null) {
      calvitiaMapManager.startFollowingUser(true);
      updateMyLocationButtonVisibility(false);
    }
  }

  private void onMyLocationVisibilityChanged(Boolean visibility) {
    updateMyLocationButtonVisibility(visibility);
  }

  public void updateMyLocationButtonVisibility(boolean isVisible) {
    // Posted to the main thread so that location-manager callbacks from other threads can call it.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(() -> {
      applyMyLocationButtonVisibility(isVisible);
    });
  }
  private void applyMyLocationButtonVisibility(boolean isVisible) {
    // While the last position is not visible, the button is hidden regardless of isVisible and
    // myLocationVisible is left unchanged.
    boolean lastPosVisibility = mapApi.getCoreApi().locationManager().getLastPositionVisibility();
    if (!lastPosVisibility) {
      setViewVisible(mMyLocationButton, false);
      return;
    }
    setViewVisible(mMyLocationButton, isVisible);
    myLocationVisible.set(isVisible);
  }

  private void initCenterBuildingButton(Context context, ConstraintSet constraints) {
    // The recentre button's visibility starts from enableSelectedPropertyButton and then follows
    // it through an observer.
    if (mCenterBuildingButton == null) {
      mCenterBuildingButton = new ImageButton(context);
      mCenterBuildingButton.setId(View.generateViewId());
      ViewCompat.setElevation(mCenterBuildingButton, UnitsConverter.dpToPx(4, context));
      Drawable customDrawable = MapParams.customSelectedPropertyDrawable;
      if (customDrawable != null) {
        mCenterBuildingButton.setImageDrawable(customDrawable);
      } else {
        mCenterBuildingButton.setImageDrawable(context.getDrawable(R.drawable.ic_map_icon_recenter_building_with_shadow));
        mCenterBuildingButton.setBackgroundResource(R.drawable.selector_map_circular_icon);
      }
      mCenterBuildingButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mCenterBuildingButton.setOnClickListener(this::onCenterBuildingClicked);
    }

    mMapButtonsContainer.addView(mCenterBuildingButton);

    setViewVisible(mCenterBuildingButton, MapParams.enableSelectedPropertyButton.getValue());

    Handler handler = new Handler(Looper.getMainLooper());
    // Posted because LiveData.observe must be called on the main thread.
    handler.post(this::observeCenterBuildingButtonEnabled);

    int widthDp;
    int heightDp;
    if (MapParams.customSelectedPropertyDimensions != null) {
      widthDp = MapParams.customSelectedPropertyDimensions.getWidthDp();
      heightDp = MapParams.customSelectedPropertyDimensions.getHeightDp();
    } else {
      widthDp = (int) context.getResources().getDimension(R.dimen.map_button_width);
      heightDp = (int) context.getResources().getDimension(R.dimen.map_button_height);
    }
    constraints.constrainWidth(mCenterBuildingButton.getId(), widthDp);
    constraints.constrainHeight(mCenterBuildingButton.getId(), heightDp);

    Number startMargin;
    Number endMargin;
    Number topMargin;
    Number bottomMargin;

    if (MapParams.customSelectedPropertyMargins != null) {
      startMargin = MapParams.customSelectedPropertyMargins.getStartDp();
      endMargin = MapParams.customSelectedPropertyMargins.getEndDp();
      topMargin = MapParams.customSelectedPropertyMargins.getTopDp();
      bottomMargin = MapParams.customSelectedPropertyMargins.getBottomDp();
    } else {
      startMargin = null;
      endMargin = (int) context.getResources().getDimension(R.dimen.center_building_button_margin_right);
      topMargin = null;
      bottomMargin = (int) context.getResources().getDimension(R.dimen.center_building_button_margin_bottom);
    }
    constraints.connect(mCenterBuildingButton.getId(), ConstraintSet.TOP, mCompassButton.getId(), ConstraintSet.BOTTOM);
    constraints.connect(mCenterBuildingButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

    if (startMargin != null) {
      constraints.setMargin(mCenterBuildingButton.getId(), ConstraintSet.START, startMargin.intValue());
      constraints.setGoneMargin(mCenterBuildingButton.getId(), ConstraintSet.START, startMargin.intValue());
    }
    if (endMargin != null) {
      constraints.setMargin(mCenterBuildingButton.getId(), ConstraintSet.END, endMargin.intValue());
      constraints.setGoneMargin(mCenterBuildingButton.getId(), ConstraintSet.END, endMargin.intValue());
    }
    if (topMargin != null) {
      constraints.setMargin(mCenterBuildingButton.getId(), ConstraintSet.TOP, topMargin.intValue());
      constraints.setGoneMargin(mCenterBuildingButton.getId(), ConstraintSet.TOP, topMargin.intValue());
    }
    // The bottom margin also sets the TOP margin, using topMargin when present and the bottom
    // margin otherwise. The gone margins repeat the same values, so the spacing holds when the
    // compass, the TOP target, is GONE.
    if (bottomMargin != null) {
      constraints.setMargin(mCenterBuildingButton.getId(), ConstraintSet.BOTTOM, bottomMargin.intValue());
      constraints.setMargin(mCenterBuildingButton.getId(), ConstraintSet.TOP, topMargin != null ? topMargin.intValue() : bottomMargin.intValue());
      constraints.setGoneMargin(mCenterBuildingButton.getId(), ConstraintSet.BOTTOM, bottomMargin.intValue());
      constraints.setGoneMargin(mCenterBuildingButton.getId(), ConstraintSet.TOP, topMargin != null ? topMargin.intValue() : bottomMargin.intValue());
    }
  }

  private void onCenterBuildingClicked(View view) {
    mapApi.centerPropertyInMap();
    // when 'Recenter Property' button clicked we must exit from all 'positions following' modes
    //  and move our map to show Property
    mapApi.setCameraFollowUser(false);
  }

  private void observeCenterBuildingButtonEnabled() {
    // Observed with the fragment as lifecycle owner, not the view, so the observer lasts until the
    // fragment is destroyed.
    MapParams.enableSelectedPropertyButton.observe(this, this::onCenterBuildingEnabledChanged);
  }

  private void onCenterBuildingEnabledChanged(Boolean visibility) {
    setViewVisible(mCenterBuildingButton, visibility);
  }

  private void initCompassButton(Context context, ConstraintSet constraints, int compassButtonGuidelineId) {
    // Built once. The top is anchored to the 60% guideline and the end to the parent; the margins
    // come from MapParams when set, or from resources otherwise.
    if (mCompassButton == null) {
      mCompassButton = new ImageButton(context);
      mCompassButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mCompassButton.setPadding(0, 1, 0, 0);
      mCompassButton.setId(View.generateViewId());
      ViewCompat.setElevation(mCompassButton, UnitsConverter.dpToPx(4, context));
      Drawable customDrawable = MapParams.customCompassButtonDrawable;
      if (customDrawable != null) {
        mCompassButton.setImageDrawable(customDrawable);
      } else {
        mCompassButton.setImageDrawable(context.getDrawable(R.drawable.ic_map_icon_compass_with_shadow));
        mCompassButton.setBackgroundResource(R.drawable.selector_map_circular_icon);
      }
      mCompassButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
      mCompassButton.setOnClickListener(this::onCompassClicked);
    }

    mMapButtonsContainer.addView(mCompassButton);

    // Starts from enableCompassButton and then follows it through the observer posted below.
    setViewVisible(mCompassButton, MapParams.enableCompassButton.getValue());

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(this::observeCompassButtonEnabled);

    int widthDp;
    int heightDp;
    if (MapParams.customCompassButtonDimensions != null) {
      widthDp = MapParams.customCompassButtonDimensions.getWidthDp();
      heightDp = MapParams.customCompassButtonDimensions.getHeightDp();
    } else {
      widthDp = (int) context.getResources().getDimension(R.dimen.map_button_width);
      heightDp = (int) context.getResources().getDimension(R.dimen.map_button_height);
    }
    constraints.constrainWidth(mCompassButton.getId(), widthDp);
    constraints.constrainHeight(mCompassButton.getId(), heightDp);

    Number startMargin;
    Number endMargin;
    Number topMargin;
    Number bottomMargin;

    if (MapParams.customCompassButtonMargins != null) {
      startMargin = MapParams.customCompassButtonMargins.getStartDp();
      endMargin = MapParams.customCompassButtonMargins.getEndDp();
      topMargin = MapParams.customCompassButtonMargins.getTopDp();
      bottomMargin = MapParams.customCompassButtonMargins.getBottomDp();
    } else {
      startMargin = null;
      endMargin = (int) context.getResources().getDimension(R.dimen.compass_button_margin_right);
      topMargin = null;
      bottomMargin = (int) context.getResources().getDimension(R.dimen.compass_button_margin_bottom);
    }
    constraints.connect(mCompassButton.getId(), ConstraintSet.TOP, compassButtonGuidelineId, ConstraintSet.BOTTOM);
    constraints.connect(mCompassButton.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);

    if (startMargin != null) {
      constraints.setMargin(mCompassButton.getId(), ConstraintSet.START, startMargin.intValue());
    }
    if (endMargin != null) {
      constraints.setMargin(mCompassButton.getId(), ConstraintSet.END, endMargin.intValue());
    }
    if (topMargin != null) {
      constraints.setMargin(mCompassButton.getId(), ConstraintSet.TOP, topMargin.intValue());
    }
    if (bottomMargin != null) {
      constraints.setMargin(mCompassButton.getId(), ConstraintSet.BOTTOM, bottomMargin.intValue());
    }
  }

  private void onCompassClicked(View view) {
    // Hides the button at once by passing rotation 0, before the map rotates back to north.
    updateCompassButtonRotation(0);
    mapApi.rotateToAlignNorth();
  }

  private void observeCompassButtonEnabled() {
    MapParams.enableCompassButton.observe(this, this::onCompassEnabledChanged);
  }

  private void onCompassEnabledChanged(Boolean visibility) {
    setViewVisible(mCompassButton, visibility);
  }

  private void initLogoView(Context context) {
    // Built only once. The logo is placed at the top start with size and margins from MapParams
    // when set, otherwise from dimension resources.
    if (mLogoView == null) {
      mLogoView = new RelativeLayout(context);
      mLogoView.setBackgroundColor(Color.TRANSPARENT);

      mCalvitiaLogo = new ImageView(context);
      Drawable customDrawable = MapParams.customDynamicLogoDrawable;
      if (customDrawable != null) {
        mCalvitiaLogo.setImageDrawable(customDrawable);
      } else {
        mCalvitiaLogo.setImageDrawable(context.getDrawable(R.drawable.calvitia_logo));
      }

      int widthDp;
      int heightDp;
      if (MapParams.customDynamicLogoDimensions != null) {
        widthDp = MapParams.customDynamicLogoDimensions.getWidthDp();
        heightDp = MapParams.customDynamicLogoDimensions.getHeightDp();
      } else {
        widthDp = (int) context.getResources().getDimension(R.dimen.iv_watermark_width);
        heightDp = (int) context.getResources().getDimension(R.dimen.iv_watermark_height);
      }

      RelativeLayout.LayoutParams watermarkParams = new RelativeLayout.LayoutParams(widthDp, heightDp);

      Number startMargin;
      Number topMargin;

      if (MapParams.customDynamicLogoMargins != null) {
        startMargin = MapParams.customDynamicLogoMargins.getStartDp();
        topMargin = MapParams.customDynamicLogoMargins.getTopDp();
      } else {
        startMargin = (int) context.getResources().getDimension(R.dimen.iv_watermark_margin_left);
        topMargin = (int) context.getResources().getDimension(R.dimen.iv_watermark_margin_top);
      }
      watermarkParams.setMarginStart(startMargin.intValue());
      watermarkParams.topMargin = topMargin.intValue();
      mCalvitiaLogo.setLayoutParams(watermarkParams);
      mLogoView.addView(mCalvitiaLogo);
    }
  }

  private static void setViewVisible(View view, boolean enable) {
    // Null views and requests that change nothing are ignored. The change is posted to the view's
    // own queue, so it runs on the UI thread after the current work. GONE is used instead of
    // INVISIBLE, which lets ConstraintLayout gone margins take effect.
    if (view == null) {
      return;
    }
    int visibilityFlag = enable ? View.VISIBLE : View.GONE;
    if (view.getVisibility() == visibilityFlag) {
      // already in the requested state
      return;
    }
    view.post(() -> setViewVisibility(view, visibilityFlag));
  }
  private static void setViewVisibility(View view, int visibilityFlag) {
    view.setVisibility(visibilityFlag);
  }

  public void setWatermarkUnderTopNotificationBar() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCalvitiaLogo.getLayoutParams();
    // The margin is a raw 150 pixels. setLayoutParams starts a new layout pass with it.
    params.topMargin = 150;
    mCalvitiaLogo.setLayoutParams(params);
    mLogoView.invalidate();
  }

  public void setWatermarkOnTop() {
    // Does nothing once the fragment is detached. Otherwise it puts back the resource top margin,
    // undoing setWatermarkUnderTopNotificationBar.
    Context ctx = getContext();
    if (ctx == null) {
      return;
    }
    int topMargin = (int) ctx.getResources().getDimension(R.dimen.iv_watermark_margin_top);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCalvitiaLogo.getLayoutParams();
    params.topMargin = topMargin;
    mCalvitiaLogo.setLayoutParams(params);
    mLogoView.invalidate();
  }

  //endregion

  @IntDef({
    // Source-retained lint annotation that limits an int to the six notification type constants.
    TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING,
    TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING,
    TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING,
    TOP_NOTIFICATION_TYPE_SDK_CONFIG_ALWAYS_ERROR,
    TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR,
    TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR,
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface TopNotificationBarTypeDef {}
}
