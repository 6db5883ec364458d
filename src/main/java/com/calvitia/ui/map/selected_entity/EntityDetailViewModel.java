/*
 * Builds the entity detail sheet's values from one Entity and publishes each through its own
 * LiveData, which views read through the getters. init gathers them from the entity's search
 * entity and metadata record, from the building and floor info of the core API, and from the
 * user's last known position. saveAsFavorite acts on the entity given to the last init and does
 * nothing before any init. The saved-entities repository is built once per view model, over the
 * coreApi and the database helper from SavedEntitiesDbHelper.getInstance.
 */
package com.calvitia.ui.map.selected_entity;

import android.app.Application;
import android.text.Spannable;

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
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.data.local.db.SavedEntitiesDbHelper;
import com.calvitia.ui.data.local.db.SavedEntitiesRepository;
import com.calvitia.ui.utils.DistanceStringHelper;
import com.calvitia.ui.utils.common.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the entity detail sheet shows of one entity, from the property metadata: name, building and
 * floor, category, logo, category tags, description, telephone, website and opening hours (each
 * where the metadata gives it), straight-line distance from the user, and whether it is a
 * favourite. The metadata holds no social links, cover images or opening status, so those stay
 * empty and their rows hidden.
 */
public class EntityDetailViewModel extends AndroidViewModel {

    private final MapApi mapApi;
    private final CoreApi coreApi;
    private final SavedEntitiesRepository savedEntitiesRepository;
    /**
     * The entity from the last init; null until then, which makes saveAsFavorite return without
     * effect.
     */
    private Entity entity;

    /**
     * Before init, observers see the header buttons shown, no favourite and empty lists; the
     * String and Spannable values start out null.
     */
    private final MutableLiveData<Boolean> shouldShowHeaderButtons = new MutableLiveData<>(true);
    private final MutableLiveData<Boolean> isFavorite = new MutableLiveData<>(false);
    private final MutableLiveData<List<String>> coverImageUrls = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<List<String>> tags = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<String> entityName = new MutableLiveData<>();
    private final MutableLiveData<String> entityRegion = new MutableLiveData<>();
    private final MutableLiveData<String> categoryName = new MutableLiveData<>();
    private final MutableLiveData<String> telephone = new MutableLiveData<>();
    private final MutableLiveData<String> logoUrl = new MutableLiveData<>();
    private final MutableLiveData<String> distance = new MutableLiveData<>();
    private final MutableLiveData<String> description = new MutableLiveData<>();
    private final MutableLiveData<String> workingHours = new MutableLiveData<>();
    private final MutableLiveData<String> website = new MutableLiveData<>();
    private final MutableLiveData<Map<String, String>> socialLinks = new MutableLiveData<>(new LinkedHashMap<>());
    private final MutableLiveData<Spannable> openCloseStatus = new MutableLiveData<>();

    /**
     * mapApi must not be null: its core API is read here, and the repository is created at once
     * rather than on first use.
     */
    public EntityDetailViewModel(@NonNull Application application, MapApi mapApi) {
        super(application);
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
        // The repository is owned by this view model; the database helper comes from
        // SavedEntitiesDbHelper.getInstance over the application context.
        this.savedEntitiesRepository = new SavedEntitiesRepository(coreApi,
                SavedEntitiesDbHelper.getInstance(application.getApplicationContext()));
    }

