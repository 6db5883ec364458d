/*
 * Shows the details of the selected map entity inside a bottom sheet owned by the parent fragment,
 * and turns taps into navigation, itinerary, favorite, dialing and link actions. An
 * activity-scoped MapViewModel emits the selected entity as an event. showSelectedEntity passes it
 * to a fragment-scoped EntityDetailViewModel, whose LiveData streams each drive one update method
 * that fills in or hides a view. Updates that change header content, such as cover images,
 * category, status or distance, call scheduleHeightUpdate. It measures the header after a 200 ms
 * quiet period and reports the collapsed height in dp through BottomSheetListener. onExpand and
 * onCollapse switch padding, buttons and touch handling between the two sheet states. Routing
 * failures come back through MapViewModel and may open a LocationChooserDialog so the user can
 * pick a start position.
 */
package com.calvitia.ui.map.selected_entity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.calvitia.corepositioning.cppObjects.swig.CppEntityZoneDistance;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.EntityZoneDistanceVector;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.CustomBindingAdapters;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.EntityDetailFragmentBinding;
import com.calvitia.ui.map.LocationChooserDialog;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.RoutingErrorHandler;
import com.calvitia.ui.map.adapters.ImageListAdapter;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.internal.LocationChooserModel;
import com.calvitia.map.utils.UnitsConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Responsible to show details for an entity in a collapsable view, specified in layout/entity_detail_fragment.xml
 * Driven by a business logic object passed as a live data value to viewModel.
 */

public class EntityDetailFragment extends Fragment {

    public static final String TAG = "EntityDetailFragment";

    //UI components
    private EntityDetailFragmentBinding binding;

    //business logic
    private CoreApi coreApi;
    private MapApi mapApi;
    private MapUiApi mapUiApi;
    private Entity selectedEntity;

    //ViewModel
    private EntityDetailViewModel viewModel;
    private MapViewModel mapViewModel;

    //Listener
    private BottomSheetListener bottomSheetListener;
    private AdditionalFunctionListener additionalFunctionListener;
    private RoutingErrorHandler routingErrorHandler = null;

    /**
     * Captured once in onViewCreated from the name view's layout padding, so onExpand and
     * onCollapse can rebuild padding from the original values instead of adding to whatever was
     * set last. It is null until onViewCreated has run, so neither method may be called before
     * then.
     */
    private PaddingValues paddingValues;
    /**
     * Set only by updateFavoriteCheckbox before a programmatic change, and read once by the next
     * change callback.
     */
    private boolean skipFavoriteToast = false;
    /**
     * Collapsed sheet height in dp, reported to BottomSheetListener before the header has been
     * measured. updateCollapsedHeight overwrites it with the real measured height.
     */
    int collapsedHeight = 312;
    /**
     * Cached in onCreate and used by onExpand for the dp-to-pixel conversion.
     */
    private Context context;

