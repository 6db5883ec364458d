/*
 * Runs the indoor map screen. It takes the map UI, map and core positioning APIs from the host
 * activity and builds a MapViewModel scoped to that activity. Each live-data event from the view
 * model becomes a child fragment, shown in one of two bottom sheets (a default sheet and an entity
 * detail sheet) or in a full-screen overlay container. Launch arguments are read once, on the
 * first qualifying map event, and replayed after a short delay as a selection. One back-press
 * callback is switched on and off as sheets open, so Back collapses, hides or pops child fragments
 * before the map itself is left. Tag pins, the floor selector and the blue-dot availability
 * dialogs follow the map selection and sensor callbacks. The listeners added while the view is
 * built are removed in onDestroyView and onDestroy.
 */
package com.calvitia.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.swig.AnalyticsBundleContent;
import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.EntityZoneDistanceVector;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationRequest;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationResponse;
import com.calvitia.map.MapApi;
import com.calvitia.map.MapSelectionChangeListener;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.listeners.interfaces.OnMapNotifiedListener;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.map.map_overlay.datasource.MapOverlayResponseItem;
import com.calvitia.map.models.events.MapEvent;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.MapPin;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.positioning.interfaces.SelectNearbyEntityListCallback;
import com.calvitia.positioning.util.CalvitiaDialog;
import com.calvitia.positioning.util.interfaces.DialogListener;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.data.local.db.repositories.tags.TagInfo;
import com.calvitia.ui.data.local.db.repositories.tags.TagsRepository;
import com.calvitia.ui.databinding.MapFragmentBinding;
import com.calvitia.ui.fragments.property_list.SimplePropertyListFragment;
import com.calvitia.ui.managers.PreferenceManager;
import com.calvitia.ui.map.arbitrary_location.ArbitraryLocation;
import com.calvitia.ui.map.arbitrary_location.ArbitraryLocationFragment;
import com.calvitia.ui.map.dialog.ReachedDestinationOnMapFragment;
import com.calvitia.ui.map.explore.MultiLocationsSearchableDialogFragment;
import com.calvitia.ui.map.floorselector.FloorSelectorManager;
import com.calvitia.ui.map.interfaces.IMapUserActions;
import com.calvitia.ui.map.routing.navigation.NavigationModeFragment;
import com.calvitia.ui.map.routing.preview.RoutePreviewFragment;
import com.calvitia.ui.map.routing.steps.StepsFragment;
import com.calvitia.ui.map.selected_entity.EntityDetailFragment;
import com.calvitia.ui.map.selected_mapoverlay.MapOverlayDetailFragment;
import com.calvitia.ui.map.tags.TagCreationDialogFragment;
import com.calvitia.ui.map.tags.TagDetailFragment;
import com.calvitia.ui.map.tags.TagsListFragment;
import com.calvitia.ui.mapwidget.CustomMapWidget;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.beans.map.SearchResult;
import com.calvitia.ui.models.internal.LocationChooserModel;
import com.calvitia.ui.models.widget.FloatingCircularSubItemModel;
import com.calvitia.ui.search.SearchDialogFragment;
import com.calvitia.map.utils.UnitsConverter;
import com.calvitia.ui.utils.helpers.TextToSpeechHelper;
import com.calvitia.ui.views.widgets.FloatingCircularSubItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Implements the listener interfaces of its child fragments and dialogs, so that location
 * choosers, the entity detail sheet, the multi-location dialog and the routing error paths all
 * call back into this fragment.
 */
