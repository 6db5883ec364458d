/*
 * Holds one MapUiApi for an Android view model and gives shared helpers on top of it: property
 * selection, switching to outdoor mode, mode queries, and access to the map, core, itinerary and
 * search services. selectProperty runs map work on a single-thread executor that is created on
 * first use. Its callback recenters the map on the property centroid and enters indoor mode
 * through the ModeManager singleton before passing the result on to the caller's listener.
 * onCleared shuts that executor down, and getExecutorService builds a new one if a later call
 * needs it.
 */
package com.calvitia.ui.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvitia.map.MapApi;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaSdkController;
import com.calvitia.ui.data.local.db.repositories.search.SearchRepository;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.managers.ModeManager;
import com.calvitia.ui.managers.PreferenceManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for view models that share one MapUiApi. Getters that cast it to CalvitiaSdkController throw
 * ClassCastException if another implementation is passed in.
 */
public abstract class BaseViewModel extends AndroidViewModel {

    private final MapUiApi mapUiApi;
    /**
     * Created by getExecutorService and shut down in onCleared; with one thread, queued
     * selectProperty jobs run one at a time in call order.
     */
    private ExecutorService mExecutorService;

    /**
     * Only this class hierarchy can write to it; observers get it as read-only LiveData through
     * getErrorEventLiveData.
     */
    protected final MutableLiveData<ConsumableEvents.Event<String>> errorEventLiveData = new MutableLiveData<>();

    public BaseViewModel(Application application, MapUiApi mapUiApi) {
        super(application);
        this.mapUiApi = mapUiApi;
    }

    @Override
    public void onCleared() {
        // shutdownNow interrupts a running selection job and drops queued ones, so they do not
        // finish after the view model is gone.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }
        mExecutorService = null;
        super.onCleared();
    }

    public LiveData<ConsumableEvents.Event<String>> getErrorEventLiveData() {
        return errorEventLiveData;
    }

    public void selectProperty(final int propertyId, final MapApi.SelectPropertyListener listener) {
        Logger.dStacktrace("selectProperty: Stack trace");
        // The wrapper listener lets the base class react before the caller's listener does; a null
        // listener is allowed and is skipped.
        getExecutorService().execute(() -> getMapApi().selectPropertyAndDrawIfNeeded(propertyId, new MapApi.DefaultSelectPropertyListener() {
            @Override
            public void onCached(final boolean success, final int propertyId) {
                super.onCached(success, propertyId);
                // The map moves and indoor mode starts only when caching succeeded and the
                // property manager has info for the property; in every case the caller still gets
                // the same success flag.
                if (success) {
                    final PropertyInfo propertyInfo = BaseViewModel.this.getCoreApi().propertyManager().getInfo(propertyId);
                    if (propertyInfo != null) {
                        UpdateMapEvent updateMapEvent = new UpdateMapEvent();
                        updateMapEvent.setNewMapPos(propertyInfo.getCentroid());
                        BaseViewModel.this.getMapApi().onUpdateMapEvent(updateMapEvent);
                        ModeManager.getInstance().goIndoor();
                    }
                }
                if (listener != null) {
                    listener.onCached(success, propertyId);
                }
            }

            @Override
            public void onPlotted(boolean success, int propertyId) {
                super.onPlotted(success, propertyId);
                if (listener != null) {
                    listener.onPlotted(success, propertyId);
                }
            }
        }));
    }

    public void goOutdoorMode() {
        // new Handler() binds to the calling thread's Looper, so the caller's thread must have
        // one, normally the main thread. The block runs 300 ms later, after the property has
        // already been removed below, and the cast inside it throws ClassCastException only then,
        // not at this call.
        new Handler().postDelayed(() -> {
            ModeManager.getInstance().goOutdoor();
            PreferenceManager.getInstance(getApplication().getApplicationContext()).clearItineraryPreferences();
            ((CalvitiaSdkController) mapUiApi).itineraryManager().reset();
        }, 300L);
        final SelectedLocation selectedLocation = getMapApi().getSelectedLocation();
        getMapApi().removePropertyFromMap(selectedLocation.getPropertyId());
    }

    public LiveData<Boolean> getIsInside() {
        return ModeManager.getInstance().isInsideMode();
    }

    public boolean isInsideAProperty() {
        return ModeManager.getInstance().isInside();
    }

    /**
     * Requires mapUiApi to be a CalvitiaSdkController.
     */
    public ItineraryManager getItineraryManager() {
        return ((CalvitiaSdkController) mapUiApi).itineraryManager();
    }

    public SearchRepository getSearchRepository() {
        return ((CalvitiaSdkController) mapUiApi).getSearchRepository();
    }

    public MapApi getMapApi() {
        return mapUiApi.getMapApi();
    }

    public CoreApi getCoreApi() {
        return mapUiApi.getMapApi().getCoreApi();
    }

    public MapUiApi getMapUiApi() {
        return mapUiApi;
    }

    private ExecutorService getExecutorService() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }

    protected Context getContext() {
        return getApplication().getApplicationContext();
    }
}
