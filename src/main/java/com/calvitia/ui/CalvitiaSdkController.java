/*
 * Implements MapUiApi on top of one MapApi, which the constructor also shares with a
 * SearchRepository and an ItineraryManager. initializeCalvitiaSDK stores the activity, views and
 * callback, records the starting locale and layout direction, and runs PermissionChecks. Once
 * location permission is granted, the map is initialized on a later handler pass. On success the
 * itinerary container is filled with either a custom fragment or a new MapFragment, and a
 * background thread starts passing language changes to the map. The custom-tag calls reach the map
 * only through that MapFragment. onDestroy resets the init flags so that a later permission grant
 * can start over.
 */
package com.calvitia.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.map.MapApi;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.positioning.CalvitiaInitCallback;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.util.PermissionChecks;
import com.calvitia.positioning.util.interfaces.OnPermissionsReadyCallback;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagInfo;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.managers.LocaleManager;
import com.calvitia.ui.map.MapFragment;
import com.calvitia.ui.map.UiParams;
import com.calvitia.ui.map.interfaces.IUpdateMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Owns the search repository and itinerary manager built on one MapApi. It destroys that MapApi
 * only when this class created it. The activity and views are held from initializeCalvitiaSDK
 * onward.
 */
public class CalvitiaSdkController implements MapUiApi {
  /**
   * Shared by the repository, the itinerary manager and every forwarding method below, so they all
   * act on the same map state.
   */
  private final MapApi mapApi;
  private final SearchRepository searchRepository;
  /**
   * True only for a caller-supplied map (the two-argument newInstance); onDestroy then leaves the
   * map alive.
   */
  private final boolean externalMapApi;
  private final ItineraryManager itineraryManager;
  /**
   * Set to true each time a fragment is swapped into the itinerary container.
   */
  private final AtomicBoolean propertyListSelectionEnabled = new AtomicBoolean(false);
  /**
   * Set only after the map initializes successfully and cleared by onDestroy; the permission
   * callback checks it so it does not initialize the map a second time.
   */
  private final AtomicBoolean entitySelectionEnabled = new AtomicBoolean(false);
  /**
   * Guards the permission callback so that map initialization starts once per creation or per
   * onDestroy.
   */
  private final AtomicBoolean initialized = new AtomicBoolean(false);
  private AppCompatActivity activity;
  private View propertyListView;
  private CalvitiaInitCallback initCallback;
  private MapFragment mapFragment;
  private PermissionChecks permissionChecks;
  private View itineraryContainer;
  private Fragment customFragment;
  /**
   * Together with locale, this is the baseline that onConfigurationChanged compares against; both
   * are set only after initializeCalvitiaSDK gets a non-null activity.
   */
  private int layoutDirection;
  private Locale locale;
  /**
   * With this true and customFragment set, the itinerary container gets customFragment instead of
   * a new MapFragment, and mapFragment stays unset.
   */
  private boolean useCustomUi = false;
  /**
   * Created when the map initializes successfully and quit in onDestroy; language updates for the
   * map run on its looper.
   */
  private HandlerThread languageHandlerThread;

  /**
   * Creates a CalvitiaSdkController with a default implementation for the map.
   *
   * @param context should be the application context. This method will create an underlying {@link
   *     MapApi}. An internal flag is kept so that it is destroyed after we destroy this controller.
   * @return an implementation of the {@link MapUiApi} interface.
   */
  public static MapUiApi newInstance(@NonNull final Context context) {
    final MapApi api = CalvitiaMapApi.newInstance(context);
    return new CalvitiaSdkController(context, api, false);
  }

  /**
   * Creates a CalvitiaSdkController and receives a reference to an underlying map object.
   *
   * @param context should be the application context.
   * @param api be an implementation of {@link MapApi} This method will not destroy the given
   *     implementation of the MapApi when onDestroy is called
   * @return an implementation of the {@link MapUiApi} interface.
   */
  public static MapUiApi newInstance(@NonNull final Context context, @NonNull final MapApi api) {
    return new CalvitiaSdkController(context, api, true);
  }

