/*
 * Builds one MultiLocationModel per zone of a search entity and publishes the list through
 * LiveData for a dialog to observe. init is the entry point. createMultiLocationList reads the
 * property info and last known position on the calling thread, then fills and sorts the models on
 * a single background thread and hands the list to init's callback. That callback posts the list
 * and posts true on showNearestButton when there is more than one location. It then fetches each
 * model's nearby landmark name, one after another, on the same thread.
 */
package com.calvitia.ui.map.explore;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.base.BaseViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class ExploreLocationOptionDialogViewModel extends BaseViewModel {

    public ExploreLocationOptionDialogViewModel(@NonNull Application application, MapUiApi api) {
        super(application, api);
    }

    /**
     * Builds only this class and passes the application and map API through; a request for any
     * other class throws IllegalArgumentException.
     */
    public static ViewModelProvider.Factory createProvider(Application application,
                                                           MapUiApi api) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings({"unchecked", "ConstantConditions"})
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                if (modelClass.isAssignableFrom(ExploreLocationOptionDialogViewModel.class)) {
                    return (T) new ExploreLocationOptionDialogViewModel(application, api);
                }
                throw new IllegalArgumentException("Cannot create model for " +
                        modelClass.getName());
            }
        };
    }

    /**
     * Only ever posted true, and only when the list holds more than one location; with zero or one
     * entries nothing is posted, so its value stays null.
     */
    private final MutableLiveData<Boolean> showNearestButton = new MutableLiveData<>();

    public LiveData<Boolean> getShowNearestButton() {
        return showNearestButton;
    }

    private final MutableLiveData<List<MultiLocationModel>> multiLocationListLiveData =
            new MutableLiveData<>();

    public LiveData<List<MultiLocationModel>> getMultiLocationListLiveData() {
        return multiLocationListLiveData;
    }

    /**
     * The callback runs on the executor thread, which is why postValue is used. Landmark lookups
     * block on each future in turn, so names arrive in list order after the list itself has been
     * posted. A failure on one model stores an empty name and the loop moves on.
     */
    void init(SearchEntity entity) {
        createMultiLocationList(entity, multiLocationList -> {
            multiLocationListLiveData.postValue(multiLocationList);

            if (multiLocationList.size() > 1) {
                showNearestButton.postValue(true);
            }

            final CoreApi coreApi = this.getCoreApi();
            multiLocationList.forEach(multiLocationModel -> {
                try {
                    final String landmarkName =
                            multiLocationModel
                                    .getEntityZone()
                                    .fetchNearbyLandmarkName(
                                            ((CalvitiaCoreApi) coreApi).getMetadataRepository(),
                                            entity.getName())
                                    .get();
                    multiLocationModel.setNearByLandmarkName(landmarkName);
                } catch (Exception e) {
                    multiLocationModel.setNearByLandmarkName("");
                }
            });
        });
    }

    /**
     * consumer receives the finished, sorted list on a new single-thread executor rather than on
     * the caller's thread.
     */
    private void createMultiLocationList(SearchEntity entity,
                                         Consumer<List<MultiLocationModel>> consumer) {
        Set<EntityZone> entityZones = entity.getEntityZones();

        CoreApi coreApi = this.getCoreApi();

        final PropertyInfo propertyInfo = coreApi
                .propertyManager()
                .getInfo(entity.getPropertyId());
        // Read once before the task starts, so every model's distance is measured from the same
        // position.
        final Position lastKnownPosition = coreApi.locationManager().getLastKnownPosition();

        ExecutorService executor =
                Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            List<MultiLocationModel> multiLocationModelList = new ArrayList<>();
            entityZones.forEach(entityZone -> {
                final MultiLocationModel multiLocationModel = new MultiLocationModel();
                multiLocationModel.setEntityZone(entityZone);
                multiLocationModel.setSearchEntityName(entity.getName());

                if (propertyInfo != null) {
                    final BuildingInfo buildingInfo = propertyInfo
                            .getBuildingInfos()
                            .get(entityZone.getBuildingId());
                    if (buildingInfo != null) {
                        multiLocationModel.setBuildingName(buildingInfo.getShortName());
                        final FloorInfo floorInfo = buildingInfo.getFloorInfo(entityZone.getFloorId());
                        if (floorInfo != null) {
                            multiLocationModel.setFloorName(floorInfo.getLongName());
                        }
                    }
                }

                // Distances are computed only when the user's last position is in the same
                // property as the entity; otherwise each model keeps a null distance.
                boolean needUpdateDistance =
                        lastKnownPosition != null &&
                                entity.getPropertyId() == lastKnownPosition.getPropertyId();

                if (needUpdateDistance) {
                    Number distanceFromUser =
                            MathCalc.distanceWithFloorPenaltyFromUser(
                                    coreApi,
                                    multiLocationModel.getEntityZone().getLocation());
                    // A null result from the distance calculation also leaves the model's distance
                    // null.
                    if (distanceFromUser != null) {
                        multiLocationModel.setDistanceFromUser(distanceFromUser.floatValue());
                    }
                }
                multiLocationModelList.add(multiLocationModel);

            });
            // Sorts by distance ascending with null distances last; for example, distances null, 8
            // and 3 come out as 3, 8, null.
            multiLocationModelList.sort((item1, item2) -> {
                Float d1 = item1.getDistanceFromUser();
                Float d2 = item2.getDistanceFromUser();
                if (d1 == null && d2 == null) {
                    return 0;
                }

                // if d1 is null and d2 is not, then d1 is greater thus return is a positive value.
                if (d1 == null) {
                    return 1;
                }

                // if d1 is not null and d2 is null, then d1 is less thus return is a negative value.
                if (d2 == null) {
                    return -1;
                }

                return d1.compareTo(d2);
            });

            consumer.accept(multiLocationModelList);

        });
        // Stops the executor from accepting more work; the task already submitted still runs, and
        // its thread ends once that task finishes.
        executor.shutdown();
    }
}