    public EntityDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; all content arrives later through MapViewModel's
     * selected-entity event, not through arguments.
     */
    public static EntityDetailFragment newInstance() {
        Bundle args = new Bundle();
        EntityDetailFragment fragment = new EntityDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Toggles the promotions title and the header's promotion button together. Hiding also removes
     * the child promotions fragment, but only while the activity is alive and the view exists.
     */
    public void showPromotions(boolean show) {
        if(show) {
            binding.promotionsTitle.setVisibility(View.VISIBLE);
            binding.layoutSelectedEntityFragment.btnPromotion.setVisibility(View.VISIBLE);
        } else {
            binding.promotionsTitle.setVisibility(View.GONE);
            binding.layoutSelectedEntityFragment.btnPromotion.setVisibility(View.GONE);
            // The fragment is looked up by its container id, so this finds whatever onViewCreated
            // placed into promotionsContainer.
            Fragment promotionsFragment = getChildFragmentManager().findFragmentById(binding.promotionsContainer.getId());
            if (promotionsFragment != null &&
                    getActivity() != null &&
                    !getActivity().isFinishing() &&
                    getView() != null
            ) {
                // Removal is deferred to the view lifecycle LiveData. LiveData delivers to this
                // observer only while the view's owner is at least STARTED, which keeps the
                // transaction away from a stopped view.
                getViewLifecycleOwnerLiveData().observe(
                        getViewLifecycleOwner(), // Maintain the lifecycle of the fragment's view
                        lifecycleOwner -> {
                            removePromotionsFragment(promotionsFragment, lifecycleOwner);
                        }
                );
            }
        }
        // Showing or hiding the button and title changes the header height, so the collapsed
        // height has to be measured again.
        scheduleHeightUpdate();
    }

    private void removePromotionsFragment(Fragment promotionsFragment, LifecycleOwner lifecycleOwner) {
        // The view lifecycle LiveData can deliver null once the view is destroyed; nothing is
        // removed in that case.
        if (lifecycleOwner == null) return;
        Lifecycle lifecycle = lifecycleOwner.getLifecycle();
        // The state is checked again because the delivered owner may have moved on since the
        // callback was queued. commitAllowingStateLoss lets the removal go through even if state
        // was already saved.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Perform fragment transaction now that lifecycle is in STARTED state
            getChildFragmentManager().beginTransaction()
                    .remove(promotionsFragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The host activity must implement CalvitiaMapUiApiProvider, and the parent fragment must
     * implement RoutingErrorHandler and BottomSheetListener, or attaching fails.
     * AdditionalFunctionListener is optional and stays null when it is absent.
     */
    @Override
    public void onAttach(Context context) {
        // The checks below run in order and throw on the first failure. routingErrorHandler and
        // bottomSheetListener are therefore never null after a successful attach, which the rest
        // of the class relies on without checking.
        super.onAttach(context);

        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }

        if (! (getParentFragment() instanceof RoutingErrorHandler)) {
            throw new IllegalStateException("parent fragment must implement " + RoutingErrorHandler.class.getSimpleName());
        }
        routingErrorHandler = (RoutingErrorHandler) getParentFragment();

        if (!(getParentFragment() instanceof BottomSheetListener)) {
            throw new IllegalStateException("parent fragment must implement " + BottomSheetListener.class.getSimpleName());
        }
        bottomSheetListener = (BottomSheetListener) getParentFragment();

        // Returning early leaves additionalFunctionListener null. Promotions, the alerts fragment
        // and hasAlerts are then all skipped wherever they are used.
        if (!(getParentFragment() instanceof AdditionalFunctionListener)) {
            return;
        }
        additionalFunctionListener = (AdditionalFunctionListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast cannot fail here because onAttach already rejected any host that does not
        // provide CalvitiaMapUiApiProvider.
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        mapApi = mapUiApi.getMapApi();
        coreApi = mapApi.getCoreApi();

        Application application = requireActivity().getApplication();
        // Scoped to this fragment, so each instance gets its own detail state. The factory is used
        // only when no EntityDetailViewModel exists yet for this owner.
        ViewModelProvider.Factory viewModelFactory = EntityDetailViewModel.createProvider(application, mapUiApi.getMapApi());
        viewModel = new ViewModelProvider(
                this,
                viewModelFactory
        ).get(EntityDetailViewModel.class);

        ViewModelProvider.Factory factory = MapViewModel.createProvider(application, mapUiApi);
        // Scoped to the activity, so this is the same MapViewModel instance that other fragments
        // of the activity use. The selected-entity and routing-error events come through it.
        mapViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = EntityDetailFragmentBinding.inflate(inflater, container, false);
        // Binding expressions that read LiveData update only with a lifecycle owner. Using the
        // view's owner stops them when the view is destroyed.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        return binding.getRoot();
    }

    public void onExpand() {
        binding.btnMinimize.setVisibility(View.VISIBLE);

        // With cover images visible the original bottom padding is kept. Without them, 36 dp
        // (converted to pixels) is added under the name.
        if(binding.layoutSelectedEntityFragment.coverImagesSubContainer.getVisibility() == View.VISIBLE) {
            binding.layoutSelectedEntityFragment.selectedEntityName.setPaddingRelative(
                    paddingValues.paddingStart,
                    paddingValues.paddingTop,
                    paddingValues.paddingEnd,
                    paddingValues.paddingBottom
            );
        } else {
            binding.layoutSelectedEntityFragment.selectedEntityName.setPaddingRelative(
                    paddingValues.paddingStart,
                    paddingValues.paddingTop,
                    paddingValues.paddingEnd,
                    paddingValues.paddingBottom + UnitsConverter.dpToPx(36, context)
            );
        }

        // Details and alerts buttons only lead to expanding the sheet, so they are hidden once it
        // is already expanded.
        binding.layoutSelectedEntityFragment.btnDetails.setVisibility(View.GONE);
        binding.layoutSelectedEntityFragment.btnAlerts.setVisibility(View.GONE);

        binding.nestedScrollView.setNestedScrollingEnabled(true);
        // Returning false lets NestedScrollView handle the touch itself, so the content scrolls
        // while expanded. A later updateDescription call can replace this listener.
        binding.nestedScrollView.setOnTouchListener((v, event) -> passTouchWhenExpanded(v, event));
    }

    private static boolean passTouchWhenExpanded(View v, MotionEvent event) { return false; }

    public void onCollapse() {
        // INVISIBLE rather than GONE keeps the minimize button's space in the layout.
        binding.btnMinimize.setVisibility(View.INVISIBLE);

        binding.layoutSelectedEntityFragment.selectedEntityName.setPaddingRelative(
                paddingValues.paddingStart,
                paddingValues.paddingTop,
                paddingValues.paddingEnd,
                paddingValues.paddingBottom
        );
        binding.layoutSelectedEntityFragment.btnDetails.setVisibility(View.VISIBLE);

        // The entity is read from MapApi, not from the selectedEntity field, so this works even
        // before the first selection event has been delivered.
        Entity selectedEntity = mapUiApi.getMapApi().getSelectedEntity();
        if(selectedEntity != null) {
            boolean hasAlerts = false;
            // Without an AdditionalFunctionListener hasAlerts stays false and the alerts button is
            // hidden. With no selected entity the alerts button keeps its previous visibility.
            if (additionalFunctionListener != null) {
                hasAlerts = additionalFunctionListener.hasAlerts(selectedEntity);
            }
            if (hasAlerts) {
                binding.layoutSelectedEntityFragment.btnAlerts.setVisibility(View.VISIBLE);
            } else {
                binding.layoutSelectedEntityFragment.btnAlerts.setVisibility(View.GONE);
            }
        }

        // Resets the scroll so the next expansion starts at the top rather than where the user
        // left off.
        binding.nestedScrollView.scrollTo(0, 0); // Scroll back to top

        binding.nestedScrollView.setNestedScrollingEnabled(false);
        // Returning true consumes every touch before NestedScrollView sees it, so the collapsed
        // content cannot be scrolled.
        binding.nestedScrollView.setOnTouchListener((v, event) -> consumeTouchWhenCollapsed(v, event));
    }

    private static boolean consumeTouchWhenCollapsed(View v, MotionEvent event) { return true; }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All observers here are bound to the view lifecycle owner, so they are removed when the
        // view is destroyed and re-registered when a new view is created.
        mapViewModel.getShowSelectedEntityDetailLiveData().observe(getViewLifecycleOwner(),
                this::showSelectedEntity); //handled by wrapping event

        viewModel.getShouldShowHeaderButtonsLiveData().observe(getViewLifecycleOwner(), this::updateButtonsVisibility);


        // Every header part expands the sheet when tapped, so a tap anywhere on the collapsed
        // header opens the full details.
        View.OnClickListener headerClickListener = this::onHeaderClicked;
        binding.layoutSelectedEntityFragment.dragControl.setOnClickListener(headerClickListener);
        binding.layoutSelectedEntityFragment.coverImagesSubContainer.setOnClickListener(headerClickListener);
        binding.layoutSelectedEntityFragment.ivEntityLogo.setOnClickListener(headerClickListener);
        binding.layoutSelectedEntityFragment.selectedEntityName.setOnClickListener(headerClickListener);
        binding.layoutSelectedEntityFragment.selectedEntityCategory.setOnClickListener(headerClickListener);
        binding.layoutSelectedEntityFragment.openCloseContainer.setOnClickListener(headerClickListener);
        // This listener is replaced at the wiring of onAlertsClicked further down, because
        // setOnClickListener keeps only the last listener.
        binding.layoutSelectedEntityFragment.btnAlerts.setOnClickListener(headerClickListener);

        binding.btnMinimize.setOnClickListener(this::onMinimizeClicked);

        // Must run before the first onCollapse at the end of this method, which reads
        // paddingValues. The argument order is top, bottom, start, end, matching the PaddingValues
        // constructor rather than setPaddingRelative.
        paddingValues = new PaddingValues(
                binding.layoutSelectedEntityFragment.selectedEntityName.getPaddingTop(),
                binding.layoutSelectedEntityFragment.selectedEntityName.getPaddingBottom(),
                binding.layoutSelectedEntityFragment.selectedEntityName.getPaddingStart(),
                binding.layoutSelectedEntityFragment.selectedEntityName.getPaddingEnd()
        );

        //entity cover images
        binding.layoutSelectedEntityFragment.ivSingleCover.setClipToOutline(true);
        // The horizontal list is used only when there are two or more cover images; a single image
        // goes to ivSingleCover instead.
        binding.layoutSelectedEntityFragment.rvEntityBackground.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        binding.layoutSelectedEntityFragment.rvEntityBackground.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.HORIZONTAL));


        // updateFavoriteCheckbox and onFavoriteChanged share the skipFavoriteToast flag, so a
        // change pushed from the view model saves without a toast while a user tap shows one.
        viewModel.isFavoriteLiveData().observe(getViewLifecycleOwner(), this::updateFavoriteCheckbox);
        binding.layoutSelectedEntityFragment.cbFavorite.setOnCheckedChangeListener(this::onFavoriteChanged);


        mapViewModel.getRoutingRequestErrorEvent().observe(getViewLifecycleOwner(), this::onRouteRequestError);
        // Navigation and add-to-itinerary both use the selectedEntity field set by
        // showSelectedEntity.
        binding.layoutSelectedEntityFragment.btnNavigate.setOnClickListener(this::onNavigateClicked);
        binding.layoutSelectedEntityFragment.btnAddToItinerary.setOnClickListener(this::onAddToItineraryClicked);
        binding.layoutSelectedEntityFragment.btnDetails.setOnClickListener(this::onDetailsClicked);
        binding.layoutSelectedEntityFragment.btnPromotion.setOnClickListener(this::onPromotionClicked);
        // Replaces the header click listener set earlier on btnAlerts. The alerts button therefore
        // expands the sheet and then scrolls near the top, instead of only expanding.
        binding.layoutSelectedEntityFragment.btnAlerts.setOnClickListener(this::onAlertsClicked);

        viewModel.getCoverImageUrlsLiveData().observe(getViewLifecycleOwner(), images -> updateCoverImages(view, images));
        viewModel.getEntityNameLiveData().observe(getViewLifecycleOwner(), this::updateEntityName);
        viewModel.getEntityRegionLiveData().observe(getViewLifecycleOwner(), this::updateBuildingName);
        viewModel.getCategoryNameLiveData().observe(getViewLifecycleOwner(), this::updateCategory);


        // An empty or null number hides the call button with INVISIBLE, keeping its slot, and
        // removes the telephone row with GONE. Otherwise both the button and the number text dial
        // the current number, and each update rebinds the listeners with the new value.
        viewModel.getTelephoneLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String phoneNumber) {
                if (!TextUtils.isEmpty(phoneNumber)) {
                    binding.layoutSelectedEntityFragment.btnCall.setOnClickListener(v -> callFromButton(phoneNumber, v));
                    binding.layoutSelectedEntityFragment.btnCall.setVisibility(View.VISIBLE);

                    binding.telephone.setText(phoneNumber);
                    binding.telephone.setOnClickListener(v -> dialFromTelephone(phoneNumber, v));
                    binding.telephoneGroup.setVisibility(View.VISIBLE);
                } else {
                    binding.layoutSelectedEntityFragment.btnCall.setVisibility(View.INVISIBLE);
                    binding.telephoneGroup.setVisibility(View.GONE);
                }
            }