  private CalvitiaSdkController(
      @NonNull final Context context,
      @NonNull final MapApi api,
      final boolean externalMapApi) {
    this.mapApi = api;
    this.externalMapApi = externalMapApi;
    // The repository is built first because the itinerary manager takes it as an argument.
    this.searchRepository = new SearchRepository(context, api);
    this.itineraryManager = new ItineraryManager(context, api, searchRepository);
  }

  @Override
  public ItineraryManager itineraryManager() {
    return itineraryManager;
  }

  @Override
  public MapApi getMapApi() {
    return mapApi;
  }

  @Override
  public void useCustomUI(boolean useCustomUI) {
    this.useCustomUi = useCustomUI;
  }

  @Override
  public void injectCustomUI(Fragment fragment) {
    this.customFragment = fragment;
  }

  @Override
  public void setCustomTag(Tag customTag) {
    // mapFragment is assigned only when the default MapFragment is placed in the itinerary
    // container. Before map init succeeds, or in custom UI mode, this and the other tag calls
    // below do nothing and never invoke their callbacks.
    if (mapFragment != null) {
      mapFragment.setCustomTag(customTag);
    }
  }

  @Override
  public void setEnableTagUI(boolean enableTagUI) {
    // Kept in the static UiParams flag, not on this controller, so every user of UiParams sees the
    // same value.
    UiParams.enableTagUI.set(enableTagUI);
  }

  @Override
  public void showAllCustomTagsOnMap(boolean showAllCustomTagsOnMap) {
    if (mapFragment != null) {
      mapFragment.showAllCustomTagsOnMap(showAllCustomTagsOnMap);
    }
  }

  @Override
  public void chooseMercatorZone(Consumer<MercatorZone> onZoneEntered) {
    if (mapFragment != null) {
      mapFragment.chooseMercatorZone(onZoneEntered);
    }
  }

  @Override
  public void createCustomTag(TagInfo info, MercatorZone zone, Consumer<Tag> callback) {
    if (mapFragment != null) {
      mapFragment.createCustomTag(info, zone, callback);
    }
  }

  @Override
  public void updateCustomTag(TagInfo info, Consumer<Tag> callback) {
    if (mapFragment != null) {
      mapFragment.updateCustomTag(info, callback);
    }
  }

  @Override
  public void deleteCustomTag(int customTagId, Consumer<Tag> callback) {
    if (mapFragment != null) {
      mapFragment.deleteCustomTag(customTagId, callback);
    }
  }

  @Override
  public void deleteCustomTags(ArrayList<Integer> customTags, Consumer<Boolean> callback) {
    if (mapFragment != null) {
      mapFragment.deleteCustomTags(customTags, callback);
    }
  }

  @Override
  public void requestAllCustomsTags(Consumer<List<Tag>> callback) {
    if (mapFragment != null) {
      mapFragment.requestAllCustomsTags(callback);
    }
  }

  @Override
  public void setMapViewVisibility(int visibility) {
    // Goes through mapViewUpdater, which posts to the main looper, so it can be called from any
    // thread; it changes the property list view's visibility.
    mapViewUpdater.setMapViewVisibility(visibility);
  }

  @Override
  public void initializeCalvitiaSDK(
      final AppCompatActivity activity,
      final View propertyListView,
      final CalvitiaInitCallback initCallback) {

    // Stored before the null check, so a failed call also clears any activity held from an earlier
    // call.
    this.activity = activity;
    if (this.activity == null) {
      // Without an activity the message is read through the property list view, if there is one
      initCallback.onFailure(
          new SdkError(
              9101,
              propertyListView != null
                  ? propertyListView.getContext()
                      .getString(R.string.cannot_initializegps_calvitia_sdk_with_null_activity)
                  : "Cannot initializeGPS Calvitia SDK with a null activity"));
      // Returns without creating permission checks, so onRequestPermissionsResult will throw until
      // a later call succeeds.
      Logger.wtf("initializeCalvitiaSDK: Cannot initializeGPS Calvitia SDK with a null activity");
      return;
    }
    // The layout direction and the first locale of the base context become the baseline that
    // onConfigurationChanged compares against.
    final Configuration configuration = activity.getBaseContext().getResources().getConfiguration();
    layoutDirection = configuration.getLayoutDirection();
    locale = configuration.getLocales().get(0);
    if (BuildConfig.DEBUG) {
      Logger.d("CalvitiaSdkController", "Current Layout Direction: " + layoutDirection);
      Logger.d("CalvitiaSdkController", "Current langauge in locale: " + locale.getLanguage());
      Logger.d("CalvitiaSdkController", "Current langauge in locale: " + locale.getDisplayLanguage());
    }

    // Params is initialized with the activity before the permission checks start.
    Params.initialize(activity);

    // We also keep the property list view, which is used for the map initialization details and
    // the permission checks.
    this.propertyListView = propertyListView;

    // and save our init callback reference
    this.initCallback = initCallback;

    // Run the permission checks; the callback starts the map initialization once they pass.
    permissionChecks = new PermissionChecks(this.activity, this.propertyListView, permissionsCallback);
    permissionChecks.processPermissionChecks();
  }

