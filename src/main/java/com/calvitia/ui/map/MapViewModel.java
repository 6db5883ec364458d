package com.calvitia.ui.map;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapPosVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.MapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.map.map_overlay.MapOverlayItems;
import com.calvitia.map.map_overlay.datasource.MapOverlayRepository;
import com.calvitia.map.models.events.ClickType;
import com.calvitia.map.models.events.MapClickEvent;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.AssistedPositioningImpl;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.ui.map.arbitrary_location.ArbitraryLocation;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagInfo;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.managers.ItineraryManager;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.beans.map.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The map screen's state, shared by the activity and its fragments: what is selected (entity, tag,
 * overlay item), the one-off events that open sheets and dialogs, the user's zone, the custom
 * tags, the itinerary and the route requests made from it.
 */
public class MapViewModel extends CommonViewModel {

    /** Why a route request failed: the core's error type, the alerts that block the route, a text to show. */
    public static class RouteRequestError {
        public CppRouteResponse.SDKErrorType errorType;
        public List<String> alertsBlockingThisRequest;
        public String errorMessage;

        public RouteRequestError(CppRouteResponse.SDKErrorType errorType, List<String> alertsBlockingThisRequest,
                                 String errorMessage) {
            this.errorType = errorType;
            this.alertsBlockingThisRequest = alertsBlockingThisRequest;
            this.errorMessage = errorMessage;
        }
    }

    /** Not read by the screen; it is written with what the map shows about the selection. */
    final MutableLiveData<MapStatus> mapStatusLiveData = new MutableLiveData<>(MapStatus.NONE);

    private final MutableLiveData<ConsumableEvents.EmptyEvent> showItinerary = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> showTags = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> showCreateTag = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> customTagEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> customTagDisplay = new MutableLiveData<>(false);
    private final MutableLiveData<ConsumableEvents.EmptyEvent> showRouteOptions = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> showNavigationView = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> showRoutingSteps = new MutableLiveData<>();

    private final MutableLiveData<ConsumableEvents.Event<Boolean>> showProgressBar = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<RoutingResponse>> showRoutePreview = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<String>> messageToShow = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<Integer>> showChooseDestinationSearchDialog = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<Tag>> showEditTag = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<Tag>> showTagDetail = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<MapOverlayItem>> showMapOverlayItemDetail = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<ArbitraryLocation>> showArbitraryLocation = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<Entity>> showSelectedEntityDetail = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.Event<RouteRequestError>> routingRequestError = new MutableLiveData<>();

    private final MutableLiveData<Tag> showSelectedTag = new MutableLiveData<>();
    private final MutableLiveData<List<String>> alertsIdsList = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<Boolean> hasAlertAvailable = new MutableLiveData<>(false);
    private final MutableLiveData<Position> zoneLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showAssistedPositioningBtn = new MutableLiveData<>(false);
    private final MutableLiveData<SearchResult> multiLocationLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> tagsMapPinsVisibility = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showTagOption = new MutableLiveData<>(false);
    private final MutableLiveData<ZoneChangeConfirmation> zoneChangeConfirmation = new MutableLiveData<>();
    private final MutableLiveData<List<Tag>> tagsList = new MutableLiveData<>();
    private final MutableLiveData<ConsumableEvents.EmptyEvent> tagsDeleted = new MutableLiveData<>();
    private final MutableLiveData<RoutingResponse> lastRoutingResponse = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isUserPositionAvailable = new MutableLiveData<>(false);
    private final MutableLiveData<List<?>> recentSearchItems = new MutableLiveData<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TagsRepository tagsRepository;
    private final CoreApi.LocationManager.PositionChangeListener positionChangeListener = this::onPosition;
    private final AssistedPositioningImpl.ZoneChangeConfirmationListener zoneChangeConfirmationListener =
            zoneChangeConfirmation::postValue;
    private final Observer<ConsumableEvents.Event<String>> itineraryMessages = messageToShow::setValue;
    private final boolean observesItinerary;