            private void callFromButton(String phoneNumber, View v) {
                dialPhone(phoneNumber);
            }

            private void dialFromTelephone(String phoneNumber, View v) {
                dialPhone(phoneNumber);
            }
        });

        viewModel.getSocialLinksLiveData().observe(getViewLifecycleOwner(), this::updateSocialLinks);
        viewModel.getLogoUrlLiveData().observe(getViewLifecycleOwner(), this::updateLogo);

        viewModel.getOpenCloseStatusLiveData().observe(getViewLifecycleOwner(), this::updateOpenCloseStatus);
        viewModel.getDistanceLiveData().observe(getViewLifecycleOwner(), this::updateDistance);
        viewModel.getDescriptionLiveData().observe(getViewLifecycleOwner(), this::updateDescription);
        viewModel.getWorkingHoursLiveData().observe(getViewLifecycleOwner(), this::updateWorkingHours);
        viewModel.getWebsiteLiveData().observe(getViewLifecycleOwner(), this::updateWebsite);
        viewModel.getTagsLiveData().observe(getViewLifecycleOwner(), this::updateTags);

        // The promotions fragment is added once per view creation. replace makes sure only one
        // fragment occupies the container when the view is recreated. With promotions present the
        // sheet is made draggable so they can be reached.
        if(additionalFunctionListener != null) {
            Fragment promotionsFragment = additionalFunctionListener.getPromotionsFragment();
            if(promotionsFragment != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(binding.promotionsContainer.getId(), promotionsFragment)
                        .commit();
                binding.promotionsTitle.setVisibility(View.VISIBLE);
                bottomSheetListener.setBottomSheetDraggable(true);
            } else {
                binding.promotionsTitle.setVisibility(View.GONE);
            }
        }

        // Puts the freshly created view into collapsed state; the parent may call onExpand later.
        onCollapse();
    }

    /**
     * Ignores a null event and an event whose value is null. The entity is stored for the click
     * handlers and passed to the view model, whose LiveData then drives all the update methods.
     */
    private void showSelectedEntity(ConsumableEvents.Event<Entity> event) {
        if(event == null) return;
        Entity eventValue = event.get();
        if(eventValue == null) return;
        selectedEntity = eventValue;

        viewModel.init(eventValue);
        if(additionalFunctionListener != null) {
            // The alerts fragment is asked for per entity and replaces any previous one in the
            // container. When none is returned, the old alerts fragment stays in place.
            Fragment alertsFragment = additionalFunctionListener.getAlertsPartialFragment(selectedEntity);
            if (alertsFragment != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(binding.alertsFragmentContainer.getId(), alertsFragment)
                        .commit();
                bottomSheetListener.setBottomSheetDraggable(true);
            }
        }
    }

    /**
     * Hiding uses INVISIBLE, so the buttons keep their space. Showing reports the current
     * collapsedHeight at once, and the scheduled measurement then corrects it.
     */
    private void updateButtonsVisibility(Boolean shouldShow) {
        if(shouldShow) {
            binding.layoutSelectedEntityFragment.buttonsContainer.setVisibility(View.VISIBLE);
            bottomSheetListener.setCollapsedEntityDetailViewHeight(collapsedHeight);
        } else {
            binding.layoutSelectedEntityFragment.buttonsContainer.setVisibility(View.INVISIBLE);
        }
        scheduleHeightUpdate();
    }

    /**
     * Collapsing is left to the parent, which owns the bottom sheet; onCollapse is expected to
     * follow from it.
     */
    private void onMinimizeClicked(View view) {
        bottomSheetListener.collapseEntityDetailView();
    }

    /**
     * setChecked only fires the change listener when the state actually changes, so the flag is
     * set only when a callback will follow. The flag makes onFavoriteChanged skip the toast for
     * that one programmatic change. saveAsFavorite is still called on that path.
     */
    private void updateFavoriteCheckbox(Boolean isFavorite) {
        // Comparing first means nothing happens when the checkbox already matches, so the flag is
        // never left set without a callback to clear it.
        if(binding.layoutSelectedEntityFragment.cbFavorite.isChecked() != isFavorite) {
            skipFavoriteToast = true;
            binding.layoutSelectedEntityFragment.cbFavorite.setChecked(isFavorite);
        }
    }

    /**
     * Both branches save the new state; only the toast depends on the flag. The flag is cleared by
     * the first callback that reads it, so only one callback is silenced.
     */
    private void onFavoriteChanged(CompoundButton checkBox, boolean isChecked) {
        if(isChecked) {
            viewModel.saveAsFavorite(true);
            if(skipFavoriteToast) {
                skipFavoriteToast = false;
            } else {
                Toast.makeText(getContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
            }
        } else {
            viewModel.saveAsFavorite(false);
            if(skipFavoriteToast) {
                skipFavoriteToast = false;
            } else {
                Toast.makeText(getContext(), getString(R.string.removed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles three cases. An unknown user position leads to a location chooser, a route blocked
     * by alerts is passed to the parent's dialog, and any other error shows a toast.
     */
    private void onRouteRequestError(ConsumableEvents.Event<MapViewModel.RouteRequestError> event) {
        if(event == null) return;
        MapViewModel.RouteRequestError errorValue = event.get();
        if(errorValue == null) return;

        if(errorValue.errorType == CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING) {
            if(routingErrorHandler != null) {
                CppRouteResponse.SDKErrorType errorType = errorValue.errorType;
                // A buildingId of -1 skips the building's nearby-entity list and goes straight to
                // the property-wide entity list.
                int buildingId = mapApi.getSelectedLocation().getBuildingId();
                int propertyId = mapApi.getSelectedLocation().getPropertyId();
                if(buildingId != -1) {
                    SelectNearbyEntityList nearbyEntityList = ((CalvitiaCoreApi) coreApi)
                            .assistedPositioning()
                            .getSelectNearbyEntityList(buildingId);
                    // A missing nearby list also falls back to the property list. An existing but
                    // empty list ends here with no dialog and no fallback.
                    if(nearbyEntityList != null) {
                        EntityZoneDistanceVector entityZoneDistances = nearbyEntityList.getEntityZoneDistances();
                        if(entityZoneDistances == null || entityZoneDistances.isEmpty()) return;
                        // Each native distance record is wrapped in an EntityZoneDistance so
                        // LocationChooserDialog can build its models from them.
                        List<EntityZoneDistance> distances = entityZoneDistances.stream()
                                .map((CppEntityZoneDistance distance) -> new EntityZoneDistance(distance))
                                .collect(Collectors.toList());
                        showLocationChooserDialog(LocationChooserDialog.from(distances, coreApi), errorType);
                    } else {
                        fetchPropertyEntities(propertyId, errorType);
                    }
                } else {
                    fetchPropertyEntities(propertyId, errorType);
                }
            }
        }
        else if(errorValue.errorType == CppRouteResponse.SDKErrorType.ALERT_BLOCKING_ROUTE) {
            // routingErrorHandler is not null-checked here because onAttach guarantees it is set.
            routingErrorHandler.showErrorDialogDueToBlockingAlerts(
                    errorValue.alertsBlockingThisRequest);
        }
        else {
            // An empty message falls back to the enum constant's name, so the toast is never
            // blank.
            String msg = !TextUtils.isEmpty(errorValue.errorMessage) ? errorValue.errorMessage : errorValue.errorType.toString();
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The button stays disabled until onRoutingFinished runs, which blocks repeated requests while
     * routing is in progress. The route goes from the user's current location to the selected
     * entity.
     */
    private void onNavigateClicked(View navigateButton) {
        if(selectedEntity == null) return;
        
        binding.layoutSelectedEntityFragment.btnNavigate.setEnabled(false);

        List<ItineraryStop> stops = new ArrayList<>();
        stops.add(ItineraryStop.createFromMyLocation(navigateButton.getResources()));
        stops.add(ItineraryStop.createFromSearchEntity(SearchEntity.from(selectedEntity)));
        mapViewModel.requestRouting(stops, this::onRoutingFinished);
    }

    /**
     * Completion callback for requestRouting. It only re-enables the navigate button, and only if
     * a binding exists.
     */
    private void onRoutingFinished(Void unused) {
        if(binding != null) {
            binding.layoutSelectedEntityFragment.btnNavigate.setEnabled(true);
        }
    }

    private void onAddToItineraryClicked(View addToItineraryButton) {
        ItineraryStop itineraryStop = ItineraryStop.createFromSearchEntity(SearchEntity.from(selectedEntity));
        mapViewModel.onAddToItineraryClicked(itineraryStop);
    }

    private void onDetailsClicked(View detailsButton) {
        bottomSheetListener.expandEntityDetailView();
    }

    private void onPromotionClicked(View promotionButton) {
        bottomSheetListener.expandEntityDetailView();
        // The 500 ms delay gives the sheet time to expand before scrolling, so the scroll runs
        // against the expanded layout.
        binding.nestedScrollView.postDelayed(this::scrollToBottom, 500);
    }

    private void scrollToBottom() {
        // A target far past the content; NestedScrollView limits a smooth scroll to its scroll
        // range, so this lands at the bottom where promotions sit.
        int desiredPosition = Integer.MAX_VALUE;
        binding.nestedScrollView.smoothScrollTo(0, desiredPosition, 500);
    }

    private void onAlertsClicked(View alertsButton) {
        bottomSheetListener.expandEntityDetailView();
        binding.nestedScrollView.postDelayed(this::scrollNearTop, 500);
    }

    private void scrollNearTop() {
        // A fixed 100 px offset from the top, scrolled over 500 ms.
        int desiredPosition = 100;
        binding.nestedScrollView.smoothScrollTo(0, desiredPosition, 500);
    }

    /**
     * Chooses the layout by image count. Zero hides the cover area, two or more use the horizontal
     * list, and exactly one loads into ivSingleCover. For example, three URLs give a list adapter
     * with three items and hide the single image view.
     */
    private void updateCoverImages(View view, List<String> images) {
        int count = images.size();

        if(count == 0) {
            binding.layoutSelectedEntityFragment.coverImagesSubContainer.setVisibility(View.GONE);
        } else {
            if(count >= 2) {
                binding.layoutSelectedEntityFragment.coverImagesSubContainer.setVisibility(View.VISIBLE);
                binding.layoutSelectedEntityFragment.ivSingleCover.setVisibility(View.GONE);
                binding.layoutSelectedEntityFragment.rvEntityBackground.setVisibility(View.VISIBLE);

                ImageListAdapter adapter = new ImageListAdapter(getContext(), images);
                binding.layoutSelectedEntityFragment.rvEntityBackground.setAdapter(adapter);

                // Reports the current collapsedHeight straight away; scheduleHeightUpdate below
                // replaces it once the new cover layout has been measured.
                bottomSheetListener.setCollapsedEntityDetailViewHeight(collapsedHeight);
            } else {
                String singleImageUrl = count > 0 ? images.get(0) : "";
                binding.layoutSelectedEntityFragment.coverImagesSubContainer.setVisibility(View.VISIBLE);
                binding.layoutSelectedEntityFragment.rvEntityBackground.setVisibility(View.GONE);
                binding.layoutSelectedEntityFragment.ivSingleCover.setVisibility(View.VISIBLE);


                // Load the image into the ImageView using Glide
                Glide.with(getContext())
                        .load(singleImageUrl)
                        .placeholder(CustomBindingAdapters.getCircularProgressDrawable(view.getContext()))
                        .error(R.drawable.entity_cover_image_placeholder_3x1) // Image to show in case of an error
                        .transform(new MultiTransformation<>(new FitCenter())) // Ensures the image fits within the bounds of the target
                        .into(binding.layoutSelectedEntityFragment.ivSingleCover);


                bottomSheetListener.setCollapsedEntityDetailViewHeight(collapsedHeight);
            }
        }
        scheduleHeightUpdate();
    }

    private void updateEntityName(String entityName) {
        binding.layoutSelectedEntityFragment.selectedEntityName.setText(entityName);
    }

    private void updateBuildingName(String buildingName) {
        if(!TextUtils.isEmpty(buildingName)) {
            binding.layoutSelectedEntityFragment.tvBuildingName.setText(buildingName);
            binding.layoutSelectedEntityFragment.tvBuildingName.setVisibility(View.VISIBLE);
        } else {
            binding.layoutSelectedEntityFragment.tvBuildingName.setVisibility(View.GONE);
        }
        scheduleHeightUpdate();
    }

    private void updateCategory(String category) {
        if(!TextUtils.isEmpty(category)) {
            binding.layoutSelectedEntityFragment.selectedEntityCategory.setVisibility(View.VISIBLE);
            binding.layoutSelectedEntityFragment.selectedEntityCategory.setText(category);
        } else {
            binding.layoutSelectedEntityFragment.selectedEntityCategory.setVisibility(View.GONE);
        }
        scheduleHeightUpdate();
    }

    /**
     * An empty map hides the whole social row. A non-empty map shows the row and then each of the
     * three known keys separately, so a map holding only other keys shows the row with all three
     * icons hidden.
     */
    private void updateSocialLinks(Map<String, String> integrations) {
        if (integrations.isEmpty()) {
            binding.socialGroup.setVisibility(View.GONE);
        } else {
            binding.socialGroup.setVisibility(View.VISIBLE);

            String facebookUrl = integrations.get("facebook");
            if (!TextUtils.isEmpty(facebookUrl)) {
                binding.facebook.setVisibility(View.VISIBLE);
                // The URL is captured when the listener is created, and each update replaces the
                // listener, so a tap always opens the latest link.
                binding.facebook.setOnClickListener(v -> openFacebook(facebookUrl, v));
            } else {
                binding.facebook.setVisibility(View.GONE);
            }

            String instagramUrl = integrations.get("instagram");
            if (!TextUtils.isEmpty(instagramUrl)) {
                binding.instagram.setVisibility(View.VISIBLE);
                binding.instagram.setOnClickListener(v -> openInstagram(instagramUrl, v));
            } else {
                binding.instagram.setVisibility(View.GONE);
            }

            String twitterUrl = integrations.get("twitter");
            if (!TextUtils.isEmpty(twitterUrl)) {
                binding.twitter.setVisibility(View.VISIBLE);
                binding.twitter.setOnClickListener(v -> openTwitter(twitterUrl, v));
            } else {
                binding.twitter.setVisibility(View.GONE);
            }
        }
    }

    private void updateLogo(String logoUrl) {
        // Loading failures show the store icon instead of leaving the view empty. Without a URL
        // the logo is INVISIBLE, keeping its space in the header.
        if (!TextUtils.isEmpty(logoUrl)) {
            // Load the image into the ImageView using Glide
            Glide.with(getContext())
                    .load(logoUrl)
                    .placeholder(R.drawable.ic_no_internet_store_icon)
                    .error(R.drawable.ic_no_internet_store_icon)
                    .into(binding.layoutSelectedEntityFragment.ivEntityLogo);

            binding.layoutSelectedEntityFragment.ivEntityLogo.setVisibility(View.VISIBLE);
        } else {
            binding.layoutSelectedEntityFragment.ivEntityLogo.setVisibility(View.INVISIBLE);
        }
    }

    private void updateOpenCloseStatus(Spannable openCloseStatus) {
        // Text made only of whitespace counts as empty and hides the status.
        if(openCloseStatus == null || openCloseStatus.toString().trim().length() == 0) {
            binding.layoutSelectedEntityFragment.openCloseStatus.setVisibility(View.GONE);
        } else {
            binding.layoutSelectedEntityFragment.openCloseStatus.setVisibility(View.VISIBLE);
            binding.layoutSelectedEntityFragment.openCloseStatus.setText(openCloseStatus);
        }
        scheduleHeightUpdate();
    }

    private void updateDistance(String distance) {
        if (!TextUtils.isEmpty(distance)) {
            String formattedDistance = String.format(Locale.getDefault(), getString(R.string.distance_1arg), distance);
            // The separator depends on the status view's text at the moment the distance arrives,
            // even if that view is hidden. For example, status "Open" and distance "120 m" produce
            // " | " plus the formatted distance. A later status update does not rebuild this text.
            int len = binding.layoutSelectedEntityFragment.openCloseStatus.getText().length();
            String connector = len > 0 ? " | " : "";
            formattedDistance = connector + formattedDistance;
            binding.layoutSelectedEntityFragment.tvDistance.setText(formattedDistance);
            binding.layoutSelectedEntityFragment.tvDistance.setVisibility(View.VISIBLE);
        } else {
            binding.layoutSelectedEntityFragment.tvDistance.setVisibility(View.GONE);
        }
        scheduleHeightUpdate();
    }

    private void updateDescription(String description) {
        // A description makes the sheet draggable and lets the scroll view take touches,
        // overriding the listener set by onExpand or onCollapse until one of them runs again.
        if(!TextUtils.isEmpty(description)) {
            binding.about.setText(description);
            binding.aboutGroup.setVisibility(View.VISIBLE);

            bottomSheetListener.setBottomSheetDraggable(true);
            binding.nestedScrollView.setOnTouchListener((v, event) -> passTouch(v, event));
        } else {
            // Without a description there is nothing to expand to, so the expand affordances are
            // hidden, dragging is turned off and the scroll view consumes all touches.
            binding.layoutSelectedEntityFragment.btnDetails.setVisibility(View.GONE);
            binding.aboutGroup.setVisibility(View.GONE);
            binding.layoutSelectedEntityFragment.btnDetails.setVisibility(View.GONE);
            binding.layoutSelectedEntityFragment.dragControl.setVisibility(View.GONE);

            bottomSheetListener.setBottomSheetDraggable(false);
            binding.nestedScrollView.setOnTouchListener((v, event) -> consumeTouch(v, event));
        }
    }

    private void updateWorkingHours(String workingHours) {
        if(!TextUtils.isEmpty(workingHours)) {
            binding.workingHours.setText(workingHours);
            binding.workingHoursGroup.setVisibility(View.VISIBLE);
        } else {
            binding.workingHoursGroup.setVisibility(View.GONE);
        }
    }

    private void updateWebsite(String website) {
        if(!TextUtils.isEmpty(website)) {
            binding.website.setText(website);
            binding.website.setOnClickListener(v -> openWebsite(website, v));
            binding.websiteGroup.setVisibility(View.VISIBLE);
        }
        else {
            binding.websiteGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Null and empty lists hide the tags group and leave the previously added tag views in place.
     * Null and empty entries inside the list are dropped before views are created.
     */
    private void updateTags(List<String> tags) {
        if(tags == null || tags.isEmpty()) {
            binding.tagsGroup.setVisibility(View.GONE);
            return;
        }
        else {
            binding.tagsGroup.setVisibility(View.VISIBLE);
        }

        List<TextView> tagViews = tags.stream()
                .filter(Objects::nonNull)
                .filter(s -> s.length() > 0)
                .map(this::createTagView)
                .collect(Collectors.toList());

        // hack trick to detach
        ViewGroup tagsContainerParent = (ViewGroup) binding.tagsContainer.getParent();
        // Iterates backwards so removing a child does not shift the indices still to be visited.
        // Only views marked with the "tags" tag by addTagView are removed, and each is also
        // removed from tagsContainer.
        for (int i = tagsContainerParent.getChildCount() - 1; i >= 0; i--) {
            View view = tagsContainerParent.getChildAt(i);
            if (view.getTag() != null && view.getTag().equals("tags")) {
                tagsContainerParent.removeView(view);
                binding.tagsContainer.removeView(view);
            }
        }

        //add tags to container
        tagViews.forEach(tagView -> {
            addTagView(tagsContainerParent, tagView);
        });
    }

    /**
     * The view is inflated without a parent and gets a generated id; addTagView attaches it. It is
     * made non-clickable and non-focusable so it does not take taps or focus.
     */
    private TextView createTagView(String text) {
        TextView tagView = (TextView) getLayoutInflater().inflate(R.layout.widget_rounded_textview, null, false);
        tagView.setId(View.generateViewId());
        tagView.setText(text);
        tagView.setClickable(false);
        tagView.setFocusable(false);
        return tagView;
    }

    /**
     * The tag marker set here is what updateTags uses to find and remove these views on the next
     * update.
     */
    private void addTagView(ViewGroup container, TextView tagView) {
        tagView.setTag("tags");
        container.addView(tagView);
        binding.tagsContainer.addView(tagView);
    }

    /**
     * The property's entity list arrives in a callback, and the chooser is built from it only
     * then.
     */
    private void fetchPropertyEntities(int propertyId, CppRouteResponse.SDKErrorType errorType) {
        ((CalvitiaCoreApi) coreApi)
                .propertyManager()
                .getSearchEntityListByPropertyId(propertyId, list -> {
                    showLocationChooser(errorType, list);
                });
    }

    private void showLocationChooser(CppRouteResponse.SDKErrorType errorType, List<SearchEntity> selectNearbyEntities) {
        List<LocationChooserModel> models = LocationChooserDialog.from(selectNearbyEntities);
        showLocationChooserDialog(models, errorType);
    }

    /**
     * The dialog is only created when there are models. A null or empty list shows nothing. If a
     * dialog with this tag already exists, it is kept and the new models are not applied to it.
     */
    private void showLocationChooserDialog(List<LocationChooserModel> models, CppRouteResponse.SDKErrorType errorType) {

        if(models != null && !models.isEmpty()) {
            LocationChooserDialog dialog = (LocationChooserDialog) getChildFragmentManager().findFragmentByTag(LocationChooserDialog.TAG);
            if(dialog == null) {
                dialog = LocationChooserDialog.newInstance(
                        coreApi,
                        errorType,
                        new LocationChooserDialog.EventListener() {
                            @Override
                            public void onLocationSelected(EntityZone entityZone) {
                                ((CalvitiaCoreApi) coreApi)
                                        .assistedPositioning()
                                        .setAssistPosSelectedNearbyEntity(entityZone);


                                //setting start tag with coordinates from selected entityZone
                                Tag tag = new Tag(
                                        "default",
                                        getString(R.string.startLocation),
                                        entityZone.getLocation()
                                );
                                tag.setSetAsStartPoint(true);

                                //handling routing through proper methods - one for routing from any tag, and another routing from search entity
                                if(mapViewModel.getSelectedEntity() != null) {
                                    List<ItineraryStop> items = new ArrayList<>();
                                    items.add(ItineraryStop.createFromTag(tag));
                                    items.add(ItineraryStop.createFromSearchEntity(mapViewModel.getSelectedEntity().getSearchEntity()));
                                    // Passing null as the completion callback means no button
                                    // state is restored on this path, unlike onNavigateClicked.
                                    mapViewModel.requestRouting(items, null);
                                }
                                else if(mapViewModel.getSelectedTag() != null) {
                                    List<ItineraryStop> items = new ArrayList<>();
                                    items.add(ItineraryStop.createFromTag(tag));
                                    items.add(ItineraryStop.createFromTag(mapViewModel.getSelectedTag()));
                                    mapViewModel.requestRouting(items, null);
                                } else {
                                    mapViewModel.setStartTagToItinerary(tag);
                                    mapViewModel.processItineraryNavigationRequest();
                                }
                            }

                            @Override
                            public void onSelectLocationManually() {
                                if(routingErrorHandler != null) {
                                    // The class is passed so the parent knows which fragment to
                                    // relaunch after the user picks a position on the map.
                                    routingErrorHandler.onShowChooseMercatorThenLaunchFragment(EntityDetailFragment.class);
                                }
                            }
                        }
                );
                // Models are only set on a newly created dialog; the lookup above keeps an
                // existing one unchanged.
                dialog.setLocations(models);
                dialog.show(getChildFragmentManager(), LocationChooserDialog.TAG);
            }
        }

    }

    /**
     * Bound to the main looper, so the posted height measurement runs on the UI thread, where view
     * sizes can be read.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable updateHeightRunnable;
    /**
     * Debounces height updates: each call cancels the pending measurement and posts a new one 200
     * ms ahead. A burst of LiveData updates therefore yields one measurement, 200 ms after the
     * last of them.
     */
    private void scheduleHeightUpdate() {
        if(updateHeightRunnable != null) {
            handler.removeCallbacks(updateHeightRunnable);
        }
        updateHeightRunnable = () -> updateCollapsedHeight();
        handler.postDelayed(updateHeightRunnable, 200);
    }

    /**
     * Returns without effect when the view is gone, the fragment is detached, or the header is not
     * laid out. The parent is notified only when the height in dp changes. For example, if pxToDp
     * returns 280 while collapsedHeight is 312, the field becomes 280 and the listener gets 280.
     */
    private void updateCollapsedHeight() {
        if(getView() == null) return;
        Context context = getContext();
        if(context == null) return;

        int heightInPx = binding.layoutSelectedEntityFragment.getRoot().getHeight();
        int heightInDp = UnitsConverter.pxToDp(heightInPx, context);
        if(heightInDp <= 0) return;
        if(heightInDp != collapsedHeight) {
            collapsedHeight = heightInDp;
            bottomSheetListener.setCollapsedEntityDetailViewHeight(collapsedHeight);
        }
    }

    private void onHeaderClicked(View view) {
        bottomSheetListener.expandEntityDetailView();
    }

    /**
     * Immutable snapshot of the entity name's padding in pixels. Its constructor order (top,
     * bottom, start, end) differs from setPaddingRelative's (start, top, end, bottom), so each
     * call site names the fields explicitly.
     */
    static final class PaddingValues {
        final int paddingTop;
        final int paddingBottom;
        final int paddingStart;
        final int paddingEnd;

        PaddingValues(int paddingTop, int paddingBottom, int paddingStart, int paddingEnd) {
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
            this.paddingStart = paddingStart;
            this.paddingEnd = paddingEnd;
        }
    }



    //dialing button
    final void dialPhone(String telephone) {
        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
        startActivity(phoneIntent);
    }

    /**
     * Used as a touch listener: returning true consumes the touch, so the scroll view never sees
     * it.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Returning false leaves the touch to the scroll view's own handling.
     */
    private static boolean passTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Any exception while opening the link is swallowed, for example when no app can handle the
     * URI, so a bad link simply does nothing. The three social link openers below follow the same
     * rule.
     */
    private void openWebsite(String website, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
            getContext().startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    private void openTwitter(String twitterUrl, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl));
            getContext().startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    private void openInstagram(String instagramUrl, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
            getContext().startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    private void openFacebook(String facebookUrl, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            getContext().startActivity(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Implemented by the parent fragment, which owns the bottom sheet. Heights passed to
     * setCollapsedEntityDetailViewHeight are in dp.
     */
    public interface BottomSheetListener {
        void collapseEntityDetailView();
        void expandEntityDetailView();
        void setCollapsedEntityDetailViewHeight(int heightDp);
        void setBottomSheetDraggable(boolean draggable);
    }

    /**
     * Optional parent contract that supplies the promotions and alerts fragments and answers
     * whether an entity has alerts. When it is absent, those sections are simply not shown.
     */
    public interface AdditionalFunctionListener {
        Fragment getPromotionsFragment();
        void showAlertDialogForEntity(Entity entity);

        Fragment getAlertsPartialFragment(Entity entity);
        boolean hasAlerts(Entity entity);
    }
}