  @Override
  public MapFragment getMapFragment() {
    return mapFragment;
  }

  @Override
  public void initializeCalvitiaSDK(
      final AppCompatActivity activity,
      final View itineraryContainer,
      final View propertyListView,
      final CalvitiaInitCallback initCallback) {
    // Stored before delegating, so the container is in place when a successful init shows it; with
    // the three-argument variant it keeps its earlier value, and a null container only gets a
    // debug log.
    this.itineraryContainer = itineraryContainer;
    initializeCalvitiaSDK(activity, propertyListView, initCallback);
  }

  @Override
  public void onResume() {
    mapApi.onResume();
  }

  @Override
  public void onPause() {
    mapApi.onPause();
  }

  @Override
  public void onDestroy() {
    // Clearing both flags lets the next permission grant run map initialization again.
    entitySelectionEnabled.set(false);
    initialized.set(false);
    TagsRepository.onDestroy();
    if (languageHandlerThread != null) {
      // quitSafely lets language updates already queued on the looper run before the thread stops.
      languageHandlerThread.quitSafely();
      languageHandlerThread = null;
    }

    if (externalMapApi) {
      // We don't want to call internal destroy operations on a provided map
    } else {
      mapApi.onDestroy();
    }
  }

  @Override
  public boolean onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    // permissionChecks should never be null. If it is, we have a problem.
    if (permissionChecks == null) {
      throw new RuntimeException(
          "permissionChecks was null. Did you forget to call CalvitiaSdkController.initialize ?");
    }
    // Passes the platform's permission result to the checks created by initializeCalvitiaSDK and
    // returns their answer.
    return permissionChecks.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  public String getCityName() {
    // Null until initializeCalvitiaSDK has created the permission checks.
    return permissionChecks != null ? permissionChecks.getCityName() : null;
  }

  @Override
  public String getLocationLongName(){
    // Null until initializeCalvitiaSDK has created the permission checks.
    return permissionChecks != null ? permissionChecks.getLocationLongName() : null;
  }

  private void observeLanguage(final HandlerThread handlerThread) {
    // LiveData.observe must run on the main thread, which is why callers post this call to the
    // main looper; the observation is tied to the activity's lifecycle.
    LocaleManager.getInstance(activity.getApplicationContext()).getLanguageMutableLiveData()
        .observe(activity, language -> applyLanguage(handlerThread, language));
  }

  private void applyLanguage(
      final HandlerThread handlerThread, final String language) {
    // Each change builds a Handler on the language thread and posts to it, so setLanguageCode runs
    // off the main thread, one change at a time, in arrival order.
    new Handler(handlerThread.getLooper()).post(() -> updateLanguage(language));
  }

  private void updateLanguage(final String language) {
    mapApi.setLanguageCode(language);
  }

