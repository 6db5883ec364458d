/*
 * Loads one saved tag by id on a background single-thread executor and publishes its fields as
 * display-ready LiveData for a detail screen. init queues doInit, which fetches the tag from the
 * tags repository. When a tag is found, doInit posts the tag, its zone, title, type and a relative
 * "last updated" string. It then looks up the building name through the core property manager and
 * starts an asynchronous route distance estimate, whose callback formats the distance in metric or
 * imperial units. Every value is set with postValue, so background callbacks can publish it, and
 * onCleared shuts the executor down.
 */
package com.calvitia.ui.map.tags;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.RouteOptions;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.SavedEntitiesDbHelper;
import com.calvitia.ui.data.local.db.SavedEntitiesRepository;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.utils.common.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TagDetailViewModel extends AndroidViewModel {

    private final MutableLiveData<String> titleLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> tagTypeLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> distanceLiveData = new MutableLiveData<>();
    /**
     * Built with an explicit null, so unlike the other fields this one already holds a value and
     * observers are called with null at once, before any tag loads.
     */
    private final MutableLiveData<String> buildingNameLiveData = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> isFavoriteLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> relativeTimeSpanStringLiveData = new MutableLiveData<>();
    private MutableLiveData<MercatorZone> mercatorZoneLiveData = new MutableLiveData<>();
    private MutableLiveData<Tag> tagLiveData = new MutableLiveData<>();
    private final Context mContext;
    protected final MapApi mapApi;
    protected final CoreApi coreApi;
    private final SavedEntitiesRepository savedEntitiesRepository;
    private ExecutorService mExecutorService;

    private final TagsRepository tagRepository;

    /**
     * The core API comes from the given MapApi, so the property, routing, location and utility
     * lookups below all go through that one instance.
     */
    public TagDetailViewModel(@NonNull Application application, MapApi mapApi) {
        super(application);
        this.mContext = application.getApplicationContext();
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
        savedEntitiesRepository = new SavedEntitiesRepository(coreApi, SavedEntitiesDbHelper.getInstance(getApplication().getApplicationContext()));
        tagRepository = TagsRepository.getInstance(application.getApplicationContext());
    }

    /**
     * A custom factory is needed because the constructor takes a MapApi besides the Application;
     * asking it for any class TagDetailViewModel cannot be assigned to throws
     * IllegalArgumentException.
     */
    public static ViewModelProvider.Factory createProvider(final Application application, final MapApi mapApi) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                if (modelClass.isAssignableFrom(TagDetailViewModel.class)) {
                    return (T) new TagDetailViewModel(application, mapApi);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    /**
     * Returns at once; the load runs on the single-thread executor, so repeated calls are handled
     * one after another in call order.
     */
    public void init(final int tagId) {
        getExecutorService().execute(() -> doInit(tagId));
    }

    private void doInit(final int tagId) {
        tagRepository.fetchTagById(tagId, tag -> {
            // An unknown id leaves every LiveData unchanged, so the screen keeps whatever it
            // showed before.
            if (tag == null) {
                return;
            }

            tagLiveData.postValue(tag);
            mercatorZoneLiveData.postValue(tag.toMercatorZone());
            String title = tag.getTitle();
            titleLiveData.postValue(title);
            tagTypeLiveData.postValue(tag.getTagType());
            processAndPostDistance(tag.toMercatorZone());
            processAndPostBuildingName(tag.getPropertyId(), tag.getBuildingId());
            // The one-argument form compares the epoch-millisecond timestamp with the current
            // time, giving text such as "5 minutes ago".
            CharSequence timePassed = DateUtils.getRelativeTimeSpanString(
                    tag.getLastUpdatedTimeStamp()
            );
            relativeTimeSpanStringLiveData.postValue(timePassed.toString());

        });
    }

    /**
     * Prefers the building's long name and falls back to its short name. A missing property or
     * building posts null, which clears any name shown earlier.
     */
    private void processAndPostBuildingName(int propertyId, int buildingId) {

        String buildingName = null;

        PropertyInfo propertyInfo = coreApi.propertyManager().getInfo(propertyId);
        if (propertyInfo != null) {
            BuildingInfo bui = propertyInfo.getBuildingInfos().get(buildingId);
            if (bui != null) {
                buildingName = bui.getLongName() != null
                        ? bui.getLongName()
                        : bui.getShortName();
            }

        }

        buildingNameLiveData.postValue(buildingName);

    }

    public MutableLiveData<Tag> getTagLiveData() {
        return tagLiveData;
    }

    public void saveAsFavorite(boolean b) {
    }


    /**
     * -1 marks "no distance yet". A null route estimate leaves it at -1, and so does a returned
     * value of exactly -1; either one triggers the straight-line fallback from the last known
     * position. Only a positive result is posted, so a zero or failed result keeps the previous
     * text. Example: 2000 m in imperial is 6561.68 ft, above 5280, so the text shows round(1.24) =
     * 1 mile. In metric, 1500 m gives round(1.5) = 2 km and 850 m stays 850 m.
     */
    private void processAndPostDistance(MercatorZone mercatorZone) {
        coreApi.routingManager().getDistanceTimeEstimate(
                mercatorZone,
                new RouteOptions(true, false), distanceTime -> {
                    double distance = -1d;
                    if (distanceTime != null) {
                        distance = distanceTime.getDistanceMeters();
                    }

                    // Fall back to straight-line distance when no route estimate is available
                    if (distance == -1d) {
                        Position lastKnownPosition = coreApi.locationManager().getLastKnownPosition();
                        if (mercatorZone != null && lastKnownPosition != null) {
                            distance = coreApi.utilities().getDistance(mercatorZone, lastKnownPosition);
                        }
                    }

                    if (distance > 0) {
                        String distanceText;
                        // Any unit setting other than METRIC is shown in feet and miles.
                        if (Settings.DistanceUnits.current != Settings.DistanceUnits.METRIC) {
                            double distanceFt = distance * 3.28084;
                            if (distanceFt > 5280) {
                                distanceText = mContext.getString(R.string.miles,
                                        Math.round(distanceFt / 5280));
                            } else {
                                distanceText = mContext.getString(R.string.ft,
                                        Math.round(distanceFt));
                            }
                        } else {
                            if (distance > 1000) {
                                distanceText = mContext.getString(R.string.km,
                                        Math.round(distance / 1000));
                            } else distanceText = mContext.getString(R.string.m,
                                    Math.round(distance));

                        }
                        distanceLiveData.postValue(distanceText);
                    }
                }
        );
    }


    public LiveData<String> getTitleLiveData() {
        return titleLiveData;
    }


    public LiveData<String> getTagTypeLiveData() {
        return tagTypeLiveData;
    }

    public LiveData<String> getDistanceLiveData() {
        return distanceLiveData;
    }


    public LiveData<String> getBuildingNameLiveData() {
        return buildingNameLiveData;
    }

    public LiveData<Boolean> isFavoriteLiveData() {
        return isFavoriteLiveData;
    }

    public LiveData<String> getRelativeTimeSpanStringLiveData() {
        return relativeTimeSpanStringLiveData;
    }


    public LiveData<MercatorZone> getMercatorZoneLiveData() {
        return mercatorZoneLiveData;
    }


    /**
     * Created lazily and replaced when it has been shut down, so an init after onCleared still
     * gets a working executor.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        return mExecutorService;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (mExecutorService != null) {
            // shutdown still runs tasks already queued but refuses new ones until
            // getExecutorService makes a fresh executor.
            mExecutorService.shutdown();
        }
    }
}