    /** The user's zone as last posted. */
    private Position zone;
    private Entity selectedEntity;
    private Tag selectedTag;
    private String mSearchQueryText;

    public MapViewModel(@NonNull Application application, MapUiApi mapUiApi) {
        super(application, mapUiApi);
        tagsRepository = TagsRepository.getInstance(application.getApplicationContext());
        listenToTheCore();
        observesItinerary = Looper.myLooper() == Looper.getMainLooper() && itinerary() != null;
        if (observesItinerary) {
            itinerary().subscribeToMessages().observeForever(itineraryMessages);
        }
    }

    public static ViewModelProvider.Factory createProvider(final Application application, final MapUiApi mapUiApi) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                if (modelClass.isAssignableFrom(MapViewModel.class)) {
                    return (T) new MapViewModel(application, mapUiApi);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    /**
     * The user's positions and the floor changes to confirm. The core takes listeners only while
     * its service is bound, as it is once the SDK has started; listening twice changes nothing.
     */
    private void listenToTheCore() {
        CoreApi coreApi = getCoreApi();
        coreApi.locationManager().addPositionChangeListener(positionChangeListener);
        if (coreApi instanceof CalvitiaCoreApi) {
            ((CalvitiaCoreApi) coreApi).assistedPositioning().addZoneChangeConfirmationListener(zoneChangeConfirmationListener);
        }
    }

    /** The SDK has started: the core takes the model's listeners now. */
    @Override
    public void initPositioningOrPropertiesSetup() {
        listenToTheCore();
        super.initPositioningOrPropertiesSetup();
    }

    @Override
    public void onCleared() {
        CoreApi coreApi = getCoreApi();
        coreApi.locationManager().removePositionChangeListener(positionChangeListener);
        if (coreApi instanceof CalvitiaCoreApi) {
            ((CalvitiaCoreApi) coreApi).assistedPositioning().removeZoneChangeConfirmationListener(zoneChangeConfirmationListener);
        }
        if (observesItinerary) {
            itinerary().subscribeToMessages().removeObserver(itineraryMessages);
        }
        super.onCleared();
    }

    /** A new position: the user's zone when it changed, the assisted positioning button (inside a building), position known. */
    private void onPosition(Position position) {
        if (position == null) {
            return;
        }
        if (zone == null || zone.getPropertyId() != position.getPropertyId()
                || zone.getBuildingId() != position.getBuildingId() || zone.getFloorId() != position.getFloorId()) {
            zone = position;
            zoneLiveData.postValue(position);
        }
        showAssistedPositioningBtn.postValue(position.getBuildingId() > 0);
        isUserPositionAvailable.postValue(true);
    }

    // ---- map notifications and clicks

    /** A selected entity opens its detail sheet; a deselection closes it. */
    public void processCalvitiaMapNotification(CalvitiaMapNotification.Type type, Object data) {
        if (type == CalvitiaMapNotification.Type.entitySelected && data instanceof Entity) {
            selectedEntity = (Entity) data;
            selectedTag = null;
            updateMapStatusEntitySpecific(selectedEntity);
            showSelectedEntityDetail.setValue(new ConsumableEvents.Event<>(selectedEntity));
        } else if (type == CalvitiaMapNotification.Type.entityDeselected) {
            selectedEntity = null;
            updateMapStatusEntitySpecific(null);
            showSelectedEntityDetail.setValue(new ConsumableEvents.Event<>(null));
        }
    }

    /** The map layer's clicks (it selects and deselects entities itself, see processCalvitiaMapNotification). */
    public LiveData<MapClickEvent> getMapClickEvents() {
        return getMapApi().getMapClickEvent();
    }

    /**
     * A deselecting click, or a click on no searchable entity, closes the tag detail (the selected
     * tag is dropped); a click on no entity opens the detail of the map overlay under it, if any.
     */
    public void handleMapClickEvents(MapClickEvent event) {
        Entity entity = event.getClickEntity();
        if (event.getClickType() == ClickType.CLICK_TYPE_DESELECT || entity == null || !entity.isSearchable()) {
            selectedTag = null;
        }
        if (entity == null) {
            selectMapOverlayAt(event.getClickLocation());
        }
    }

    /** The overlay drawn under the point (of the point's floor, or of its property outside the buildings). */
    private void selectMapOverlayAt(IMercatorZone point) {
        MapOverlayRepository overlays = getMapApi().mapOverLayRepository();
        if (overlays == null || point == null || point.getPropertyId() <= 0) {
            return;
        }
        MapOverlayRepository.MapOverlayRepositoryCallback underThePoint = items -> {
            for (MapOverlayItem item : items) {
                VectorElementVector drawn = MapOverlayItems.convert(Collections.singletonList(item), getMapApi().getZoom());
                if (drawn.size() > 0 && drawn.get(0).getGeometry() instanceof PolygonGeometry) {
                    MapPosVector outline = ((PolygonGeometry) drawn.get(0).getGeometry()).getPoses();
                    MercatorVector polygon = new MercatorVector();
                    for (int i = 0; i < outline.size(); i++) {
                        polygon.add(new Mercator(outline.get(i).getX(), outline.get(i).getY()));
                    }
                    if (getCoreApi().utilities().isPointInPolygon(point, polygon)) {
                        mainHandler.post(() -> selectMapOverlayItemDetail(item));
                        return;
                    }
                }
            }
        };
        if (point.getBuildingId() > 0) {
            overlays.getFloorMapOverlays(point.getPropertyId(), point.getBuildingId(), point.getFloorId(), underThePoint);
        } else {
            overlays.getPropertyMapOverlays(point.getPropertyId(), underThePoint);
        }
    }

    /** The screen's map fragment is gone: nothing stays selected. */
    public void detachMapFragment() {
        selectedEntity = null;
        selectedTag = null;
        mapStatusLiveData.setValue(MapStatus.NONE);
    }

    // ---- selection and search

    /** Selects the entity in the zone on the map, once the core has it. */
    public void selectEntity(EntityZone zone) {
        if (zone == null) {
            return;
        }
        getCoreApi().propertyManager().getEntity(zone, entity -> {
            if (entity != null) {
                mainHandler.post(() -> getMapApi().selectEntity(entity));
            }
        });
    }

    /** Selects the searchable with the name key in the selected property: its place nearest the user, else its first. */
    public void selectSearchEntityById(String nameKey) {
        SearchEntity searchEntity = getSearchRepository().getSearchEntityByNameKey(nameKey);
        if (searchEntity == null || searchEntity.getEntityZones().isEmpty()) {
            messageToShow.postValue(new ConsumableEvents.Event<>(getContext().getString(R.string.retrieve_search_location_error)));
            return;
        }
        selectEntity(nearestZone(searchEntity));
    }

    private EntityZone nearestZone(SearchEntity searchEntity) {
        Position position = getCoreApi().locationManager().getLastKnownPosition();
        EntityZone nearest = null;
        double best = Double.MAX_VALUE;
        for (EntityZone zone : searchEntity.getEntityZones()) {
            if (nearest == null) {
                nearest = zone;
            }
            MercatorZone location = zone.getLocation();
            if (position != null && location != null && location.getPropertyId() == position.getPropertyId()) {
                double distance = getCoreApi().utilities().getDistance(location, position);
                if (distance < best) {
                    best = distance;
                    nearest = zone;
                }
            }
        }
        return nearest;
    }

    /** Selects the building, first selecting its property when another one is selected. */
    public void selectBuilding(int buildingId, int propertyId) {
        Integer selectedPropertyId = getMapApi().getSelectedPropertyId();
        if (selectedPropertyId != null && selectedPropertyId == propertyId) {
            getMapApi().setSelectedBuilding(buildingId);
            return;
        }
        selectProperty(propertyId, new MapApi.DefaultSelectPropertyListener() {
            @Override
            public void onPlotted(boolean plotted, int id) {
                if (plotted) {
                    mainHandler.post(() -> getMapApi().setSelectedBuilding(buildingId));
                }
            }
        });
    }

    /** A search result picked on the map screen: a tag opens its detail, a place with several locations the chooser, else the place is selected. */
    public void onMapSearchResultSelected(SearchResult result) {
        if (result.getTag() != null) {
            showTagDetail(result.getTag());
        } else if (result.getSearchEntity() != null && result.getSearchEntity().getEntityZones().size() > 1) {
            multiLocationLiveData.setValue(result);
        } else if (result.getSearchEntity() != null && !result.getSearchEntity().getEntityZones().isEmpty()) {
            selectEntity(nearestZone(result.getSearchEntity()));
        }
    }

    public LiveData<SearchResult> getMultiLocationLiveData() {
        return multiLocationLiveData;
    }

    public void resetMultiLocationLiveData() {
        multiLocationLiveData.setValue(null);
    }

    /** The entity nearest the user among a result's places is selected. */
    public void updateMapStatusEntityNearest(Entity entity) {
        selectedEntity = entity;
        mapStatusLiveData.setValue(entity == null ? MapStatus.NONE : MapStatus.ENTITY_NEAREST);
    }

    /** The given entity is selected; null for none. */
    public void updateMapStatusEntitySpecific(@Nullable Entity entity) {
        selectedEntity = entity;
        mapStatusLiveData.setValue(entity == null ? MapStatus.NONE : MapStatus.ENTITY_SPECIFIC);
    }

    /** The query of the last search made from the map screen; null before any. */
    public String getmSearchQueryText() {
        return mSearchQueryText;
    }

    /** The recent searches the search screen lists. */
    public void setRecentSearchItemsLiveData(List<?> items) {
        recentSearchItems.setValue(items);
    }

    public LiveData<List<?>> getRecentSearchItemsLiveData() {
        return recentSearchItems;
    }

    /** The map data of the selected building; null while no building is selected. */
    public BuildingData getSelectedLocationBuildingData() {
        SelectedLocation location = getMapApi().getSelectedLocation();
        return location == null ? null : location.getBuildingData();
    }

    public Entity getSelectedEntity() {
        return selectedEntity;
    }

    public Tag getSelectedTag() {
        return selectedTag;
    }

    public void selectMapOverlayItemDetail(MapOverlayItem mapOverlayItem) {
        selectedEntity = null;
        selectedTag = null;
        showMapOverlayItemDetail.setValue(new ConsumableEvents.Event<>(mapOverlayItem));
    }

    public void showArbitraryLocationLiveData(ArbitraryLocation location) {
        showArbitraryLocation.setValue(new ConsumableEvents.Event<>(location));
    }

    // ---- tags

    /** Loads the tag and opens its detail; nothing for an unknown id. */
    public void showTagDetail(int tagId) {
        tagsRepository.fetchTagById(tagId, tag -> {
            if (tag != null) {
                mainHandler.post(() -> showTagDetail(tag));
            }
        });
    }

    public void showTagDetail(Tag tag) {
        selectedTag = tag;
        selectedEntity = null;
        showTagDetail.setValue(new ConsumableEvents.Event<>(tag));
    }

    public void showEditTag(Tag tag) {
        showEditTag.setValue(new ConsumableEvents.Event<>(tag));
    }

    public void showCreateTag() {
        showCreateTag.setValue(new ConsumableEvents.EmptyEvent());
    }

    /** The tag button of an unknown selection: a tag is created there. */
    public void onTagClicked() {
        showCreateTag();
    }

    public void showMyTags() {
        showTags.setValue(new ConsumableEvents.EmptyEvent());
    }

    /** Shows (true) or removes (false) every custom tag's pin. */
    public void showAllCustomTagsOnMap(boolean show) {
        customTagDisplay.setValue(show);
        customTagEvent.setValue(new ConsumableEvents.EmptyEvent());
    }

    /** The "show tags on map" setting. */
    public void updateMapTagSetting(boolean show) {
        showTagOption.setValue(show);
    }

    /** The tags of the property, into getTagsListLiveData. */
    public void loadTags(int propertyId) {
        tagsRepository.fetchTagsByProperty(propertyId, tagsList::postValue);
    }

    /** Stores a new tag at the zone; the callback (main thread) gets it with its id, or null if it could not be stored. */
    public void createCustomTag(TagInfo tagInfo, MercatorZone zone, Consumer<Tag> completion) {
        Tag tag = new Tag(Tag.TAG_TYPE_DEFAULT, tagInfo.getTagName(), zone);
        tag.setTagIconId(tagInfo.getTagIconId());
        tag.setTagIconSize(tagInfo.getTagIconSize());
        createCustomTag(tag, zone, completion);
    }

    /** As above, for the tag the creation dialog made at the zone. */
    public void createCustomTag(Tag tag, MercatorZone zone, Consumer<Tag> completion) {
        tagsRepository.createCustomTag(tag, id -> {
            if (id != null && id != -1) {
                tag.setId(id);
                reloadTags(tag.getPropertyId());
            }
            deliver(completion, id != null && id != -1 ? tag : null);
        });
    }

    /** Renames the stored tag with the info's id (and its icon); the callback gets the stored tag, null if none. */
    public void updateCustomTag(TagInfo tagInfo, Consumer<Tag> completion) {
        updateStoredTag(tagInfo.getTagId(), tag -> {
            tag.setTitle(tagInfo.getTagName());
            tag.setTagIconId(tagInfo.getTagIconId());
            tag.setTagIconSize(tagInfo.getTagIconSize());
        }, completion);
    }

    /** Renames the stored tag with the edit dialog's tag id to its title (its icon kept). */
    public void updateCustomTag(Tag edited, Consumer<Tag> completion) {
        updateStoredTag(edited.getId(), tag -> tag.setTitle(edited.getTitle()), completion);
    }

    private void updateStoredTag(int tagId, Consumer<Tag> change, Consumer<Tag> completion) {
        tagsRepository.fetchTagById(tagId, tag -> {
            if (tag == null) {
                deliver(completion, null);
                return;
            }
            change.accept(tag);
            tagsRepository.upsert(tag, stored -> {
                if (stored != null) {
                    reloadTags(stored.getPropertyId());
                }
                deliver(completion, stored);
            });
        });
    }

    /** Deletes the tag with the id; the callback gets the deleted tag, null if there was none. */
    public void deleteCustomTag(int tagId, Consumer<Tag> completion) {
        tagsRepository.fetchTagById(tagId, tag -> {
            if (tag == null) {
                deliver(completion, null);
                return;
            }
            tagsRepository.removeTag(tag, removed -> {
                reloadTags(tag.getPropertyId());
                tagsDeleted.postValue(new ConsumableEvents.EmptyEvent());
                deliver(completion, removed ? tag : null);
            });
        });
    }

    public void deleteCustomTags(ArrayList<Integer> tagIds, Consumer<Boolean> completion) {
        tagsRepository.removeTags(tagIds, removed -> {
            tagsDeleted.postValue(new ConsumableEvents.EmptyEvent());
            deliver(completion, removed);
        });
    }

    public void requestAllCustomsTags(Consumer<List<Tag>> completion) {
        tagsRepository.fetchTags(tags -> deliver(completion, tags));
    }

    /** Deletes the tag (null: nothing); it is no longer the selected tag. */
    public void deleteTag(@Nullable Tag tag) {
        if (tag == null) {
            return;
        }
        if (selectedTag != null && selectedTag.getId() == tag.getId()) {
            selectedTag = null;
        }
        tagsRepository.removeTag(tag, removed -> {
            reloadTags(tag.getPropertyId());
            tagsDeleted.postValue(new ConsumableEvents.EmptyEvent());
        });
    }

    /** Stores the changed tag. */
    public void updateTag(Tag tag) {
        tagsRepository.upsert(tag, stored -> reloadTags(tag.getPropertyId()));
    }

    /** Stores a new tag. */
    public void createTag(Tag tag) {
        tagsRepository.createCustomTag(tag, id -> {
            if (id != null && id != -1) {
                tag.setId(id);
            }
            reloadTags(tag.getPropertyId());
        });
    }

    /** Refreshes the tag list if it shows this property's tags. */
    private void reloadTags(int propertyId) {
        List<Tag> shown = tagsList.getValue();
        Integer selectedProperty = getMapApi().hasSetup() ? getMapApi().getSelectedPropertyId() : null;
        if (shown != null && selectedProperty != null && selectedProperty == propertyId) {
            loadTags(propertyId);
        }
    }

    private <T> void deliver(Consumer<T> completion, T value) {
        if (completion != null) {
            mainHandler.post(() -> completion.accept(value));
        }
    }

    // ---- itinerary

    /** The itinerary of the map UI (the one its itineraryManager gives). */
    private ItineraryManager itinerary() {
        return getMapUiApi().itineraryManager();
    }

    public void showItinerary() {
        showItinerary.setValue(new ConsumableEvents.EmptyEvent());
    }

    public void onRouteOptionsButtonClicked() {
        showRouteOptions.setValue(new ConsumableEvents.EmptyEvent());
    }

    /** Opens the search to choose the stop at the position (0: the start; the stop count: a new destination). */
    public void showChooseDestinationSearchDialogFragment(@Nullable ItineraryStop stop, int position) {
        showChooseDestinationSearchDialog.setValue(new ConsumableEvents.Event<>(position));
    }

    /** The stop chosen for the position: it replaces the stop there, or is added at the end past the last stop. */
    public void onNewDestinationSelected(ItineraryStop stop, int position) {
        ItineraryManager manager = itinerary();
        List<ItineraryStop> stops = manager.getItineraryStopsLiveData().getValue();
        if (stops != null && position >= 0 && position < stops.size()) {
            manager.set(position, stop);
        } else {
            manager.add(stop);
        }
    }

    /** "My location" chosen for the position (it is only accepted as the start; ItineraryManager says why otherwise). */
    public void onMyLocationSelected(int position) {
        onNewDestinationSelected(ItineraryStop.createFromMyLocation(getContext().getResources()), position);
    }

    public void onStopRemoved(ItineraryStop stop) {
        itinerary().removeStop(stop);
    }

    /** The start and the final destination change places. */
    public void onSwapItineraryItemsClicked() {
        List<ItineraryStop> stops = itinerary().getItineraryStopsLiveData().getValue();
        if (stops == null || stops.size() < 2) {
            return;
        }
        List<ItineraryStop> swapped = new ArrayList<>(stops);
        Collections.swap(swapped, 0, swapped.size() - 1);
        itinerary().setAll(swapped);
    }

    public void moveItineraryStop(int from, int to) {
        itinerary().move(from, to);
    }

    public void swipeItineraryStop(int position) {
        itinerary().removeIdx(position);
    }

    /** Adds the stop to the itinerary and shows the itinerary when it was added. */
    public void onAddToItineraryClicked(ItineraryStop stop) {
        if (itinerary().add(stop)) {
            showItinerary();
        }
    }

    /** The tag (a start chosen by the user) becomes the itinerary's start. */
    public void setStartTagToItinerary(Tag tag) {
        ItineraryManager manager = itinerary();
        List<ItineraryStop> stops = manager.getItineraryStopsLiveData().getValue();
        if (stops == null || stops.isEmpty()) {
            manager.add(ItineraryStop.createFromTag(tag));
        } else {
            manager.set(0, ItineraryStop.createFromTag(tag));
        }
    }

    /**
     * Requests routes along the itinerary (ItineraryManager checks it and says what is wrong), once
     * the itinerary's stops just changed (ItineraryManager posts them) are in place.
     */
    public void processItineraryNavigationRequest() {
        showProgressBar.setValue(new ConsumableEvents.Event<>(true));
        mainHandler.post(() -> itinerary().processRoutingRequest(routingCallback(null)));
    }

    /**
     * Requests routes from the first stop (my location or a place) through the others. The routes
     * open the route preview; a failure goes to getRoutingRequestErrorEvent. The completion runs
     * (on the main thread) either way, and at once for no destination after the start (empty stops,
     * such as the itinerary's placeholder, are none) or my location as the last one
     * (ItineraryManager's rule: my location is only a start).
     */
    public void requestRouting(List<ItineraryStop> stops, @Nullable Consumer<Void> completion) {
        boolean toMyLocation = stops != null && stops.size() >= 2 && stops.get(stops.size() - 1).isMyLocation();
        if (stops == null || stops.stream().skip(1).allMatch(ItineraryStop::isEmptyStop) || toMyLocation) {
            messageToShow.setValue(new ConsumableEvents.Event<>(getContext().getString(
                    toMyLocation ? R.string.invalid_my_location_message : R.string.choose_destination)));
            if (completion != null) {
                completion.accept(null);
            }
            return;
        }
        RouteRequest request = ItineraryManager.createRequest(getContext(), stops, false);
        showProgressBar.setValue(new ConsumableEvents.Event<>(true));
        getMapApi().requestRouting(request, routingCallback(completion));
    }

    private RoutingRequestCallback routingCallback(@Nullable Consumer<Void> completion) {
        return new RoutingRequestCallback() {
            @Override
            public void onSuccess(RoutingResponse response) {
                mainHandler.post(() -> {
                    showProgressBar.setValue(new ConsumableEvents.Event<>(false));
                    lastRoutingResponse.setValue(response);
                    showRoutePreview.setValue(new ConsumableEvents.Event<>(response));
                    if (completion != null) {
                        completion.accept(null);
                    }
                });
            }

            @Override
            public void onError(CppRouteResponse.SDKErrorType errorType, List<String> alertIds) {
                mainHandler.post(() -> {
                    showProgressBar.setValue(new ConsumableEvents.Event<>(false));
                    // the request switched entity selection off (MapApi.requestRouting); no preview
                    // will switch it back on
                    getMapApi().enableEntitySelection(true);
                    routingRequestError.setValue(new ConsumableEvents.Event<>(routeRequestError(errorType, alertIds)));
                    if (completion != null) {
                        completion.accept(null);
                    }
                });
            }
        };
    }

    /** The error as the screens show it: blocking alerts, or the core's error under its text. */
    RouteRequestError routeRequestError(CppRouteResponse.SDKErrorType errorType, List<String> alertIds) {
        List<String> alerts = alertIds == null ? new ArrayList<>() : alertIds;
        String message = errorType == CppRouteResponse.SDKErrorType.ALERT_BLOCKING_ROUTE
                ? getContext().getString(R.string.err_routing_alert)
                : getContext().getString(R.string.err_routing_miscellaneous);
        return new RouteRequestError(errorType, alerts, message);
    }

    /** Whether the user is in the property the route is in (navigation needs that). */
    public boolean isUserAtRouteProperty(Route route) {
        IZone zone = getCoreApi().locationManager().getCurrentUserZone();
        if (route == null || zone == null || route.getSegments() == null || route.getSegments().isEmpty()) {
            return false;
        }
        RouteSegment first = route.getSegments().get(0);
        return first.getPropertyId() == zone.getPropertyId();
    }

    /**
     * The message shown before the first step of a route that does not start at the user (the
     * preview's first page, the first step): none, empty, as the property's routing messages
     * (Cms.DestinationInstructionsResponse) hold only messages for the end of a route.
     */
    @NonNull
    public String getRoutingStartMsg() {
        return "";
    }

    /** The reached destination leaves the itinerary. */
    public void onDestinationReached(Waypoint waypoint) {
        if (waypoint != null) {
            itinerary().removeEntity(waypoint);
        }
    }

    public void onViewStepsClicked() {
        showRoutingSteps.setValue(new ConsumableEvents.EmptyEvent());
    }

    public void resetShowViewStepsLiveData() {
        showRoutingSteps.setValue(null);
    }

    public void showNavigationView() {
        showNavigationView.setValue(new ConsumableEvents.EmptyEvent());
    }

    public LiveData<RoutingResponse> getLastRoutingResponseLiveData() {
        return lastRoutingResponse;
    }

    public void setLastRoutingResponseLiveData(RoutingResponse response) {
        lastRoutingResponse.setValue(response);
    }

    public void resetLastRoutingResponseLiveData() {
        lastRoutingResponse.setValue(null);
    }

    // ---- LiveData

    public LiveData<ConsumableEvents.EmptyEvent> getShowItineraryLiveData() {
        return showItinerary;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getShowTagsLiveData() {
        return showTags;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getShowCreateTagLiveData() {
        return showCreateTag;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getCustomTagEvent() {
        return customTagEvent;
    }

    public LiveData<Boolean> getCustomTagDisplay() {
        return customTagDisplay;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getShowRouteOptionsLiveData() {
        return showRouteOptions;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getShowNavigationViewLiveData() {
        return showNavigationView;
    }

    public LiveData<ConsumableEvents.EmptyEvent> getShowRoutingStepsLiveData() {
        return showRoutingSteps;
    }

    public LiveData<ConsumableEvents.Event<Boolean>> getShowProgressBarEventLiveData() {
        return showProgressBar;
    }

    public LiveData<ConsumableEvents.Event<RoutingResponse>> getShowRoutePreviewLiveData() {
        return showRoutePreview;
    }

    public LiveData<ConsumableEvents.Event<String>> getMessageToShow() {
        return messageToShow;
    }

    public LiveData<ConsumableEvents.Event<Integer>> getShowChooseDestinationSearchDialogLiveData() {
        return showChooseDestinationSearchDialog;
    }

    public LiveData<ConsumableEvents.Event<Tag>> getShowEditTagLiveData() {
        return showEditTag;
    }

    public LiveData<ConsumableEvents.Event<Tag>> getShowTagDetailLiveData() {
        return showTagDetail;
    }

    public LiveData<ConsumableEvents.Event<MapOverlayItem>> getShowMapOverlayItemDetailLiveData() {
        return showMapOverlayItemDetail;
    }

    public LiveData<ConsumableEvents.Event<ArbitraryLocation>> getShowArbitraryLocationLiveData() {
        return showArbitraryLocation;
    }

    public LiveData<ConsumableEvents.Event<Entity>> getShowSelectedEntityDetailLiveData() {
        return showSelectedEntityDetail;
    }

    public LiveData<ConsumableEvents.Event<RouteRequestError>> getRoutingRequestErrorEvent() {
        return routingRequestError;
    }

    public LiveData<Tag> getShowSelectedTagLiveData() {
        return showSelectedTag;
    }

    public LiveData<List<String>> getAlertsIdsList() {
        return alertsIdsList;
    }

    public LiveData<Boolean> hasAlertAvailable() {
        return hasAlertAvailable;
    }

    public LiveData<? extends IZone> getZoneLiveData() {
        return zoneLiveData;
    }

    public LiveData<Boolean> getShowAssistedPositioningBtn() {
        return showAssistedPositioningBtn;
    }

    public LiveData<Boolean> getTagsMapPinsVisibilityLiveData() {
        return tagsMapPinsVisibility;
    }

    public void setTagsMapPinsVisibilityLiveData(@Nullable Boolean visible) {
        tagsMapPinsVisibility.setValue(visible);
    }

    public LiveData<Boolean> getShowTagOptionLiveData() {
        return showTagOption;
    }

    public LiveData<ZoneChangeConfirmation> getZoneChangeConfirmationLiveData() {
        return zoneChangeConfirmation;
    }

    public LiveData<List<Tag>> getTagsListLiveData() {
        return tagsList;
    }

    /** Tags were deleted (from the list, a detail or the SDK's API). */
    public LiveData<ConsumableEvents.EmptyEvent> getTagsDeletedLiveData() {
        return tagsDeleted;
    }

    public LiveData<Boolean> getIsUserPositionAvailable() {
        return isUserPositionAvailable;
    }
}