  private IUpdateMapView mapViewUpdater =
      new IUpdateMapView() {
        @Override
        public void setMapViewVisibility(int visibility) {
          // View visibility is changed on the main thread, whatever thread called this.
          Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.post(() -> updatePropertyListVisibility(visibility));
        }

        private void updatePropertyListVisibility(int visibility) {
          if (propertyListView != null) {
            if (BuildConfig.DEBUG) {
              Logger.d(String.format("setMapViewVisibility -> %d", visibility));
            }
            propertyListView.setVisibility(visibility);
          } else {
            if (BuildConfig.DEBUG) {
              Logger.d(String.format("unable to setMapViewVisibility %d:", visibility));
            }
          }
        }

        // Called with View.VISIBLE when the map initializes successfully; it fills the container
        // with a fragment before showing it.
        @Override
        public void setMapUIViewVisibility(int visibility) {
          final Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.post(() -> updateItineraryContainer(visibility));
        }

        private void updateItineraryContainer(final int visibility) {
          if (itineraryContainer != null) {
            try {
              if (useCustomUi && customFragment != null) {
                activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(itineraryContainer.getId(), customFragment).commitAllowingStateLoss();
                propertyListSelectionEnabled.set(true);
              } else {
                // Every call makes a new MapFragment that replaces the previous one, and the tag
                // methods then act on this new instance.
                mapFragment = MapFragment.newInstance();
                activity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(itineraryContainer.getId(), mapFragment).commitAllowingStateLoss();
                propertyListSelectionEnabled.set(true);
              }
            } catch (final Exception ignored) {
            }
            itineraryContainer.setVisibility(visibility);
          } else {
            if (BuildConfig.DEBUG) {
              Logger.d(String.format("unable to setMapUIViewVisibility %d:", visibility));
            }
          }
        }
      };

  /**
   * Starts the map initialization once the location permission has been granted.
   */
  private final OnPermissionsReadyCallback permissionsCallback =
      new OnPermissionsReadyCallback() {
        @Override
        public void onLocationPermissionisGranted() {
          // Only the first call after creation or onDestroy continues
          if (initialized.get()) {
            return;
          }

          // Set before the entitySelectionEnabled check, so even a call that returns early blocks
          // later ones until onDestroy.
          initialized.set(true);

          // The map has already been initialized successfully
          if (entitySelectionEnabled.get()) {
            return;
          }

          // Built from the activity and property list view stored by initializeCalvitiaSDK.
          final MapInitializationDetails details =
              new MapInitializationDetails(activity, propertyListView);

          // The map is initialized on a later pass of the handler's looper
          new Handler().post(() -> initializeLibrary(details));

          // The no-argument Handler above binds to the calling thread's looper, so this callback
          // must arrive on a looper thread.
          if (BuildConfig.DEBUG) {
            Logger.d("onLocationPermissionisGranted: PostHandler called.");
          }
        }

        private void initializeLibrary(MapInitializationDetails details) {
          // Each map callback is passed on to the caller's initCallback.
          mapApi.initializeCalvitiaMapApi(
              details,
              new MapApi.MapInitCallback() {
                @Override
                public void onCoreInitiated() {
                  initCallback.onCoreInitialized();
                }

                @Override
                public void onMessage(MessageType messageType, String message) {
                  initCallback.onMessage(messageType, message);
                }

                @Override
                public void onSuccess() {
                  // The order is: map-initialized notice, container shown, language thread
                  // started, flag set, and only then onSuccess.
                  initCallback.onMapInitialized();
                  // Show the map UI container now that the map is ready
                  mapViewUpdater.setMapUIViewVisibility(View.VISIBLE);

                  // The thread is started and stored here so onDestroy can quit it; observing is
                  // posted to the main looper because LiveData observers must be registered there.
                  HandlerThread stopProcessHandlerThread = new HandlerThread("LanguageSupport");
                  stopProcessHandlerThread.start();
                  languageHandlerThread = stopProcessHandlerThread;
                  new Handler(Looper.getMainLooper())
                      .post(() -> observeLanguage(stopProcessHandlerThread));

                  // From here on a repeat permission grant skips initialization, until onDestroy
                  // clears it.
                  entitySelectionEnabled.set(true);
                  if (initCallback != null) {
                    initCallback.onSuccess();
                  }
                }

                @Override
                public void onFailure(SdkError sdkError) {
                  final String errorMessage = sdkError.errorMessage;

                  // isRetryable and isOkToUseLibrary only choose debug log messages; the same
                  // sdkError is passed on either way.
                  final boolean isRetryable =
                      sdkError.isBuildingErrorType() || sdkError.isGpsErrorType() || sdkError.isMaploadErrorType();
                  final boolean isOkToUseLibrary = sdkError.isForceAppUpateErrorType();
                  if (isRetryable) {
                    if (BuildConfig.DEBUG) {
                      Logger.d(
                          String.format(
                              "onGpsInitBuildingServicesFailure: Retryable onFailure called: errorcode = %d, message = %s",
                              sdkError.errorCode, sdkError.errorMessage));
                    }
                  } else {
                    if (BuildConfig.DEBUG) {
                      Logger.d(
                        String.format(
                          "onGpsInitBuildingServicesFailure: Non-retryable onFailure called: errorcode = %d, message = %s",
                          sdkError.errorCode, sdkError.errorMessage));
                    }
                  }

                  if (isOkToUseLibrary) {
                    if (BuildConfig.DEBUG) {
                      Logger.d(
                          "onGpsInitBuildingServicesFailure: isOkToUseLibrary true for onFailure");
                    }
                  }

                  // With no callback the failure is only logged in debug builds.
                  if (initCallback != null) {
                    if (BuildConfig.DEBUG) {
                      Logger.d(
                          String.format(
                              "onGpsInitBuildingServicesFailure: use external code to handle onFailure responses: errorcode = %d, message = %s",
                              sdkError.errorCode, errorMessage));
                    }
                    initCallback.onFailure(sdkError);
                  } else {
                    if (BuildConfig.DEBUG) {
                      Logger.d(
                          String.format(
                              "onGpsInitBuildingServicesFailure: handle onFailure responses: errcode = %d, message = %s",
                              sdkError.errorCode, errorMessage));
                    }
                  }
                }
              });
        }
      };