    /**
     * A custom factory is needed because the constructor takes a MapApi, which the stock factories
     * cannot supply; the returned factory captures both arguments.
     */
    public static ViewModelProvider.Factory createProvider(final Application application, final MapApi mapApi) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // Accepts EntityDetailViewModel or any of its supertypes; any other class is
                // refused.
                if (modelClass.isAssignableFrom(EntityDetailViewModel.class)) {
                    return (T) new EntityDetailViewModel(application, mapApi);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    /** Shows the given entity: every value is posted again. */
    public void init(Entity entity) {
        // Every value below uses postValue, so init may be called from any thread; several posts
        // to one LiveData before the main thread runs deliver only the last.
        this.entity = entity;
        SearchEntity searchEntity = entity.getSearchEntity();
        // With no search entity, the name, category and logo become null and the tags an empty
        // list.
        entityName.postValue(searchEntity != null ? searchEntity.getName() : null);
        categoryName.postValue(searchEntity != null ? searchEntity.getCategoryName() : null);
        logoUrl.postValue(searchEntity != null ? searchEntity.getIconUrl() : null);
        // The tags are copied into a new list, so the posted list does not share the search
        // entity's list object.
        tags.postValue(searchEntity != null && searchEntity.getCategoryTags() != null
                ? new ArrayList<>(searchEntity.getCategoryTags()) : new ArrayList<>());
        entityRegion.postValue(regionOf(entity));
        // Null unless both the entity's location and the user's position are known and lie in the
        // same property.
        distance.postValue(distanceTo(entity.getLocation()));
        // Read from the repository on the calling thread at init; later saves elsewhere are not
        // seen until the next init.
        isFavorite.postValue(savedEntitiesRepository.isSaved(entity));
        // Set back to true on each init, whatever an earlier entity set.
        shouldShowHeaderButtons.postValue(true);
        Cms.Entity record = entity.getMetadata();
        telephone.postValue(record != null ? record.phoneNumber : null);
        website.postValue(record != null ? record.website : null);
        workingHours.postValue(record != null ? record.openingHours : null);
        // The description goes through Cms.localized before it is posted; with no metadata record,
        // the telephone, website, hours and description all become null.
        description.postValue(record != null ? Cms.localized(record.description) : null);
        // Posted on every init, so nothing from an earlier entity stays in these values.
        openCloseStatus.postValue(null);
        socialLinks.postValue(new LinkedHashMap<>());
        coverImageUrls.postValue(new ArrayList<>());
    }

    /** Adds the shown entity to the saved entities, or removes it. */
    public void saveAsFavorite(boolean favorite) {
        // Guards against a call made before init.
        if (entity == null) {
            return;
        }
        if (favorite) {
            savedEntitiesRepository.save(entity);
        } else {
            savedEntitiesRepository.remove(entity);
        }
        // Posts the requested state without reading the repository back.
        isFavorite.postValue(favorite);
    }

    /** "Building, Floor" by long names (short names where no long name); what is known of it. */
    private String regionOf(Entity entity) {
        // With no building info, no region is shown, even when the floor might be known.
        BuildingInfo building = coreApi.buildingManager().getBuildingInfo(entity.getBuildingId());
        if (building == null) {
            return null;
        }
        // Each name falls back from long to short: a building with long name "North Tower" and a
        // floor with only short name "L2" give "North Tower, L2".
        String buildingName = building.getLongName() != null ? building.getLongName() : building.getShortName();
        FloorInfo floor = building.getFloorInfo(entity.getFloorId());
        String floorName = floor == null ? null : floor.getLongName() != null ? floor.getLongName() : floor.getShortName();
        // With no floor info or no floor name, the result is the building name alone, which may
        // itself be null.
        if (floorName == null) {
            return buildingName;
        }
        // A building with no names but floor "L2" gives just "L2".
        return buildingName == null ? floorName : buildingName + ", " + floorName;
    }

    /** The straight-line distance from the user's last known position; null while either is unknown. */
    private String distanceTo(MercatorZone location) {
        Position position = coreApi.locationManager().getLastKnownPosition();
        // The distance is only measured within one property; positions in different properties
        // give no distance.
        if (location == null || position == null || position.getPropertyId() != location.getPropertyId()) {
            return null;
        }
        double meters = coreApi.utilities().getDistance(location, position);
        // The unit setting is read when init runs; a later change to it shows only after the next
        // init.
        DistanceStringHelper.Distance text = Settings.DistanceUnits.current == Settings.DistanceUnits.IMPERIAL
                ? DistanceStringHelper.getRoundedImperialDistanceString(meters)
                : DistanceStringHelper.getRoundedMetricDistanceString(meters);
        // The helper may return null, in which case no distance is shown.
        return text == null ? null : text.asString();
    }

    /**
     * The getters return the mutable fields typed as LiveData, so observers cannot post values
     * themselves.
     */
    public LiveData<Boolean> getShouldShowHeaderButtonsLiveData() {
        return shouldShowHeaderButtons;
    }

    public LiveData<Boolean> isFavoriteLiveData() {
        return isFavorite;
    }

    public LiveData<List<String>> getCoverImageUrlsLiveData() {
        return coverImageUrls;
    }

    public LiveData<List<String>> getTagsLiveData() {
        return tags;
    }

    public LiveData<String> getEntityNameLiveData() {
        return entityName;
    }

    public LiveData<String> getEntityRegionLiveData() {
        return entityRegion;
    }

    public LiveData<String> getCategoryNameLiveData() {
        return categoryName;
    }

    public LiveData<String> getTelephoneLiveData() {
        return telephone;
    }

    public LiveData<String> getLogoUrlLiveData() {
        return logoUrl;
    }

    public LiveData<String> getDistanceLiveData() {
        return distance;
    }

    public LiveData<String> getDescriptionLiveData() {
        return description;
    }

    public LiveData<String> getWorkingHoursLiveData() {
        return workingHours;
    }

    public LiveData<String> getWebsiteLiveData() {
        return website;
    }

    public LiveData<Map<String, String>> getSocialLinksLiveData() {
        return socialLinks;
    }

    public LiveData<Spannable> getOpenCloseStatusLiveData() {
        return openCloseStatus;
    }
}