public class MapFragment
        extends BaseFragment<MapViewModel>
        implements
        ChooseUserPositionFragment.CenterMercatorPin,
        RoutingErrorHandler,
        ShowAlertsListListener,
        MultiLocationsSearchableDialogFragment.Listener,
        IMapUserActions,
        EntityDetailFragment.BottomSheetListener {
    public static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Created in setupInitialViews and placed in propertyInfoContainer. The map selection listener
     * pushes property, building and floor names into it. It is set to null in onDestroy, and after
     * that those updates are skipped.
     */
    private PropertyInfoFragment propertyInfoFragment;
    private ReachedDestinationOnMapFragment reachedDestinationOnMapFragment;

    /**
     * Inflated in onCreateView. It gets this fragment as its listener so that handlers bound in
     * the layout reach methods of this class. Every view reference in the class goes through it.
     */
    MapFragmentBinding mBinding;
    /**
     * The application context, captured in onCreateView. It is used for preferences, pin drawables
     * and dialog strings, so those calls do not hold on to the activity.
     */
    private Context context;

    /**
     * Set to true on the first map event whose type is not 10. Launch arguments are therefore
     * handled at most once for each fragment instance, even though the event observer keeps
     * firing.
     */
    private boolean bundleHandled;
    /**
     * Copied from the "isEmergency" launch argument when the arguments are handled.
     */
    private boolean isEmergency;

    /**
     * Behavior of bottomSheetContainer. setupUI makes it hideable and not draggable, so only code
     * moves it. Its state decides what Back does and whether showFragmentInBottomSheet schedules
     * an expand.
     */
    private BottomSheetBehavior defaultBottomSheetBehavior;

    /**
     * Behavior of entityDetailBottomSheet. It is hideable, and the detail fragment can change its
     * draggability and peek height. Hiding it deselects the entity on the map through the callback
     * added in setupUI.
     */
    protected BottomSheetBehavior<ConstraintLayout> entityDetailBottomSheetBehavior;

    /**
     * Stays null until building info is known. initFloorSelectorManager replaces it whenever a
     * building is set up, so every use checks it for null first.
     */
    private FloorSelectorManager floorSelectorManager;

    private CoreApi coreApi;

    private MapApi mapApi;

    private MapUiApi mapUiApi;

    /**
     * The pins drawn for stored tags. addTagsMapPinMarkers clears and refills it,
     * removeAllTagMarkers empties it, and the visibility observer shows or hides its pins without
     * fetching again.
     */
    final private Set<MapPin> tagMapPins = new HashSet<>();

    private HandlerThread tagStatusHandlerThread;

    /**
     * Read from the map API in onCreateView. It is passed to the search dialog and the tags list,
     * and it picks the property for the first floor selector.
     */
    protected int selectedPropertyId;

    /**
     * Kept so that showChooseFloorDialog does not open a second chooser while the first one is
     * still showing.
     */
    private FloorChooserDialog floorChooserDialog;

    /**
     * The one position listener that waits to detect a property at launch. showPropertyList
     * replaces it, and onDestroy removes it from the location manager.
     */
    private CoreApi.LocationManager.PositionChangeListener launchPositionChangeListener;

    /**
     * Static, so every instance of this fragment in the process shares it. The code here only ever
     * sets it to true, so each permanent blue-dot dialog appears once per process.
     */
    private static boolean alreadyShownBlueDotNavUnAvailablePermanentlyDialog = false;

    /**
     * Static and shared like the flag above. It is set when the unreliable-data dialog is shown
     * and reset when a kNoError status arrives, so that dialog can appear again after the next
     * outage.
     */
    private static boolean alreadyShownBlueDotNavUnAvailableTemporaryDialog = false;

    /**
     * Passes every blue-dot status change to the dialog logic. requireActivity throws if the
     * fragment is not attached, which is one reason the listener is removed in onDestroy.
     */
    private ValidBlueDotCallback validBlueDotCallback = errorType -> {
        showDialogueIfBlueDotIsUnavailable(MapFragment.this.requireActivity(), errorType);
    };

    /**
     * Keeps the map's selection in the floor selector and property strip. It is registered in
     * setupObservers and removed in onDestroyView.
     */
    private MapSelectionChangeListener mapSelectionChangeListener;

    /**
     * Passes map notifications to the view model and skips them while there is none.
     * setupObservers registers it and onDestroyView removes it, so a recreated view does not add
     * it twice.
     */
    private final OnMapNotifiedListener onMapNotifiedListener = (eventType, props) -> {
        if (mViewModel != null) {
            mViewModel.processCalvitiaMapNotification(eventType, props);
        }
    };

    /**
     * Logs the caller's stack at debug level, which shows where each instance is created.
     */
    public MapFragment() {
        Logger.dStacktrace("MapFragment: Stack trace");
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /**
     * Fails fast when the host activity does not implement CalvitiaMapUiApiProvider, because
     * createViewModel casts requireActivity() to that interface.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
    }

    /**
     * Every bottom-sheet state change in this class goes through this wrapper.
     */
    private void setBottomSheetBehaviorState(final BottomSheetBehavior behavior, int state) {
        behavior.setState(state);
    }

    /**
     * Created disabled. showEntitySelectedBottomSheet and expandEntitySelectionBottomSheet enable
     * it, and it is disabled while other fragments show, so that Back then goes to the fragment
     * managers. Because it is registered with this fragment as lifecycle owner, it is only active
     * while the fragment is started.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            boolean handled = false;

            StringsHelper.BottomSheetBehaviorStateAsString(defaultBottomSheetBehavior.getState());

            // Collapse entity detail bottom sheet
            if (entityDetailBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                // An expanded entity sheet only collapses. The callback stays enabled, so the next
                // Back hides the sheet.
                collapseEntityDetailView();
                this.setEnabled(true);
                handled = true;
            }
            // Hide entity detail bottom sheet
            else if (entityDetailBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                // Hiding the sheet starts a deselect on the map through the sheet callback. The
                // pop removes the EntityDetailFragment entry that showEntitySelectedBottomSheet
                // put on the back stack. Disabling the callback lets the next Back reach the other
                // handlers.
                setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
                getChildFragmentManager().popBackStackImmediate();
                this.setEnabled(false);
                handled = true;
            }
            // Reached when the entity sheet is hidden, dragging or settling, so the default sheet
            // decides what happens.
            if (!handled) {
                Boolean b = false;
                // With the default sheet collapsed, one child entry is popped when more than one
                // exists, and the callback stays enabled only while more than one remains. With 3
                // entries, one pop leaves 2 and it stays enabled. With 2, one pop leaves 1 and it
                // is disabled. With 1, nothing is popped and it is disabled.
                if (defaultBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                    int total = getChildFragmentManager().getBackStackEntryCount();
                    b = total > 1;
                    if (b) {
                        // pop fragment
                        getChildFragmentManager().popBackStackImmediate();

                        int totalAfterPop = getChildFragmentManager().getBackStackEntryCount();
                        b = totalAfterPop > 1;
                        this.setEnabled(b);
                    } else {
                        this.setEnabled(false);
                    }
                } else {
                    // With the default sheet in any other state, this fragment's own entry is
                    // removed from the parent back stack, inclusive, using the class name as the
                    // entry name.
                    // pop this fragment off the parent back stack
                    getParentFragmentManager().popBackStackImmediate(MapFragment.this.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }

        }
    };

    /**
     * Loads the saved base style and perspective into the static MapParams before the view exists,
     * so that setupUI applies them. Making this the parent's primary navigation fragment lets
     * system back pops go to this fragment's child back stack first.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapParams.baseMapStyle = PreferenceManager.getInstance(context).getMapTypeOption();
        MapParams.mapPerspective = PreferenceManager.getInstance(context).getMapPerspective();

        getParentFragmentManager().beginTransaction()
                .setPrimaryNavigationFragment(this)
                .commit();

        // The listener walks the child back stack on every change and joins the entry names,
        // separated by commas.
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            StringBuilder sb = new StringBuilder();
            int total = getChildFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < total; i++) {
                sb.append(getChildFragmentManager().getBackStackEntryAt(i).getName());
                sb.append(", ");
            }
        });
    }

    /**
     * Gets the APIs in dependency order: the map UI API from the activity, then the map API from
     * it, then the core API from that. The view model is keyed to the activity, so other fragments
     * of the same activity share it and it survives recreation of this fragment.
     */
    @Override
    public void createViewModel() {
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        mapApi = mapUiApi.getMapApi();
        coreApi = mapApi.getCoreApi();
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(), mapUiApi);
        mViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
        // with mViewModel created, handle back button presses
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * The activity-scoped view model outlives this fragment, so its last routing response is
     * cleared here. The blue-dot and launch-position listeners are removed because they were
     * registered with core objects that live longer than the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mViewModel != null) {
            mViewModel.resetLastRoutingResponseLiveData();
        }
        onBackPressedCallback.setEnabled(false);

        propertyInfoFragment = null;
        if ( null != coreApi ) {
            coreApi.sensorManager().removeValidBlueDotStatusListener(validBlueDotCallback);
            if (launchPositionChangeListener != null) {
                coreApi.locationManager().removePositionChangeListener(launchPositionChangeListener);
            }
        }
    }

    /**
     * Persists the style and perspective chosen on this view and unregisters the notification and
     * map selection listeners before the view goes.
     */
    @Override
    public void onDestroyView() {
        Logger.dStacktrace("onDestroyView: Stack trace");
        PreferenceManager.getInstance(context).setMapTypeOption(MapParams.baseMapStyle);
        PreferenceManager.getInstance(context).setMapPerspective(MapParams.mapPerspective);

        // Both listeners are added in setupObservers each time a view is built. They are removed
        // before super.onDestroyView so that a later view does not receive duplicate callbacks.
        CalvitiaMapNotification.removeListener(onMapNotifiedListener);
        if (mapApi != null) {
            mapApi.removeMapSelectionChangeListener(mapSelectionChangeListener);
        }

        super.onDestroyView();
    }

    /**
     * Expects mapUiApi to be set by createViewModel already, because the selected property id is
     * read through it here. The application context is stored before setupUI and the observers use
     * it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.map_fragment, container, false);
        mBinding.setListener(this);
        context = getActivity().getApplicationContext();
        selectedPropertyId = mapUiApi.getMapApi().getSelectedPropertyId();

        return mBinding.getRoot();
    }

    /**
     * The order matters. setupUI creates the two sheet behaviors that the observers and
     * setupInitialViews use. The launch-argument observer is added before setupObservers. The
     * current blue-dot status is shown before the listener for later changes is registered.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no selected location the analytics screen event has no property id, and the first
        // floor selector is looked up with building id -1.
        SelectedLocation selectedLocation = mapUiApi.getMapApi().getSelectedLocation();
        if (selectedLocation != null) {
            mViewModel.setPropertyId(selectedLocation.getPropertyId());
            CalvitiaAnalyticsApi.getInstance().updateScreen("MAP", new CalvitiaAnalyticsApi.AnalyticsBundleBuilder().setPropertyId(selectedLocation.getPropertyId()).build());
        } else {
            CalvitiaAnalyticsApi.getInstance().updateScreen("MAP");
        }

        setupUI();
        ((CalvitiaMapApi) mapApi).getCalvitiaMapEventManager().getMapEventLiveData()
                .observe(getViewLifecycleOwner(), new Observer<MapEvent>() {
                    // Event type 10 never triggers argument handling. The first event of any other
                    // type does, and then only once. Each branch that schedules work returns, so
                    // the order of checks sets the priority: arbitrary location JSON, then tag,
                    // then search entity name, then entity zone, then centering the property.
                    @Override
                    public void onChanged(MapEvent mapEvent) {
                        // Handle the launch arguments once: an arbitrary location as json,
                        // a tag, a search entity or an entity zone

                        if ((!bundleHandled) && mapEvent.getEventType() != 10) {
                            bundleHandled = true;
                            Bundle bundle = getArguments();

                            if (bundle != null) {
                                // Each selection is posted 500 ms later on the main looper instead
                                // of running inside the event dispatch.
                                Handler handler = new Handler(Looper.getMainLooper());
                                EntityZone zone = null;


                                String searchEntityName = bundle.getString("searchEntityNameKey", null);
                                int tagId = bundle.getInt("tagId", -1);
                                boolean isTag = bundle.getBoolean("isTag", false);
                                isEmergency = bundle.getBoolean("isEmergency", false);
                                String arJSON = bundle.getString("arbitraryLocationJson", null);
                                if (!TextUtils.isEmpty(arJSON)) {
                                    ArbitraryLocation arLocation = new Gson().fromJson(arJSON, ArbitraryLocation.class);

                                    handler.postDelayed(() ->
                                            showArbitraryLocation(arLocation), 500);


                                    return;

                                }

                                // A tag id is used only when isTag is also true. If isTag is true
                                // and tagId is negative, nothing matches below because the non-tag
                                // branch is skipped, so the arguments are consumed and nothing
                                // happens.
                                if (isTag && tagId >= 0) {

                                    handler.postDelayed(() -> showTagDetailById(tagId), 500);
                                    return;
                                }

                                int pId = bundle.getInt("propertyId", -1);
                                int bId = bundle.getInt("buildingId", -1);
                                int fId = bundle.getInt("floorId", -1);
                                int eId = bundle.getInt("entityId", -1);

                                // A zone exists only for a non-negative property id, and the
                                // building, floor and entity ids may stay at -1. For example,
                                // propertyId 3 and entityId 7 with no search name select
                                // EntityZone(3, -1, -1, 7) after 500 ms.
                                if (pId >= 0) {
                                    zone = new EntityZone(pId, bId, fId, eId);
                                }
                                if (!isTag) {
                                    if (!TextUtils.isEmpty(searchEntityName)) {

                                        handler.postDelayed(() -> selectSearchEntityById(searchEntityName), 500);
                                        return;
                                    } else if (zone != null) {
                                        StringsHelper.asString(zone);
                                        EntityZone finalZone = zone;
                                        handler.postDelayed(() -> selectZoneEntity(finalZone), 500);

                                    } else {

                                        // With no selection target in the arguments, the map
                                        // centers on the property and stops following the user.
                                        if (mapApi != null) {
                                            mapApi.centerPropertyInMap();
                                            mapApi.setCameraFollowUser(false);
                                        }
                                    }

                                }

                            }
                        }
                    }

                    // Like the three helpers below, it runs from a delayed post, so it checks that
                    // the view model still exists before forwarding.
                    private void showArbitraryLocation(ArbitraryLocation arLocation) {
                        if (mViewModel != null) {
                            mViewModel.showArbitraryLocationLiveData(arLocation);
                        }
                    }

                    private void showTagDetailById(int tagId) {
                        if (mViewModel != null) {
                            mViewModel.showTagDetail(tagId);
                        }
                    }

                    private void selectSearchEntityById(String searchEntityId) {
                        if (mViewModel != null) {

                            mViewModel.selectSearchEntityById(searchEntityId);
                        }
                    }

                    private void selectZoneEntity(EntityZone zone) {
                        if (mViewModel != null) {
                            mViewModel.selectEntity(zone);
                        }
                    }

                });
        setupObservers();

        // Builds the first floor selector from the selected property and building. If the property
        // info is missing, or the building id (-1 when nothing is selected) is unknown, the
        // Optional is empty and the selector stays null until a building or floor selection change
        // creates it.
        Optional<BuildingInfo> buildingInfo = coreApi.propertyManager().getInfoOptional(selectedPropertyId).flatMap(propertyInfo -> {
            SelectedLocation location = selectedLocation;
            int buildingId = location == null ? -1 : location.getBuildingId();
            return propertyInfo.getBuildingInfoOptional(buildingId);
        });
        buildingInfo.ifPresent(this::initFloorSelectorManager);

        setupInitialViews();
        // Show the current blue dot status, then listen for changes
        final ValidBlueDotErrorType currentValue = coreApi.sensorManager().getValidBlueDotStatus();
        showDialogueIfBlueDotIsUnavailable(requireActivity(), currentValue);
        coreApi.sensorManager().addValidBlueDotStatusListener(validBlueDotCallback);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Assumes createViewModel has run, because mViewModel is dereferenced without a null
        // check.
        mViewModel.detachMapFragment();
        super.onDetach();
    }

    @Override
    public void bottomSheetClick() {
        mBinding.mapBottomSheetContainer.setVisibility(View.VISIBLE);
        if (defaultBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Connects the toolbar buttons, the map themes popup, the two bottom-sheet behaviors, the
     * feature-flag visibilities and the speech toggle. onViewCreated must call it before anything
     * that reads the sheet behaviors.
     */
    private void setupUI() {
        doTestForTags();


        mBinding.btnSearch.setOnClickListener(view ->
                showOverlaySearchFragment(false, -1));

        // The tags button works as a toggle. If the tags list is visible, the top child entry is
        // popped. Otherwise the view model is asked for the list, and its show-tags event later
        // adds TagsListFragment.
        mBinding.mapTags.setOnClickListener(v -> {
            Fragment fragmentTags = getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG);
            if (fragmentTags != null && fragmentTags.isVisible()) {
                getChildFragmentManager().popBackStack();
            } else {
                mViewModel.showMyTags();
            }
        });

        final MapThemesPopup mapThemesPopup = new MapThemesPopup(mapApi, getActivity());
        // Choices go into the static MapParams as well as onto the map, so onDestroyView can save
        // them. Applying a style needs a context, so it is skipped when the fragment is detached,
        // although the choice is still recorded.
        mapThemesPopup.setListener(new MapThemesPopupListener() {
            @Override
            public void onMapTypeSelected(int mapType) {
                MapParams.baseMapStyle = mapType;
                Context context = getContext();
                if (context != null)
                    mapApi.applyMapStyle(mapType, context);
            }

            @Override
            public void onMapPerspectiveSelected(int mapPerspective) {
                MapParams.mapPerspective = mapPerspective;
                mapApi.applyMapPerspective(mapPerspective);
            }
        });

        // Applies the saved style and perspective again every time a view is created, because the
        // map does not keep them across view recreation.
        Context context = getContext();
        if (context != null)
            mapApi.applyMapStyle(MapParams.baseMapStyle, context);
        mapApi.applyMapPerspective(MapParams.mapPerspective);
        mBinding.ibMapOptions.setOnClickListener(v -> mapThemesPopup.showAsDropDown(mBinding.ibMapOptions));

        defaultBottomSheetBehavior = BottomSheetBehavior.from(mBinding.bottomSheetContainer);
        defaultBottomSheetBehavior.setHideable(true);
        defaultBottomSheetBehavior.setDraggable(false);

        entityDetailBottomSheetBehavior = BottomSheetBehavior.from(mBinding.entityDetailBottomSheet);
        entityDetailBottomSheetBehavior.setHideable(true);
        // Tells the detail fragment when the sheet settles expanded or collapsed. The isAdded
        // guard is needed because getChildFragmentManager throws on a fragment that is not
        // attached.
        entityDetailBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (!isAdded()) {
                    return;
                }
                EntityDetailFragment entityDetailFragment =
                        (EntityDetailFragment) (getChildFragmentManager().findFragmentByTag(EntityDetailFragment.TAG));
                switch (newState) {
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        if (entityDetailFragment != null) {
                            entityDetailFragment.onExpand();
                        }
                    }
                    break;

                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        if (entityDetailFragment != null) {
                            entityDetailFragment.onCollapse();
                        }
                    }
                    break;
                    case BottomSheetBehavior.STATE_HIDDEN: {
                        // Deselect the entity once the sheet is hidden
                        new Handler(Looper.getMainLooper()).post(this::deselectEntity);
                    }
                    break;
                }
            }

            private void deselectEntity() {
                mapApi.deselectEntity();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (!isAdded()) {
                    return;
                }
                EntityDetailFragment entityDetailFragment =
                        (EntityDetailFragment) (getChildFragmentManager().findFragmentByTag(EntityDetailFragment.TAG));

                // While the sheet is dragged through offsets strictly between 0.4 and 0.5, in
                // either direction, the detail fragment switches to its collapsed layout. It may
                // be called several times during one drag.
                if (slideOffset > 0.4 && slideOffset < 0.5) {
                    if (entityDetailFragment != null) {
                        entityDetailFragment.onCollapse();
                    }
                }
            }
        });

        // The property-list button is shown only when the property-list feature flag is on.
        // Clicking it posts showPropertyList with false, so no launch-position listener is added.
        mBinding.ibGotoPropertyList.setVisibility(UiParams.enablePropertyListSelection.get() ? View.VISIBLE : View.GONE);
        mBinding.ibGotoPropertyList.setOnClickListener(v -> new Handler(Looper.getMainLooper())
                .post(() -> showPropertyList(false)));

        if (!UiParams.enableTagUI.get()) {
            mBinding.mapTags.setVisibility(View.GONE);
        }
        // A new popup is built on every tap, so its items match the building selected at that
        // moment.
        mBinding.assistedPositioningBtn.setOnClickListener(view -> {
            FCBLocationPopupFloating fcbPopup = prepareFloatingPop();
            if (fcbPopup != null) {
                fcbPopup.show(mBinding.assistedPositioningBtn);
            }
        });

        // The toggle starts from the stored speech preference. Each change is stored and shown in
        // a subtitle for two seconds.
        mBinding.speechChkBox.setChecked(TextToSpeechHelper.getInstance().isSpeechPreferenceEnabled(getContext()));
        mBinding.speechChkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TextToSpeechHelper.getInstance().setSpeechPreference(getContext(), isChecked);
            speechStatusToastMessageHandler(isChecked);
        });
    }

    /**
     * The building id comes from the selected location's building data. Only when there is no
     * building data does it come from the user's current zone. The incorrect-floor item appears
     * only for a building id above 0, and the incorrect-location item always appears. For example,
     * no selection with a user zone in building 12 gives both items, while building data without
     * building info leaves -1 and gives one item.
     */
    private FCBLocationPopupFloating prepareFloatingPop() {

        List<ConstraintLayout> viewChooserItems = new ArrayList<>();
        final ConstraintLayout changeFloor = new FloatingCircularSubItem(context,
                new FloatingCircularSubItemModel(R.drawable.ic_incorrect_floor, getString(R.string.incorrectFloor))).build();
        final ConstraintLayout pickPlace = new FloatingCircularSubItem(context,
                new FloatingCircularSubItemModel(R.drawable.ic_incorrect_location, getString(R.string.incorrectLocation))).build();

        SelectedLocation selectedLocation = mapApi.getSelectedLocation();
        BuildingData buildingData = selectedLocation != null
                ? selectedLocation.getBuildingData() : null;
        int buildingId = -1;
        if (buildingData == null) {
            IZone zone = coreApi.locationManager().getCurrentUserZone();
            if (zone != null) {
                buildingId = zone.getBuildingId();
            }

        } else if (buildingData.getBuildingInfo() != null) {
            buildingId = buildingData.getBuildingInfo().getBuildingId();
        }
        if (buildingId > 0) {
            viewChooserItems.add(changeFloor);
        }
        viewChooserItems.add(pickPlace);

        FCBLocationPopupFloating fcbPopup = new FCBLocationPopupFloating(getActivity(), viewChooserItems);
        // Clicks are matched by the view id of each built item. Picking a place first tries the
        // nearby-entity chooser for a selected building with id above 0 and falls back to picking
        // on the map. If the core API is not a CalvitiaCoreApi, that click does nothing.
        fcbPopup.setListener(id -> {
            if (id == changeFloor.getId()) {
                showChooseFloorDialog();
            } else if (id == pickPlace.getId()) {

                int bId = mapApi.getSelectedLocation() != null ? mapApi.getSelectedLocation().getBuildingId() : -1;
                boolean processed = false;
                if (coreApi instanceof CalvitiaCoreApi) {
                    if (bId > 0) {

                        SelectNearbyEntityList selectNearbyEntityList = ((CalvitiaCoreApi) coreApi).assistedPositioning().getSelectNearbyEntityList(bId);
                        processed = processSelectNearbyEntityListEvent(selectNearbyEntityList);
                    }
                    if (!processed) {
                        processPickAPlaceOnMap();
                    }
                }
            } else {
                Toast.makeText(context, "Position " + id + " is clicked.", Toast.LENGTH_SHORT).show();
            }
        });


        return fcbPopup;
    }

    /**
     * Shows the speech state in upper case with a fade-in, then hides it after 2000 ms. The
     * getView check skips the hide if the view was destroyed during the delay.
     */
    private void speechStatusToastMessageHandler(boolean isChecked) {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        mBinding.speechSubtitle.setVisibility(View.VISIBLE);
        if(isChecked) {
            mBinding.speechSubtitle.setText(getString(R.string.speech_status_enabled).toUpperCase());
        }
        else {
            mBinding.speechSubtitle.setText(getString(R.string.speech_status_disabled).toUpperCase());
        }
        mBinding.speechSubtitle.setAnimation(fadeIn);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (getView() == null) {
                return;
            }
            mBinding.speechSubtitle.setAnimation(fadeOut);
            mBinding.speechSubtitle.setVisibility(View.INVISIBLE);
        }, 2000);
    }

    /**
     * Lets the user place a point on the map and reports it to assisted positioning as a
     * user-entered location. Cancelling does nothing here, because showChooseUserPosition already
     * restores the controls.
     */
    private void processPickAPlaceOnMap() {
        showChooseUserPosition(new ChooseUserPositionFragment.Listener() {
            @Override
            public void onUserPositionSet(@NonNull MercatorZone mercatorZone) {
                ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser, mercatorZone);
                Toast.makeText(getContext(), getString(R.string.updating_location), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Casts the core API to CalvitiaCoreApi, so it assumes that implementation is present.
     */
    private void processAssistPosFloorChange(FloorInfo floorInfo) {
        ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedFloor(floorInfo.getFloorId());
    }

    /**
     * All observers are tied to the view lifecycle, so they stop with the view and are added again
     * for a new view. Several of them call the private show methods, which replace or add child
     * fragments.
     */
    private void setupObservers() {
        // The arbitrary-location fragment is created without arguments. The wrapped location is
        // only checked for null before the fragment is shown.
        mViewModel.getShowArbitraryLocationLiveData().observe(getViewLifecycleOwner(), arbitraryLocationEvent -> {
            if (arbitraryLocationEvent == null) {
                return;
            }
            ArbitraryLocation location = arbitraryLocationEvent.peek();
            if (location != null) {
                showFragmentInBottomSheet(ArbitraryLocationFragment.newInstance(), ArbitraryLocationFragment.TAG, true);
            }
        });
        mViewModel.getShowItineraryLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            boolean eventPeeked = event.get();

            if (eventPeeked) {
                showFragmentInBottomSheet(ItineraryFragment.newInstance(), ItineraryFragment.TAG, true);
            }
        });

        // A missing or non-searchable entity hides the detail sheet. A searchable one opens the
        // sheet only when the entity-selection feature flag is on.
        mViewModel.getShowSelectedEntityDetailLiveData()
                .observe(getViewLifecycleOwner(), selectedEntityEvent -> {
                    if (selectedEntityEvent == null) {
                        return;
                    }
                    Entity selectedEntity = selectedEntityEvent.peek();
                    if (selectedEntity == null || !selectedEntity.isSearchable()) {
                        setBottomSheetBehaviorState(entityDetailBottomSheetBehavior,
                                BottomSheetBehavior.STATE_HIDDEN);
                        return;
                    }
                    if (UiParams.enableEntitySelectionView.get()) {
                        showEntitySelectedBottomSheet(selectedEntity);
                    }
                });

        mViewModel.getShowSelectedTagLiveData().observe(getViewLifecycleOwner(), selectedTag -> {
            if (selectedTag == null) {
                return;
            }
            showTagDetailBottomSheet(selectedTag);
        });

        // A null wrapper or a null value hides the bar. True shows it and also hides it after 10 s
        // even if no false event arrives, unless the view is gone by then.
        mViewModel.getShowProgressBarEventLiveData().observe(getViewLifecycleOwner(), showEvent -> {
            if (showEvent != null) {
                Boolean showProgressBar = showEvent.get();
                if (showProgressBar == null) {
                    hideProgressBar();
                    return;
                }

                if (showProgressBar) {
                    showProgressBar();
                    new Handler().postDelayed(() -> {
                        if (getView() == null) {
                            return;
                        }
                        hideProgressBar();
                    }, 10000);
                } else {
                    hideProgressBar();
                }
            } else {
                hideProgressBar();
            }
        });

        // A routing response opens the full-screen route preview. A null response is ignored.
        mViewModel.getShowRoutePreviewLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            RoutingResponse response = event.get();
            if (response == null) {
                return;
            }

            showRoutePreviewFragment(response);
        });

        mViewModel.getShowNavigationViewLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            boolean viewNextStepsBool = event.get();

            if (viewNextStepsBool)
                showNavigatingViews();
        });

        mViewModel.getShowRoutingStepsLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            boolean routingStepsData = event.get();

            if (routingStepsData)
                showRoutingStepsFragment();
        });

        // An empty list is ignored and a non-empty one goes to showAlertsList.
        mViewModel.getAlertsIdsList().observe(getViewLifecycleOwner(), (List<String> alertsIdsList) -> {
            if (!alertsIdsList.isEmpty()) {
                showAlertsList(alertsIdsList);
            }
        });
        // Shows the alerts badge while the view model reports that alerts are available, and
        // removes it from the layout otherwise.
        mViewModel.hasAlertAvailable().observe(getViewLifecycleOwner(), (Boolean hasAvailableAlerts) -> {
            if (hasAvailableAlerts) {
                mBinding.btnAlertsMapNew.setVisibility(View.VISIBLE);
            } else {
                mBinding.btnAlertsMapNew.setVisibility(View.GONE);
            }
        });

        // Removed again in onDestroyView.
        CalvitiaMapNotification.addListenerAndPost(onMapNotifiedListener);

        // For a new zone, the building is looked up in that zone's property. Non-empty ordered
        // floors refresh the selector and show it, and an empty list hides the selector. The
        // selector then moves to the zone's floor, and any exception from that update is only
        // logged.
        mViewModel.getZoneLiveData().observe(getViewLifecycleOwner(), z -> {
            if (z != null) {
                int bId = z.getBuildingId();
                CoreApi.PropertyManager propMngr = coreApi.propertyManager();
                PropertyInfo propInfo = propMngr.getInfo(z.getPropertyId());
                if (propInfo != null) {
                    BuildingInfo bInfo = propInfo.getBuildingInfos().get(bId);
                    if (bInfo != null) {
                        List<FloorInfo> orderedFloorInfos = bInfo.getOrderedFloorInfos();
                        FloorInfo defFloor = bInfo.getDefaultFloor();
                        if (!orderedFloorInfos.isEmpty()) {
                            if (floorSelectorManager != null) {
                                floorSelectorManager.setFloors(orderedFloorInfos, defFloor);
                            }
                            mBinding.layoutFloorChanger.floorSelectorParent.setVisibility(View.VISIBLE);
                        } else {
                            mBinding.layoutFloorChanger.floorSelectorParent.setVisibility(View.GONE);
                        }

                        FloorInfo fInfo = bInfo.getFloorInfo(z.getFloorId());

                        try {
                            if (fInfo != null) {
                                if (floorSelectorManager != null) {
                                    floorSelectorManager.updateCurrentFloor(fInfo);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        });

        // False makes the button INVISIBLE, not GONE, so it keeps its space in the layout.
        mViewModel.getShowAssistedPositioningBtn().observe(getViewLifecycleOwner(), flag -> {
            if (flag == null) {
                return;
            }

            if (flag) {
                mBinding.assistedPositioningBtn.setVisibility(View.VISIBLE);
            } else {
                mBinding.assistedPositioningBtn.setVisibility(View.INVISIBLE);
            }
        });

        // The flag is read once, when setupObservers runs, so changing it later has no effect on
        // an existing view. Each click also closes the floor selector through emptyClick.
        if (MapParams.allowAutomatedClickProcessing.get()) {
            mViewModel.getMapClickEvents().observe(getViewLifecycleOwner(), mapClickEvent -> {
                if (mapClickEvent != null) {
                    mViewModel.handleMapClickEvents(mapClickEvent);

                    if (floorSelectorManager != null) {
                        floorSelectorManager.emptyClick();
                    }
                }
            });
        }

        // The progress bar is hidden after every message event, including one whose message is
        // null.
        mViewModel.getMessageToShow().observe(getViewLifecycleOwner(), s -> {
            if (s == null) {
                return;
            }
            String message = s.get();
            if (message != null) {
                toast(message);
            }
            hideProgressBar();
        });

        // The dialog receives this fragment as its listener. navigateClosestLocationClicked and
        // onViewClicked handle what the user picks in it.
        mViewModel.getMultiLocationLiveData().observe(getViewLifecycleOwner(), result -> {
            if (result != null) {
                MultiLocationsSearchableDialogFragment.newInstance(result.getSearchEntity(), mapUiApi, this)
                        .show(getChildFragmentManager(), MultiLocationsSearchableDialogFragment.TAG);
            }
        });

        ((CalvitiaCoreApi) coreApi).assistedPositioning().setSelectNearbyEntityListCallback(new SelectNearbyEntityListCallback(getViewLifecycleOwner()) {
            // Receives nearby-entity lists pushed by assisted positioning, and ignores null. Like
            // the pick-a-place tap, it shows the chooser dialog when possible and otherwise falls
            // back to picking a point on the map.
            @Override
            public void selectNearByEntity(SelectNearbyEntityList selectNearbyEntityList) {
                if (selectNearbyEntityList == null) {
                    return;
                }

                boolean processed = processSelectNearbyEntityListEvent(selectNearbyEntityList);
                if (!processed) {
                    processPickAPlaceOnMap();
                }
            }
        });

        // Stop index 0 opens the search as the starting point. Any other index opens it as the
        // destination for that itinerary position.
        mViewModel.getShowChooseDestinationSearchDialogLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            Integer itineraryStop = event.get();
            if (itineraryStop != null) {
                if (itineraryStop == 0) {
                    showOverlaySearchFragment(true, itineraryStop);
                } else {
                    showOverlaySearchFragment(false, itineraryStop);
                }
            }
        });

        // Route options open only when the itinerary feature flag is on as well.
        mViewModel.getShowRouteOptionsLiveData().observe(getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            boolean routingOptions = event.get();

            if (routingOptions && UiParams.enableItinerary.get()) {
                RouteOptionsBSDialogFragment bottomSheetDialogFragment =
                        new RouteOptionsBSDialogFragment();
                bottomSheetDialogFragment.show(getChildFragmentManager(), RouteOptionsBSDialogFragment.TAG);
            }
        });

        // Only shows or hides the pins already in tagMapPins, without fetching the tags again.
        mViewModel.getTagsMapPinsVisibilityLiveData().observe(getViewLifecycleOwner(), visible -> {
            if (visible != null) {
                tagMapPins.forEach(mapPin -> {
                    if (visible) {
                        mapPin.show();
                    } else {
                        mapPin.hide();
                    }
                });
            }
        });


        // True fetches all stored tags and redraws their pins. False removes every tag pin.
        mViewModel.getShowTagOptionLiveData().observe(getViewLifecycleOwner(), showTagOption -> {
            if (showTagOption != null) {
                if (showTagOption) {
                    showTagPinOnMap();
                } else {
                    removeAllTagMarkers();
                }
            }
        });

        // Pins on the map follow the stored tags: a deleted tag's pin goes with it.
        mViewModel.getTagsDeletedLiveData().observe(getViewLifecycleOwner(), event -> {
            // Redraws only while pins are on the map, so deleting a tag does not make hidden pins
            // appear.
            if (event != null && event.get() && !tagMapPins.isEmpty()) {
                showTagPinOnMap();
            }
        });

        mViewModel.getZoneChangeConfirmationLiveData().observe(getViewLifecycleOwner(), this::showNewZoneConfirmation);

        // Before the tags list opens, routes are cleared, which needs a selected location. The
        // floor selector and the tags button are shown, and the speech toggle is removed.
        mViewModel.getShowTagsLiveData().observe(this.getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            boolean eventPeeked = event.get();

            if (eventPeeked) {

                hideProgressBar();
                clearRoutes();
                mBinding.layoutFloorChanger.floorSelectorParent.setVisibility(View.VISIBLE);
                if (UiParams.enableTagUI.get()) {
                    mBinding.mapTags.setVisibility(View.VISIBLE);
                }
                mBinding.speechChkBox.setVisibility(View.GONE);

                showFragmentInBottomSheet(TagsListFragment.newInstance(selectedPropertyId, new MapFragment$2(this)), TagsListFragment.TAG, true);

            }
        });

        // Uses the current custom-tag display value to draw or remove all tag pins.
        mViewModel.getCustomTagEvent().observe(this.getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            boolean customTag = event.get();

            if (customTag) {
                Boolean showEvent = mViewModel.getCustomTagDisplay().getValue();
                if (showEvent) {
                    showTagPinOnMap();
                } else {
                    removeAllTagMarkers();
                }
            }
        });

        // Runs the whole create-tag flow: pick a point, pop the chooser, open the creation dialog,
        // create the tag, then show its detail sheet. The detail sheet draws the pins while it is
        // alive and removes them when it is destroyed, unless the tag option is on. A null point
        // ends the flow.
        mViewModel.getShowCreateTagLiveData().observe(this.getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }

            boolean eventPeeked = event.get();

            if (eventPeeked) {

                showChooseUserPosition(new ChooseUserPositionFragment.Listener() {
                    @Override
                    public void onUserPositionSet(@Nullable MercatorZone mercatorZone) {
                        if (mercatorZone == null) {
                            return;
                        }
                        // Pops the chooser entry before the creation dialog opens, so the dialog
                        // is shown over the map and not over the chooser.
                        getChildFragmentManager().popBackStackImmediate();
                        TagCreationDialogFragment dialogFragment = TagCreationDialogFragment.newInstance(mercatorZone);
                        dialogFragment.setListener(tagInfo -> {
                            mViewModel.createCustomTag(tagInfo, mercatorZone, tag -> {

                                TagDetailFragment fragment = TagDetailFragment.newInstance(tag, new TagDetailFragment.Listener() {
                                    @Override
                                    public void onTagDetailFragmentCreated() {
                                        showTagPinOnMap();
                                    }

                                    @Override
                                    public void onTagDetailFragmentDestroyed() {

                                        Boolean showEvent = mViewModel.getShowTagOptionLiveData().getValue();
                                        if (showEvent == null || !showEvent) {
                                            removeAllTagMarkers();
                                        }
                                    }

                                    @Override
                                    public void editTag(@Nullable Tag tag) {
                                        if (tag != null) {
                                            mViewModel.showEditTag(tag);
                                        }
                                    }

                                    @Override
                                    public void deleteTag(@Nullable Tag tag) {
                                        mViewModel.deleteTag(tag);
                                    }
                                });
                                showFragmentInBottomSheet(fragment, TagDetailFragment.TAG, true);
                            });
                        });
                        dialogFragment.show(getChildFragmentManager(), TagCreationDialogFragment.TAG);
                    }

                    @Override
                    public void onCancel() {
                        getChildFragmentManager().popBackStackImmediate();
                    }
                });
            }
        });

        // Reopens the creation dialog filled from the existing tag. The update completion is
        // empty, so no view is refreshed from here.
        mViewModel.getShowEditTagLiveData().observe(this.getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            Tag tag = event.get();

            if (tag != null) {
                TagCreationDialogFragment dialogFragment = TagCreationDialogFragment.newInstance(tag, (tagInfo) -> {
                    // update tag
                    mViewModel.updateCustomTag(tagInfo, tag1 -> {
                    });
                });

                dialogFragment.show(getChildFragmentManager(), TagCreationDialogFragment.TAG);
            }
        });

        // Shows the overlay detail and switches the map to the overlay's building and floor.
        mViewModel.getShowMapOverlayItemDetailLiveData()
                .observe(getViewLifecycleOwner(), event -> {
                    if (event == null) {
                        return;
                    }

                    MapOverlayItem mapOverlayItem = event.get();
                    if (mapOverlayItem == null) {
                        return;
                    }
                    showMapOverlayDetailBottomSheet(mapOverlayItem);
                    mapUiApi.getMapApi().switchFloor(mapOverlayItem.getBuildingId(), mapOverlayItem.getFloorId());
                });

        // Switches the floor only for a floor id of 0 or more. Tags without a floor open their
        // detail at the current floor.
        mViewModel.getShowTagDetailLiveData().observe(this.getViewLifecycleOwner(), event -> {
            if (event == null) {
                return;
            }
            Tag tag = event.get();
            if (tag != null) {
                if (tag.getFloorId() >= 0) {
                    mapApi.switchFloor(tag.getBuildingId(), tag.getFloorId());
                }
                showTagDetailBottomSheet(tag);
            }
        });

        // Kept in a field so that onDestroyView can remove this same instance.
        mapApi.addMapSelectionChangeListener(mapSelectionChangeListener = new MapSelectionChangeListener() {
            @Override
            public void onPropertySelectionChange(int propertyId, int buildingId) {
                if (propertyInfoFragment != null) {
                    propertyInfoFragment.updateWithPropertyInfo(getPropertyName(propertyId));
                }
            }

            // A building change builds the floor selector again from the new building's floors,
            // but only while a view exists, because the selector uses view-bound widgets. The
            // property strip then shows that building's default floor name.
            @Override
            public void onBuildingSelectionChange(int propertyId, int buildingId, int prevBuildingId) {
                CoreApi.PropertyManager propertyManager = coreApi.propertyManager();
                Optional<BuildingInfo> buildingInfo = propertyManager
                        .getInfoOptional(propertyId).flatMap(propertyInfo -> {
                            return propertyInfo.getBuildingInfoOptional(buildingId);
                        });
                buildingInfo.ifPresent(this::initFloorSelector);

                if (propertyInfoFragment != null) {
                    String propertyName = getPropertyName(propertyId);
                    String buildingName = getBuildingName(buildingId);
                    propertyInfoFragment.updateWithFloorInfo(propertyName, buildingName, getDefaultFloorName(buildingId));
                }
            }

            private void initFloorSelector(BuildingInfo buildingInfo) {
                if (getView() != null) {
                    initFloorSelectorManager(buildingInfo);
                }
            }

            // A floor change creates the selector if it has not been built yet, then marks the
            // floor. The strip shows the short floor name, or the long one when the short one is
            // empty. Any exception is logged and does not propagate.
            @Override
            public void onFloorSelectionChange(int propertyId, final int buildingId, final int floorId) {
                try {
                    BuildingInfo buildingInfo = coreApi.buildingManager().getBuildingInfo(buildingId);

                    if (floorSelectorManager == null) {
                        initFloorSelectorManager(buildingInfo);
                    }

                    if (floorSelectorManager != null) {

                        floorSelectorManager.updateCurrentFloor(floorId);
                    }

                    if (propertyInfoFragment != null) {
                        String propertyName = getPropertyName(propertyId);
                        String buildingName = getBuildingName(buildingId);

                        String floorName = "";
                        if (buildingInfo != null) {
                            FloorInfo floorInfo = buildingInfo.getFloorInfo(floorId);
                            if (floorInfo != null) {
                                floorName = !TextUtils.isEmpty(floorInfo.getShortName()) ? floorInfo.getShortName() : floorInfo.getLongName();
                            }
                        }

                        propertyInfoFragment.updateWithFloorInfo(propertyName, buildingName, floorName);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onEntitySelectionChange(Entity entity) {

            }
        });

    }

    /**
     * Prefers the long name and uses the short one when the long one is empty. Returns "" for an
     * unknown property.
     */
    private String getPropertyName(int propertyId) {
        String propertyName = "";
        CoreApi.PropertyManager propertyManager = coreApi.propertyManager();
        PropertyInfo propertyInfo = propertyManager.getInfo(propertyId);


        if (propertyInfo != null) {
            if (!TextUtils.isEmpty(propertyInfo.getLongName())) {
                propertyName = propertyInfo.getLongName();
            } else {
                propertyName = propertyInfo.getShortName();
            }
        } else {
            propertyName = "";
        }
        return propertyName;
    }

    /**
     * Same order as getPropertyName: long name first, then short name, and "" for an unknown
     * building.
     */
    private String getBuildingName(int buildingId) {
        String buildingName = "";
        CoreApi.BuildingManager manager = coreApi.buildingManager();
        BuildingInfo buildingInfo = manager.getBuildingInfo(buildingId);

        if (buildingInfo != null) {
            if (!TextUtils.isEmpty(buildingInfo.getLongName())) {
                buildingName = buildingInfo.getLongName();
            } else {
                buildingName = buildingInfo.getShortName();
            }
        }
        return buildingName;
    }

    /**
     * Prefers the short floor name here, the opposite of the property and building helpers.
     * Returns "" when the building or its default floor is unknown.
     */
    private String getDefaultFloorName(int buildingId) {
        String floorName = "";
        CoreApi.BuildingManager manager = coreApi.buildingManager();
        BuildingInfo buildingInfo = manager.getBuildingInfo(buildingId);

        if (buildingInfo != null) {
            FloorInfo floorInfo = buildingInfo.getDefaultFloor();
            if (floorInfo != null) {
                if (!TextUtils.isEmpty(floorInfo.getShortName())) {
                    floorName = floorInfo.getShortName();
                } else {
                    floorName = floorInfo.getLongName();
                }
            }
        }
        return floorName;
    }


    /**
     * Replaces any existing manager. Picking a floor in the selector stops following the user and
     * switches the map to that floor. The first floor is the map's current floor layer when its id
     * is above 0 and the building knows it, and the default floor otherwise. For example, current
     * layer 4 that is missing from the building, or current layer 0, both give the default floor.
     */
    private void initFloorSelectorManager(BuildingInfo buildingInfo) {
        if (buildingInfo == null) {
            return;
        }

        floorSelectorManager = new FloorSelectorManager(mBinding.getRoot().getContext(), getViewLifecycleOwner(),
                mBinding.layoutFloorChanger.grpFloorSelector,
                mBinding.layoutFloorChanger.floorChangerUp,
                mBinding.layoutFloorChanger.floorChangerDown,
                mBinding.layoutFloorChanger.floorSelectorParent, (oldFl, newFl) -> {
            if (mViewModel != null) {
                mapApi.setCameraFollowUser(false);
                mapApi.switchFloor(newFl.getBuildingId(), newFl.getFloorId());
            }
        });
        int curFloor = -1;
        BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingInfo.getBuildingId());
        if (buildingLayers != null) {
            FloorLayer floorLayer = buildingLayers.getCurFloorLayer();
            if (floorLayer != null) {
                curFloor = floorLayer.getFloorId();
            }
        }
        final FloorInfo floorInfo = curFloor > 0 ?
                buildingInfo.getFloorInfos().getOrDefault(curFloor, buildingInfo.getDefaultFloor()) :
                buildingInfo.getDefaultFloor();
        floorSelectorManager.setFloors(buildingInfo.getOrderedFloorInfos(), floorInfo);
    }

    /**
     * Clears the old pins first, so calling it again does not draw duplicates. Each tag starts
     * from the green icon and size -1. A custom icon is used only when its id is not -1 and the
     * drawable resolves, and an exception there keeps the default. A pin is stored only if it
     * could be placed. The atomic holders are there because the lambda can only capture
     * effectively final variables.
     */
    private void addTagsMapPinMarkers(List<Tag> tags) {
        removeAllTagMarkers();
        AtomicInteger tagIcon = new AtomicInteger(R.drawable.ic_location_green);
        AtomicReference<Float> iconSize = new AtomicReference<>((float) -1);
        tags.forEach(tag -> {
            // Each tag starts from the default icon
            tagIcon.set(R.drawable.ic_location_green);
            iconSize.set((float) -1);

            try {
                if (tag.getTagIcon() != -1 &&
                        null != context.getDrawable(tag.getTagIcon())) {
                    tagIcon.set(tag.getTagIcon());
                    iconSize.set(tag.getTagIconSize());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            MapPin pin = new MapPin(tagIcon.get(),
                    iconSize.get(),
                    (CalvitiaMapApi) mapApi);
            boolean success = pin.setPinToMapPos(tag.toMercatorZone());
            if (success) {
                tagMapPins.add(pin);
            }
        });
    }

    /**
     * Removes every pin from the map, then empties the set, so stale pins are not shown or hidden
     * later.
     */
    final void removeAllTagMarkers() {
        tagMapPins.forEach(mapPin -> {
            mapPin.removePin();
        });
        tagMapPins.clear();
    }

    /**
     * Fetches all stored tags and redraws every pin from them. A null result leaves the current
     * pins unchanged.
     */
    final void showTagPinOnMap() {
        TagsRepository repository = TagsRepository.getInstance(getContext());
        repository.fetchTags((tags) -> {
            if (tags == null) {
                return;
            }
            addTagsMapPinMarkers(tags);
        });
    }

    /**
     * Asks the user to confirm a floor change. It returns without any response unless both zones
     * exist, the selected building knows both floors and the new floor has a long name. The
     * direction compares floor numbers: previous 1 and new 3 gives "up", and equal numbers give an
     * empty direction.
     */
    private void showNewZoneConfirmation(final ZoneChangeConfirmation zoneChangeConfirmation) {
        if (zoneChangeConfirmation == null) {
            return;
        }
        ZoneChangeConfirmationRequest request = zoneChangeConfirmation.getRequest();
        final Zone prevZone = request.getPrevZone();
        final Zone newZone = request.getNewZone();
        if (prevZone == null || newZone == null) {
            return;
        }
        BuildingData buildingData = mViewModel.getSelectedLocationBuildingData();
        BuildingInfo buildingInfo = buildingData != null
                ? buildingData.getBuildingInfo() : null;
        FloorInfo floorInfo = buildingInfo != null
                ? buildingInfo.getFloorInfo(newZone.getFloorId()) : null;
        String newFloorName = floorInfo != null
                ? floorInfo.getLongName() : "";
        FloorInfo prevFloor = buildingInfo != null
                ? buildingInfo.getFloorInfo(prevZone.getFloorId()) : null;

        if (prevFloor == null || floorInfo == null) {
            return;
        }
        String direction = "";
        if (floorInfo.getFloorNumber() > prevFloor.getFloorNumber()) {
            direction = getString(R.string.up);
        } else if (floorInfo.getFloorNumber() < prevFloor.getFloorNumber()) {
            direction = getString(R.string.down);
        }
        if (newFloorName == null || newFloorName.isEmpty()) {
            return;
        }
        String message = getString(R.string.change_floor_question, direction, newFloorName);
        TimerConfirmationFragment timerConfirmationFragment = TimerConfirmationFragment
                .newInstance(message, getString(R.string.yes), getString(R.string.no));
        // Yes sends the new zone as confirmed. A timeout sends the new zone as timer-elapsed. No
        // sends the previous zone as timer-elapsed.
        timerConfirmationFragment.setListener(new TimerConfirmationFragment.Listener() {
            @Override
            public void onResponsePositive() {
                ZoneChangeConfirmationResponse response = new ZoneChangeConfirmationResponse();
                response.setConfirmedZone(newZone);
                zoneChangeConfirmation.sendResponse(response);
            }

            @Override
            public void onResponseTimeoutPositive() {
                ZoneChangeConfirmationResponse response = new ZoneChangeConfirmationResponse();
                response.setTimerElapsedZone(newZone);
                zoneChangeConfirmation.sendResponse(response);
            }

            @Override
            public void onResponseNegative() {
                ZoneChangeConfirmationResponse response = new ZoneChangeConfirmationResponse();
                response.setTimerElapsedZone(prevZone);
                zoneChangeConfirmation.sendResponse(response);
            }
        });
        timerConfirmationFragment.show(getChildFragmentManager(), TimerConfirmationFragment.TAG);
    }

    /**
     * The floors come from the building of the selected location. Without one, no dialog opens. A
     * picked floor goes to assisted positioning first and then to the map.
     */
    private void showChooseFloorDialog() {
        // If the dialog was created and is still visible then return
        if (floorChooserDialog != null
                && floorChooserDialog.getDialog() != null
                && floorChooserDialog.getDialog().isShowing()) {
            return;
        }
        SelectedLocation selectedLocation = mapApi.getSelectedLocation();
        BuildingData buildingData = selectedLocation != null
                ? selectedLocation.getBuildingData() : null;
        BuildingInfo buildingInfo = buildingData != null
                ? buildingData.getBuildingInfo()
                : null;
        Map<Integer, FloorInfo> floorInfos = buildingInfo != null
                ? buildingInfo.getFloorInfos()
                : null;
        if (floorInfos == null) {
            return;
        }
        floorChooserDialog = FloorChooserDialog.newInstance(floorInfos, checkedFloor -> {
            processAssistPosFloorChange(checkedFloor);
            mapApi.switchFloor(checkedFloor.getBuildingId(), checkedFloor.getFloorId());
        });
        floorChooserDialog.show(getChildFragmentManager(), FloorChooserDialog.TAG);
    }

    /**
     * Converts the native distance vector to Java objects and then to chooser rows. It returns
     * false for null, empty, or fewer than ten rows, and the caller then falls back to picking on
     * the map. When a chooser is already showing, no new one is created and its rows are not
     * replaced, but true is still returned.
     */
    private boolean processSelectNearbyEntityListEvent(SelectNearbyEntityList selectNearbyEntityList) {
        if (selectNearbyEntityList == null) {
            return false;
        }

        EntityZoneDistanceVector entityZoneDistanceVector = selectNearbyEntityList.getEntityZoneDistances();

        if (entityZoneDistanceVector == null || entityZoneDistanceVector.isEmpty()) {
            return false;
        }
        List<EntityZoneDistance> entityZoneDistances = entityZoneDistanceVector.stream().map(cppEntityZoneDistance -> new EntityZoneDistance(cppEntityZoneDistance)).collect(Collectors.toList());
        List<LocationChooserModel> locations = LocationChooserDialog.from(entityZoneDistances, coreApi);
        if (locations == null || locations.size() < 10) {
            return false;
        }

        LocationChooserDialog dialog = (LocationChooserDialog) getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG);
        if (dialog == null) {
            dialog = LocationChooserDialog.newInstance(coreApi, null, new LocationChooserDialog.EventListener() {
                @Override
                public void onLocationSelected(EntityZone entityZone) {
                    ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedNearbyEntity(entityZone);
                }

                @Override
                public void onSelectLocationManually() {
                    processPickAPlaceOnMap();
                }
            });
            dialog.setLocations(locations);
            dialog.show(getChildFragmentManager(), LocationChooserDialog.TAG);
        }

        return true;
    }

    private void handleMapStatusChanges(MapStatus status) {
        if (status == null) {
            return;
        }
        if (floorSelectorManager != null) {
            floorSelectorManager.emptyClick();
        }
    }

    /**
     * Decides whether the map opens with the property list or ready for use. The list is posted
     * after 500 ms when neither UiParams nor the map has a selected property and the list feature
     * is on. Otherwise both sheets are hidden, routes are cleared and the map controls are shown.
     */
    private void setupInitialViews() {
        if (!SdkPermissionsWrapper.getInstance(context).isPositioning()) {
            SdkPermissionsWrapper.getInstance(context).isRouting();
        }

        boolean intentPropertySelected = !UiParams.showPropertyListOnMapLaunch;

        boolean mapPropertySelected = mapApi.getSelectedLocation() != null && mapApi.getSelectedLocation().isPropertySelected();

        // The property strip's callback opens the itinerary through the view model.
        propertyInfoFragment = PropertyInfoFragment.newInstance(() -> mViewModel.showItinerary());

        getChildFragmentManager().beginTransaction()
                .replace(R.id.propertyInfoContainer, propertyInfoFragment, PropertyInfoFragment.TAG)
                .commit();

        if (!intentPropertySelected && !mapPropertySelected) {
            if (UiParams.enablePropertyListSelection.get()) {
                new Handler().postDelayed(() -> showPropertyList(true), 500);
            }
        } else {
            hideProgressBar();
            clearRoutes();
            setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
            setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
            if (UiParams.enableTagUI.get()) {
                mBinding.mapTags.setVisibility(View.VISIBLE);
            }
            if (UiParams.enablePropertyListSelection.get()) {
                mBinding.ibGotoPropertyList.setVisibility(View.VISIBLE);
            }
            mBinding.layoutFloorChanger.floorSelectorParent.setVisibility(View.VISIBLE);
            mBinding.ibMapOptions.setVisibility(View.VISIBLE);
            mBinding.speechChkBox.setVisibility(View.GONE);
        }

        // Without a selected location, the strip keeps whatever it shows until a selection change
        // updates it.
        SelectedLocation selectedLocation = mapApi.getSelectedLocation();
        if (selectedLocation != null) {
            int propertyId = selectedLocation.getPropertyId();
            String propertyName = getPropertyName(propertyId);

            int buildingId = selectedLocation.getBuildingId();
            String buildingName = getBuildingName(buildingId);

            propertyInfoFragment.updateWithBuildingInfo(propertyName, buildingName);
        }
    }

    /**
     * Records both sheet states before the preview opens, so that closing it can put them back.
     * The listener hides four controls while the preview lives, restores their saved visibility
     * afterwards and then clears routes. The Back callback is disabled, so Back pops the preview
     * from the child back stack.
     */
    public void showRoutePreviewFragment(RoutingResponse routingResponse) {
        hideProgressBar();

        final int bottomSheetBehaviorState = defaultBottomSheetBehavior.getState();
        final int entityDetailBottomSheetBehaviorState = entityDetailBottomSheetBehavior.getState();

        RoutePreviewFragment fragment = RoutePreviewFragment.newInstance(routingResponse, new RoutePreviewFragment.Listener() {

            private int savedSpeechVisibility;
            private int savedMapTagsVisibility;
            private int savedMapOptionsVisibility;
            private int savedAssistedVisibility;

            @Override
            public void onRoutePreviewCreated() {
                savedSpeechVisibility = mBinding.speechChkBox.getVisibility();
                mBinding.speechChkBox.setVisibility(View.GONE);
                savedMapTagsVisibility = mBinding.mapTags.getVisibility();
                mBinding.mapTags.setVisibility(View.GONE);
                savedMapOptionsVisibility = mBinding.ibMapOptions.getVisibility();
                mBinding.ibMapOptions.setVisibility(View.GONE);
                savedAssistedVisibility = mBinding.assistedPositioningBtn.getVisibility();
                mBinding.assistedPositioningBtn.setVisibility(View.GONE);

                setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
                setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onRoutePreviewDestroyed() {
                mBinding.speechChkBox.setVisibility(savedSpeechVisibility);
                mBinding.mapTags.setVisibility(savedMapTagsVisibility);
                mBinding.ibMapOptions.setVisibility(savedMapOptionsVisibility);
                mBinding.assistedPositioningBtn.setVisibility(savedAssistedVisibility);

                setBottomSheetBehaviorState(defaultBottomSheetBehavior, bottomSheetBehaviorState);
                setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, entityDetailBottomSheetBehaviorState);

                clearRoutes();
            }
        });

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fullScreenOverlayContainer,
                        fragment, RoutePreviewFragment.TAG)
                .show(fragment)
                .addToBackStack(RoutePreviewFragment.TAG)
                .commit();

        onBackPressedCallback.setEnabled(false);
        mBinding.speechChkBox.setVisibility(View.GONE);

        // Adjust the floor selection view
        mBinding.layoutFloorChanger.floorSelectorParent.setVisibility(View.VISIBLE);
        if (null != floorSelectorManager) {
            floorSelectorManager.showChangerButtonsByParent(floorSelectorManager.getCurrentFloor());
        }

        // The default sheet is collapsed after the commit, while the preview's own listener hides
        // both sheets once it is created.
        setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * The search dialog uses the parent manager, not the child manager. The search button passes
     * -1 as the position.
     */
    public void showOverlaySearchFragment(boolean isStartingPoint, int arraylistPos) {
        SearchDialogFragment.newInstance(selectedPropertyId, isStartingPoint, arraylistPos)
                .show(this.getParentFragmentManager(), SearchDialogFragment.TAG);
    }

    /**
     * When resumed, the detail selects the overlay position and may send one zoom update. If the
     * first and last zoom entries both exist, the value of the one with the higher fillOpacity is
     * used, with the last one winning a tie. For example, first (opacity 0.2, value 15) and last
     * (0.8, 18) gives 18, and a single entry gives its own value. The other two branches apply
     * only when one end is null.
     */
    private void showMapOverlayDetailBottomSheet(MapOverlayItem mapOverlayItem) {
        MapOverlayDetailFragment overlayDetailFragment = MapOverlayDetailFragment.newInstance(mapOverlayItem, new MapOverlayDetailFragment.Listener() {
            @Override
            public void onResume() {
                MercatorZone.Builder builder = new MercatorZone.Builder();
                MercatorZone mz = builder.setMercator(mapOverlayItem.getPosition()).
                        setZone(new Zone(mapOverlayItem.getPropertyId(), mapOverlayItem.getBuildingId(), mapOverlayItem.getFloorId())).build();
                mapApi.selectMapPositionLocation(mz);
                MapOverlayResponseItem item = mapOverlayItem.getMapOverlayResponseItem();
                if (item != null) {
                    MapOverlayResponseItem.DynamicOverlaySettings dynamicOverlaySettings = item.dynamicOverlaySettings;
                    List<UpdateMapViewEvent> updateMapViewEventList = new ArrayList<>();
                    UpdateMapViewEvent updateMapViewEvent = null;
                    if (dynamicOverlaySettings.zoomLevels != null && !dynamicOverlaySettings.zoomLevels.isEmpty()) {
                        MapOverlayResponseItem.DynamicOverlaySettings.Zoom firstZoom = dynamicOverlaySettings.zoomLevels.get(0);
                        MapOverlayResponseItem.DynamicOverlaySettings.Zoom lastZoom = dynamicOverlaySettings.zoomLevels.get(dynamicOverlaySettings.zoomLevels.size() - 1);
                        // fillOpacity picks the zoom level to apply: the one with the larger opacity,
                        // or a single one whose opacity is greater than zero
                        if (firstZoom != null && lastZoom != null) {
                            float value = firstZoom.fillOpacity > lastZoom.fillOpacity ? firstZoom.value : lastZoom.value;
                            updateMapViewEvent = new UpdateMapViewEvent((short) 1, value);
                        } else if (firstZoom != null && firstZoom.fillOpacity > 0) {
                            updateMapViewEvent = new UpdateMapViewEvent((short) 1, firstZoom.value);
                        } else if (lastZoom != null && lastZoom.fillOpacity > 0) {
                            updateMapViewEvent = new UpdateMapViewEvent((short) 1, lastZoom.value);
                        }
                    }
                    if (updateMapViewEvent != null) {
                        updateMapViewEventList.add(updateMapViewEvent);
                        UpdateMapEvent updateMapEvent = new UpdateMapEvent();
                        updateMapEvent.setUpdateMapViewEvents(updateMapViewEventList);
                        mapUiApi.getMapApi().onUpdateMapEvent(updateMapEvent);
                    }

                }

            }

            // Clears the map position selection when the detail fragment stops.
            @Override
            public void onStop() {
                mapApi.selectMapPositionLocation(null);
            }
        });
        showFragmentInBottomSheet(overlayDetailFragment, MapOverlayDetailFragment.TAG, true);
    }

    /**
     * Wires the tag detail sheet: pins are drawn when it is created and removed when it is
     * destroyed, unless the show-tag option is on. Edit and delete requests go to the view model.
     */
    private void showTagDetailBottomSheet(Tag tag) {
        TagDetailFragment fragment = TagDetailFragment.newInstance(tag, new TagDetailFragment.Listener() {
            @Override
            public void onTagDetailFragmentCreated() {
                showTagPinOnMap();
            }

            @Override
            public void onTagDetailFragmentDestroyed() {

                Boolean showEvent = mViewModel.getShowTagOptionLiveData().getValue();
                if (showEvent == null || !showEvent) {
                    removeAllTagMarkers();
                }
            }

            @Override
            public void editTag(@Nullable Tag tag) {
                if (tag != null) {
                    mViewModel.showEditTag(tag);
                }
            }

            @Override
            public void deleteTag(@Nullable Tag tag) {
                mViewModel.deleteTag(tag);
            }
        });
        showFragmentInBottomSheet(fragment, TagDetailFragment.TAG, true);
    }

    /**
     * Disables Back handling and hides the entity sheet first. If a fragment with the same tag is
     * already resumed, its entry and everything above it are popped, so the replacement does not
     * stack a duplicate. The default sheet is then collapsed, and it is expanded 280 ms later
     * whenever its state right after that request is not expanded.
     */
    private void showFragmentInBottomSheet(Fragment fragment, String tag, boolean addToBackStack) {
        onBackPressedCallback.setEnabled(false);
        setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragmentInQuestion = getChildFragmentManager().findFragmentByTag(tag);

        if (fragmentInQuestion != null && fragmentInQuestion.isResumed()) {
            getChildFragmentManager().popBackStackImmediate(tag,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }

        transaction.replace(R.id.map_bottom_sheet_container, fragment, tag);

        transaction.commit();

        setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_COLLAPSED);

        if (!isBottomSheetVisible()) {
            bottomSheetDelayedChangeOfState();
        }
    }

    /**
     * Hides the default sheet. When an EntityDetailFragment is already in the container, detach
     * and attach rebuild its view for the new entity without adding a back stack entry. Otherwise
     * a new one is added under its tag, and the Back handler later pops that entry.
     */
    protected void showEntitySelectedBottomSheet(Entity selectedEntity) {
        setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        Fragment fragmentInQuestion = getChildFragmentManager().findFragmentById(R.id.selectedEntityFragmentContainer);

        if (fragmentInQuestion instanceof EntityDetailFragment) {
            transaction.detach(fragmentInQuestion).attach(fragmentInQuestion);
        } else {
            transaction.addToBackStack(EntityDetailFragment.TAG);
            transaction.replace(R.id.selectedEntityFragmentContainer,
                    EntityDetailFragment.newInstance(), EntityDetailFragment.TAG);
        }

        transaction.commit();

        // Show the entity detail sheet collapsed
        collapseEntityDetailView();

        onBackPressedCallback.setEnabled(true);
    }

    /**
     * Expands only from a non-expanded state and enables Back, so the next Back press collapses
     * the sheet again.
     */
    protected void expandEntitySelectionBottomSheet() {
        if (null != entityDetailBottomSheetBehavior
                && entityDetailBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_EXPANDED);
            onBackPressedCallback.setEnabled(true);
        }
    }

    public void doTestForTags() {
    }


    /**
     * Shows or removes the fixed center pin used while the user chooses a map position.
     */
    @Override
    public void showCenterMercatorPin(boolean shouldShow) {
        if (shouldShow) {
            mBinding.chooseMercatorPin.setVisibility(View.VISIBLE);

        } else {
            mBinding.chooseMercatorPin.setVisibility(View.GONE);
        }
    }

    // Retry counter and limit for showing and dismissing the property list
    int propertyListRetries = 0;
    /**
     * With a limit of 10, a failing show is posted again at most nine times (counts 1 to 9),
     * because the counter is incremented before the comparison.
     */
    final int retryLimit = 10;

    /**
     * Adds the full-screen property list to the back stack. The list is dismissed when the user
     * selects a property, or, for a launch-time call with no current user zone, when positioning
     * detects a property and the map renders it. An IllegalStateException from the transaction
     * makes the whole method post itself again until the retry limit is reached.
     */
    private void showPropertyList(boolean selectFromLaunchPosition) {
        try {

            final SimplePropertyListFragment fragment = new SimplePropertyListFragment();
            if (mViewModel != null) {
                fragment.setItineraryManager(mViewModel.getItineraryManager());
            }
            // Pops the property list off the back stack, retrying on IllegalStateException
            final Runnable popBackStackRunnable = new Runnable() {
                @Override
                public void run() {
                    // Pops the list entry and everything above it. If the pop fails with
                    // IllegalStateException, the same runnable is posted again, sharing the retry
                    // counter with showPropertyList.
                    try {
                        getChildFragmentManager()
                                .popBackStackImmediate(SimplePropertyListFragment.TAG,
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (IllegalStateException e) {
                        ErrorHelper.getError(e);
                        // Launch the popBackStack runnable again
                        propertyListRetries++;
                        if (propertyListRetries < retryLimit) {
                            new Handler(Looper.getMainLooper()).post(this);
                        }
                    } catch (Exception e) {
                        ErrorHelper.getError(e);
                    }
                }
            };
            // Dismiss the list once a property is selected
            fragment.setMapDataSelectionListener(() ->
                    new Handler(Looper.getMainLooper()).post(popBackStackRunnable));
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fullScreenOverlayContainer,
                            fragment)
                    .addToBackStack(SimplePropertyListFragment.TAG)
                    .commit();

            // Only a launch-time call with no known user zone waits for positioning to select a
            // property.
            if (selectFromLaunchPosition && coreApi.locationManager().getCurrentUserZone() == null) {
                CoreApi.LocationManager.PositionChangeListener positionChangeListener =
                        new CoreApi.LocationManager.PositionChangeListener() {
                            @Override
                            public void accept(Position position) {
                                // Property ids of 0 or below are ignored, so the listener keeps
                                // waiting.
                                if (position.getPropertyId() > 0) {
                                    // With a property detected, select and draw it,
                                    // then dismiss the property list
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            selectPropertyAndPost(position, popBackStackRunnable, this));
                                }
                            }

                            // After the property is drawn, the list is popped and this listener
                            // removes itself. A render that reports false leaves the listener in
                            // place for the next position.
                            private void selectPropertyAndPost(Position position, Runnable popBackStackRunnable, CoreApi.LocationManager.PositionChangeListener positionChangeListener) {
                                mapApi.selectPropertyAndDrawIfNeeded(position.getPropertyId(),
                                        new MapApi.DefaultSelectPropertyListener() {


                                            @Override
                                            public void onPlotted(boolean rendered, int propertyId) {
                                                super.onPlotted(rendered, propertyId);
                                                if (rendered) {
                                                    new Handler(Looper.getMainLooper()).post(
                                                            popBackStackRunnable);
                                                    coreApi.locationManager()
                                                            .removePositionChangeListener(positionChangeListener);
                                                }
                                            }
                                        });
                            }
                        };
                // Removes any earlier launch listener before adding the new one, so at most one
                // listens at a time.
                if (launchPositionChangeListener != null) {
                    coreApi.locationManager().removePositionChangeListener(launchPositionChangeListener);
                }
                coreApi.locationManager().addPositionChangeListener(positionChangeListener);
                launchPositionChangeListener = positionChangeListener;
            }
            propertyListRetries = 0;
        } catch (IllegalStateException e) {
            ErrorHelper.getError(e);
            // Retry showing the property list
            if (++propertyListRetries < retryLimit) {
                new Handler(Looper.getMainLooper()).post(() ->
                        showPropertyList(selectFromLaunchPosition));
            }
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }

    /**
     * Only the fully expanded state counts as visible. Collapsed, settling and hidden states do
     * not.
     */
    private boolean isBottomSheetVisible() {
        return defaultBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * The 280 ms delay lets the collapse request issued just before it take effect first.
     */
    private void bottomSheetDelayedChangeOfState() {
        // Expand the bottom sheet after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_EXPANDED), 280);
    }

    /**
     * Shows the speech toggle for navigation. On destroy, it removes the toggle instead of
     * restoring it, and restores the three other controls and both sheet states saved at creation.
     */
    public void showNavigatingViews() {
        mBinding.speechChkBox.setVisibility(View.VISIBLE);

        final int bottomSheetBehaviorState = defaultBottomSheetBehavior.getState();
        final int entityDetailBottomSheetBehaviorState = entityDetailBottomSheetBehavior.getState();

        final NavigationModeFragment navigationModeFragment = NavigationModeFragment.newInstance(new NavigationModeFragment.Listener() {

            private int savedMapTagsVisibility;
            private int savedMapOptionsVisibility;
            private int savedAssistedVisibility;

            @Override
            public void onNavigationModeCreated() {
                mBinding.speechChkBox.setVisibility(View.VISIBLE);
                savedMapTagsVisibility = mBinding.mapTags.getVisibility();
                mBinding.mapTags.setVisibility(View.GONE);
                savedMapOptionsVisibility = mBinding.ibMapOptions.getVisibility();
                mBinding.ibMapOptions.setVisibility(View.GONE);
                savedAssistedVisibility = mBinding.assistedPositioningBtn.getVisibility();
                mBinding.assistedPositioningBtn.setVisibility(View.GONE);

                setBottomSheetBehaviorState(defaultBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
                setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onNavigationModeDestroyed() {
                mBinding.speechChkBox.setVisibility(View.GONE);
                mBinding.mapTags.setVisibility(savedMapTagsVisibility);
                mBinding.ibMapOptions.setVisibility(savedMapOptionsVisibility);
                mBinding.assistedPositioningBtn.setVisibility(savedAssistedVisibility);

                setBottomSheetBehaviorState(defaultBottomSheetBehavior, bottomSheetBehaviorState);
                setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, entityDetailBottomSheetBehaviorState);
            }

        });
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fullScreenOverlayContainer, navigationModeFragment, NavigationModeFragment.TAG)
                .addToBackStack(NavigationModeFragment.TAG)
                .commit();

        onBackPressedCallback.setEnabled(false);
    }

    /**
     * The steps fragment is added, not replaced, so it lies over whatever is in the overlay
     * container and slides in and out from the bottom. Its back stack entry removes it on Back.
     */
    private void showRoutingStepsFragment() {
        StepsFragment stepsFragment = StepsFragment.newInstance();

        // set the ShowAlertsListener from the map and instance it on RoutingStepsFragment
        setShowAlertsListListener(stepsFragment);

        getChildFragmentManager()
                .beginTransaction()
                .addToBackStack(StepsFragment.TAG)
                .setCustomAnimations(
                        R.anim.enter_from_bottom,
                        R.anim.exit_to_bottom,
                        R.anim.enter_from_bottom,
                        R.anim.exit_to_bottom)
                .add(R.id.fullScreenOverlayContainer, stepsFragment)
                .commit();


        // postValue applies the null map status on the main thread later, not during this call.
        mViewModel.mapStatusLiveData.postValue(null);
        mViewModel.resetShowViewStepsLiveData();

        onBackPressedCallback.setEnabled(false);
    }

    protected void setShowAlertsListListener(StepsFragment stepsFragment) {
    }

    /**
     * Uses the chosen point as a start tag. If an entity is selected, it routes from the tag to
     * that entity. Otherwise, if a tag is selected, it routes from the tag to that tag. Otherwise
     * it sets the tag as the itinerary start and processes the itinerary. A null point shows an
     * error toast and pops the chooser.
     */
    @Override
    public void onShowChooseMercatorThenLaunchFragment(@NonNull final Class<? extends Fragment> clazz) {
        showChooseUserPosition(new ChooseUserPositionFragment.Listener() {
            private void showLocationError() {
                Toast.makeText(MapFragment.this.getContext(),
                        "An error occurred setting the location. Please try again.",
                        Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onUserPositionSet(@Nullable MercatorZone mercatorZone) {
                if (mercatorZone == null) {
                    new Handler(Looper.getMainLooper())
                            .post(() -> showLocationError());
                    getChildFragmentManager().popBackStackImmediate();
                    return;
                }
                Tag tag = new Tag("default", getString(R.string.startLocation), mercatorZone);
                tag.setSetAsStartPoint(true);
                if (mViewModel != null) {
                    if (mViewModel.getSelectedEntity() != null) {
                        List<ItineraryStop> selectedSearchItineraryStops = new ArrayList<>();
                        selectedSearchItineraryStops.add(ItineraryStop.createFromTag(tag));
                        selectedSearchItineraryStops.add(ItineraryStop.createFromSearchEntity(mViewModel.getSelectedEntity().getSearchEntity()));
                        mViewModel.requestRouting(selectedSearchItineraryStops, null);
                    } else if (mViewModel.getSelectedTag() != null) {
                        List<ItineraryStop> selectedTagItineraryStops = new ArrayList<>();
                        selectedTagItineraryStops.add(ItineraryStop.createFromTag(tag));
                        selectedTagItineraryStops.add(ItineraryStop.createFromTag(mViewModel.getSelectedTag()));
                        mViewModel.requestRouting(selectedTagItineraryStops, null);

                    } else {
                        mViewModel.setStartTagToItinerary(tag);
                        mViewModel.processItineraryNavigationRequest();
                    }
                }
                getChildFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onCancel() {
                getChildFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * Posted to the main looper and skipped when the view is gone. The message is the plural form
     * for the number of alerts. The show-alerts button is added only for a non-empty list.
     */
    @Override
    public void showErrorDialogDueToBlockingAlerts(final List<String> alertsIdsList) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                return;
            }

            String title = getString(R.string.err_routing_alert);
            String message = getResources().getQuantityString(R.plurals.err_routing_dialog_alert_blocking_route_message, alertsIdsList.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.close, (dialog, which) ->
                            dialog.dismiss());
            if (alertsIdsList != null && !alertsIdsList.isEmpty()) {
                builder.setNegativeButton(R.string.show_alerts, (dialog, which) ->
                        showAlertsList(alertsIdsList));
            }
            builder.show();
        });
    }

    /**
     * Posted and checked against the view like the dialog above. A null or empty message is
     * replaced by the default text.
     */
    @Override
    public void showMiscellaneousErrorDialog(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                return;
            }
            String title = getString(R.string.err_routing_miscellaneous);
            String defaultMessage = getString(R.string.err_routing_dialog_miscellaneous_error_message);
            new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setTitle(title)
                    .setMessage(TextUtils.isEmpty(message) ? defaultMessage : message)
                    .setPositiveButton(R.string.close, (dialog, which) ->
                            dialog.dismiss())
                    .show();
        });
    }

    /**
     * Saves the visibility of six controls, hides them, then posts the chooser so it is added
     * after the current work. Set and cancel both restore the saved visibility before calling the
     * caller's listener. Popping the chooser is left to that listener.
     */
    private void showChooseUserPosition(ChooseUserPositionFragment.Listener listener) {
        final int speechVisibility = mBinding.speechChkBox.getVisibility();
        final int mapOptionsVisibility = mBinding.ibMapOptions.getVisibility();
        final int mapTagsVisibility = mBinding.mapTags.getVisibility();
        final int assistedPositioningVisibility = mBinding.assistedPositioningBtn.getVisibility();
        final int btnSearchVisibility = mBinding.btnSearch.getVisibility();
        final int btnAlertsMapNewVisibility = mBinding.btnAlertsMapNew.getVisibility();

        mBinding.speechChkBox.setVisibility(View.GONE);
        mBinding.ibMapOptions.setVisibility(View.GONE);
        mBinding.mapTags.setVisibility(View.GONE);
        mBinding.assistedPositioningBtn.setVisibility(View.GONE);
        mBinding.btnSearch.setVisibility(View.GONE);
        mBinding.btnAlertsMapNew.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).post(() -> {
            ChooseUserPositionFragment fragment = ChooseUserPositionFragment.newInstance(true);
            fragment.setCallback(new ChooseUserPositionFragment.Listener() {

                @Override
                public void onUserPositionSet(@NonNull MercatorZone mercatorZone) {
                    mBinding.speechChkBox.setVisibility(speechVisibility);
                    mBinding.ibMapOptions.setVisibility(mapOptionsVisibility);
                    mBinding.mapTags.setVisibility(mapTagsVisibility);
                    mBinding.assistedPositioningBtn.setVisibility(assistedPositioningVisibility);
                    mBinding.btnSearch.setVisibility(btnSearchVisibility);
                    mBinding.btnAlertsMapNew.setVisibility(btnAlertsMapNewVisibility);
                    listener.onUserPositionSet(mercatorZone);

                }

                @Override
                public void onCancel() {
                    mBinding.speechChkBox.setVisibility(speechVisibility);
                    mBinding.ibMapOptions.setVisibility(mapOptionsVisibility);
                    mBinding.mapTags.setVisibility(mapTagsVisibility);
                    mBinding.assistedPositioningBtn.setVisibility(assistedPositioningVisibility);
                    mBinding.btnSearch.setVisibility(btnSearchVisibility);
                    mBinding.btnAlertsMapNew.setVisibility(btnAlertsMapNewVisibility);
                    listener.onCancel();
                }
            });

            showFragmentInBottomSheet(fragment, ChooseUserPositionFragment.TAG, true);
        });

    }

    /**
     * Requires a selected location, because its property id is read without a null check. It
     * clears the property's routes, then walks the native building map and clears each building's
     * routes. next() is called before getValue() on every step.
     */
    private synchronized void clearRoutes() {
        SelectedLocation selectedLocation = mapUiApi.getMapApi().getSelectedLocation();
        mapUiApi.getMapApi().clearPropertyRoutes(selectedLocation.getPropertyId());

        final PropertyInfo propertyInfo = selectedLocation.getPropertyInfo();
        if (propertyInfo != null) {
            final BuildingInfoMapIterator it = propertyInfo.getBuildingInfoMap().getIterator();
            while (it != null && it.hasNext()) {
                it.next();
                final CppBuildingInfo buildingInfo = it.getValue();
                if (buildingInfo != null) {
                    mapUiApi.getMapApi().clearBuildingRoutes(buildingInfo.getBuildingId());
                }
            }
        }
    }

    private void showProgressBar() {
        // Brought to the front so the bar draws above the overlay and sheet containers.
        mBinding.progressBar.bringToFront();
        mBinding.progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mBinding.progressBar.setVisibility(View.GONE);
    }

    private void tagStatusToastMessageHandler() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        if (tagStatusHandlerThread != null &&
                tagStatusHandlerThread.getState() != Thread.State.TERMINATED) {
            tagStatusHandlerThread.quit();
        }
        tagStatusHandlerThread = new HandlerThread("tag_status_toast_message");
        tagStatusHandlerThread.start();
        mBinding.tagSubtitle.setVisibility(View.VISIBLE);
        if (UiParams.enableTagUI.get()) {
            mBinding.tagSubtitle.setText(getString(R.string.tag_status_enabled).toUpperCase());
        } else {
            mBinding.tagSubtitle.setText(getString(R.string.tag_status_disabled).toUpperCase());
        }
        mBinding.tagSubtitle.setAnimation(fadeIn);
        Handler handler = new Handler(tagStatusHandlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(() -> {
                    if (getView() == null) {
                        return;
                    }
                    mBinding.tagSubtitle.setAnimation(fadeOut);
                    mBinding.tagSubtitle.setVisibility(View.INVISIBLE);
                });
            }
        }, 3000);
    }

    /**
     * Dismisses the dialog, then loads the entity for the chosen zone. The entity lookup reports
     * through a callback, and that callback updates the map status, records a map search analytics
     * event with the current query and tag name, and resets the multi-location data.
     */
    @Override
    public void navigateClosestLocationClicked(MultiLocationsSearchableDialogFragment fragment, String tagName, EntityZone entityZone) {
        // Hide Multi-Location dialog
        fragment.dismiss();
        // Select the chosen place
        coreApi.propertyManager().getEntity(entityZone, (nearestEntity) -> {
            mViewModel.updateMapStatusEntityNearest(nearestEntity);
            AnalyticsBundleContent content = new AnalyticsBundleContent();

            CalvitiaAnalyticsApi.getInstance()
                    .addSearchEvent("map_search", mViewModel.getmSearchQueryText(), tagName, content);
            mViewModel.resetMultiLocationLiveData();
        });

    }

    /**
     * Looks up the entity by the marker's entity id in the property data or the cached building
     * data, depending on the search entity's map data type, and logs any other type. The view
     * model is updated even with null, but the multi-location data is reset only when an entity
     * was found.
     */
    @Override
    public void onViewClicked(final EntityZone marketEntityZone, final SearchEntity searchEntity) {
        // Notify the viewModel of the entity selected
        PropertyData propertyData = mapUiApi.getMapApi().getSelectedLocation().getPropertyData();
        Entity entity = null;
        BuildingData buildingData = coreApi.buildingManager().getCachedBuildingData(searchEntity.getBuildingId());
        if (searchEntity.getMapDataType() == Common.MapDataType.PROPERTY) {
            if (null != propertyData) {
                entity = propertyData.getEntity(marketEntityZone.getEntityId());
            }
        } else if (searchEntity.getMapDataType() == Common.MapDataType.BUILDING) {
            if (null != buildingData) {
                entity = buildingData.getEntity(marketEntityZone.getEntityId());
            }
        } else {
            Logger.wtf("onViewClicked: ERROR: no data type for search entity");
        }
        mViewModel.updateMapStatusEntitySpecific(entity);


        if (entity == null) {
            return;
        }

        mViewModel.resetMultiLocationLiveData();
    }

    /**
     * Widgets and views are appended to the main layout. The show, hide and remove helpers below
     * find them by their String view tag.
     */
    public void addCustomMapWidget(CustomMapWidget widget) {
        mBinding.mapMainLayout.addView(widget.getViewGroup());
    }

    public void addView(View view) {
        mBinding.mapMainLayout.addView(view);
    }

    /**
     * Changes only the first child whose tag equals the given one. Every child's tag must be a
     * String or null, because it is cast without a check.
     */
    public void showCustomMapWidget(String tag) {
        for (int i = 0, len = mBinding.mapMainLayout.getChildCount(); i < len; i++) {
            String tagChild = (String) mBinding.mapMainLayout.getChildAt(i).getTag();
            if (tagChild != null && tagChild.equals(tag)) {
                mBinding.mapMainLayout.getChildAt(i).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    public void hideCustomMapWidget(String tag) {
        for (int i = 0, len = mBinding.mapMainLayout.getChildCount(); i < len; i++) {
            String tagChild = (String) mBinding.mapMainLayout.getChildAt(i).getTag();
            if (tagChild != null && tagChild.equals(tag)) {
                mBinding.mapMainLayout.getChildAt(i).setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Removes the first matching child and stops there, so the loop does not go on after the child
     * count has changed.
     */
    public void removeCustomMapWidget(String tag) {
        for (int i = 0, len = mBinding.mapMainLayout.getChildCount(); i < len; i++) {
            final View viewAt = mBinding.mapMainLayout.getChildAt(i);
            String tagChild = (String) viewAt.getTag();
            if (tagChild != null && tagChild.equals(tag)) {
                mBinding.mapMainLayout.removeView(viewAt);
                mBinding.mapMainLayout.invalidate();
                break;
            }
        }
    }

    /**
     * Posted to the main looper, so it can be called from another thread. It is ignored while
     * there is no view model.
     */
    public void setCustomTag(final Tag tag) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mViewModel != null) {
                mViewModel.onMapSearchResultSelected(new SearchResult(coreApi, tag));
            }
        });
    }

    /**
     * Ignored until createViewModel has created the view model.
     */
    public void selectEntity(int propertyId, int buildingId, int floorId, int entityId) {
        if (mViewModel != null) {
            EntityZone entityZone = new EntityZone(propertyId, buildingId, floorId, entityId);
            mViewModel.selectEntity(entityZone);
        }
    }

    @Override
    public void expandEntityDetailView() {
        expandEntitySelectionBottomSheet();
    }

    @Override
    public void collapseEntityDetailView() {
        if (null != entityDetailBottomSheetBehavior) {
            setBottomSheetBehaviorState(entityDetailBottomSheetBehavior, BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * The height is given in dp and converted to pixels before it becomes the collapsed peek
     * height. Nothing happens without a behavior or a context.
     */
    @Override
    public void setCollapsedEntityDetailViewHeight(int heightDp) {
        if (entityDetailBottomSheetBehavior != null &&
                getContext() != null) {
            int heightPixels = UnitsConverter.dpToPx(heightDp, getContext());

            entityDetailBottomSheetBehavior.setPeekHeight(heightPixels);

        }

    }

    @Override
    public void setBottomSheetDraggable(boolean isDraggable) {
        entityDetailBottomSheetBehavior.setDraggable(isDraggable);
    }

    public void showAllCustomTagsOnMap(boolean show) {
        mViewModel.showAllCustomTagsOnMap(show);
    }

    /**
     * The consumer receives the chosen zone, or null on cancel. In both cases the chooser entry is
     * then popped.
     */
    public void chooseMercatorZone(final java.util.function.Consumer<MercatorZone> mercatorZoneConsumer) {
        showChooseUserPosition(new ChooseUserPositionFragment.Listener() {
            @Override
            public void onUserPositionSet(@Nullable MercatorZone mercatorZone) {
                if (mercatorZoneConsumer != null) {
                    mercatorZoneConsumer.accept(mercatorZone);
                }
                getChildFragmentManager().popBackStackImmediate();

            }

            @Override
            public void onCancel() {
                if (mercatorZoneConsumer != null) {
                    mercatorZoneConsumer.accept(null);
                }
                getChildFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * This method and the four below pass straight to the view model and report through the given
     * completion.
     */
    public void createCustomTag(TagInfo tagInfo, MercatorZone mercatorZone, final java.util.function.Consumer<Tag> completion) {
        mViewModel.createCustomTag(tagInfo, mercatorZone, completion);
    }

    public void updateCustomTag(TagInfo tagInfo, final java.util.function.Consumer<Tag> completion) {
        mViewModel.updateCustomTag(tagInfo, completion);
    }

    public void deleteCustomTag(int tagId, final java.util.function.Consumer<Tag> completion) {
        mViewModel.deleteCustomTag(tagId, completion);
    }

    public void deleteCustomTags(ArrayList<Integer> tagIds, final java.util.function.Consumer<Boolean> completion) {
        mViewModel.deleteCustomTags(tagIds, completion);
    }

    public void requestAllCustomsTags(final java.util.function.Consumer<List<Tag>> completion) {
        mViewModel.requestAllCustomsTags(completion);
    }

    /**
     * Permanent causes are missing inertial sensors, a missing barometer or kAlwaysDisable, and
     * each of those shows a dialog once per process. Unreliable data shows a dialog once until
     * kNoError resets it. For example: kUnreliableData shows it, a second kUnreliableData does
     * nothing, kNoError resets, and the next kUnreliableData shows it again. Any other value does
     * nothing.
     */
    protected void showDialogueIfBlueDotIsUnavailable(Activity activity, ValidBlueDotErrorType errorType) {
        boolean errorPermanent = errorType == ValidBlueDotErrorType.kMissingInertialSensors
                || errorType == ValidBlueDotErrorType.kMissingBarometer
                || errorType == ValidBlueDotErrorType.kAlwaysDisable;

        if (errorPermanent && !alreadyShownBlueDotNavUnAvailablePermanentlyDialog) {
            showDialogueIfBlueDotIsUnavailablePermanently(activity, errorType);
            alreadyShownBlueDotNavUnAvailablePermanentlyDialog = true;
            return;
        }

        boolean errorTemporary = errorType == ValidBlueDotErrorType.kUnreliableData;

        if (errorTemporary && !alreadyShownBlueDotNavUnAvailableTemporaryDialog) {
            showDialogueIfBlueDotIsUnavailableTemporarily(activity, errorType);
            alreadyShownBlueDotNavUnAvailableTemporaryDialog = true;
            return;
        }

        if (errorType == ValidBlueDotErrorType.kNoError) {
            // Reset the flag for the next time when an error occurs
            alreadyShownBlueDotNavUnAvailableTemporaryDialog = false;
        }
    }

    /**
     * Both missing-sensor causes share one message. kAlwaysDisable and any other value get the
     * settings message. The negative label is empty, and either button only dismisses the dialog.
     */
    private void showDialogueIfBlueDotIsUnavailablePermanently(Activity activity, ValidBlueDotErrorType errorType) {

        // Determine which case has occurred
        String message = "";

        switch (errorType) {
            case kMissingInertialSensors:
            case kMissingBarometer:
                message = context.getString(com.calvitia.map.R.string.msg_full_blue_dot_unavailable_missing_sensors);
                break;
            case kAlwaysDisable:
            default:
                message = context.getString(com.calvitia.map.R.string.msg_full_blue_dot_unavailable_sdk_settings);
                break;
        }
        // Show a dialogue accordingly
        CalvitiaDialog.show(
                activity,
                message,
                context.getString(com.calvitia.map.R.string.acknowledge),
                "",
                false,
                new DialogListener() {
                    @Override
                    public void OnPositiveClick(@NonNull Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void OnNegativeClick(@NonNull Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shown for unreliable data. Either button only dismisses the dialog, and the flag in
     * showDialogueIfBlueDotIsUnavailable keeps it from showing again until a kNoError status
     * arrives.
     */
    private void showDialogueIfBlueDotIsUnavailableTemporarily(Activity activity, ValidBlueDotErrorType errorType) {

        String message = context.getString(com.calvitia.map.R.string.msg_full_blue_dot_unavailable_unreliable_data);

        // Show a dialogue accordingly
        CalvitiaDialog.show(
                activity,
                message,
                context.getString(com.calvitia.map.R.string.acknowledge),
                "",
                false,
                new DialogListener() {
                    @Override
                    public void OnPositiveClick(@NonNull Dialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void OnNegativeClick(@NonNull Dialog dialog) {
                        dialog.dismiss();
                    }
                });
    }


    @Override
    public void showAlertsList(List<String> alertsIdsList) {

    }
}