  @Override
  public String addViewToMap(final String propertyId, final View view) {
    // Returns the id the map assigns to the view; getViewOnMap and removeViewFromMap take that id.
    return mapApi.addViewToMapFragment(propertyId, view);
  }

  @Override
  public View getViewOnMap(final String id) {
    return mapApi.getViewOnMap(id);
  }

  @Override
  public void removeViewFromMap(final String id) {
    mapApi.removeViewFromMap(id);
  }

  public SearchRepository getSearchRepository() { return searchRepository; }

  public PropertyInfo getPropertyInfo(final CppEntity cppEntity) {
    // The entity's property id is looked up in the core API's property manager.
    return mapApi.getCoreApi().propertyManager().getInfo(cppEntity.getPropertyId());
  }

  @Override
  public void onConfigurationChanged(final AppCompatActivity activity, final Configuration config) {
    // Only the first locale is used, as in initializeCalvitiaSDK.
    final Locale newLocale = config.getLocales().get(0);
    final int newLayoutDirection = config.getLayoutDirection();
    if (BuildConfig.DEBUG) {
      Logger.d("CalvitiaSdkController", "Current Layout Direction: " + layoutDirection);
      Logger.d("CalvitiaSdkController", "Current langauge in locale: " + locale.getLanguage());
      Logger.d("CalvitiaSdkController", "Current langauge in locale: " + locale.getDisplayLanguage());

      Logger.d("CalvitiaSdkController", "New Layout Direction: " + newLayoutDirection);
      Logger.d("CalvitiaSdkController", "New langauge in locale: " + newLocale.getLanguage());
      Logger.d("CalvitiaSdkController", "New langauge in locale: " + newLocale.getDisplayLanguage());
    }

    // Only the language code is compared, so en-US to en-GB gives no change, while a layout
    // direction flip on its own does.
    if (layoutDirection != newLayoutDirection
        || !locale.getLanguage().equals(newLocale.getLanguage())) {
      if (BuildConfig.DEBUG) {
        Logger.d(
            "CalvitiaSdkController",
            "onConfigurationChanged: Layout direction changed");
      }

      // Language codes starting with ar, pt or fr map to that code, and all others map to en; for
      // example de gives en.
      mapApi.setLanguageCode(
          newLocale.getLanguage().startsWith("ar")
            ? "ar"
            : newLocale.getLanguage().startsWith("pt")
              ? "pt"
              : newLocale.getLanguage().startsWith("fr")
                      ? "fr"
                      : "en");

      // Tears down this controller (flags, language thread, an owned map) after the language was
      // set, then finishes this activity and the activities below it in the task that share its
      // affinity.
      onDestroy();
      activity.finishAffinity();

    }
  }
}
