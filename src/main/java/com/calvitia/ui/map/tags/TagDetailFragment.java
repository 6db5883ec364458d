/*
 * Shows the details of one stored tag over the map and turns its buttons into map actions. The tag
 * id from the arguments goes to TagDetailViewModel, whose LiveData values fill the title,
 * subtitles, distance and favourite checkbox and move the map camera. Edit and delete are passed
 * to the Listener, while navigate and add-to-itinerary go to the activity-scoped MapViewModel.
 * When routing fails because the user position is unknown, the fragment collects nearby places and
 * offers them in a LocationChooserDialog. It uses assisted-positioning candidates in the selected
 * building, or else the property's search entities, and the chosen place becomes the route start.
 */
package com.calvitia.ui.map.tags;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.calvitia.corepositioning.cppObjects.swig.AnalyticsBundleContent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.EntityZoneDistanceVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.map.MapApi;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.TagDetailFragmentBinding;
import com.calvitia.ui.map.LocationChooserDialog;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.RoutingErrorHandler;
import com.calvitia.ui.map.selected_entity.EntityDetailFragment;
import com.calvitia.ui.models.beans.map.ItineraryStop;
import com.calvitia.ui.models.internal.LocationChooserModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class TagDetailFragment extends Fragment {

  public static final String TAG = "TagDetailFragment";

  private static final String ARG_TAG_ID = "ARG_TAG_ID";

  /**
   * These three API handles are filled in onCreate from the activity's provider: mapApi is taken
   * from mapUiApi, and coreApi from mapApi.
   */
  private CoreApi coreApi;
  private MapApi mapApi;
  private MapUiApi mapUiApi;
  private TagDetailViewModel viewModel;
  private MapViewModel mapViewModel;
  /**
   * Set only by the newInstance factories, so a fragment recreated by the framework through its
   * no-argument constructor has none; every use checks for null.
   */
  private Listener listener;

  /**
   * The parent fragment, set in onAttach. The location chooser uses it for manual location
   * selection.
   */
  private RoutingErrorHandler routingErrorHandler = null;

  public static TagDetailFragment newInstance(int tagId, Listener listener) {
    Bundle args = new Bundle();
    args.putInt(ARG_TAG_ID, tagId);
    TagDetailFragment fragment = new TagDetailFragment();
    fragment.listener = listener;
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Only the tag's id is stored; the view model loads everything else from it.
   */
  public static TagDetailFragment newInstance(Tag tag, Listener listener) {
    Bundle args = new Bundle();
    args.putInt(ARG_TAG_ID, tag.getId());
    TagDetailFragment fragment = new TagDetailFragment();
    fragment.listener = listener;
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Fails fast unless the activity implements CalvitiaMapUiApiProvider and the parent implements
   * RoutingErrorHandler, since both are cast later.
   */
  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    if (!(context instanceof CalvitiaMapUiApiProvider)) {
      throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
    }
    if (!(getParentFragment() instanceof RoutingErrorHandler)) {
      throw new IllegalStateException("parent fragment must implement " + RoutingErrorHandler.class.getSimpleName());
    }
    this.routingErrorHandler = (RoutingErrorHandler) getParentFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
    this.mapApi = mapUiApi.getMapApi();
    this.coreApi = mapApi.getCoreApi();

    Application application = requireActivity().getApplication();
    ViewModelProvider.Factory tagDetailVmFactory = TagDetailViewModel.createProvider(application, mapUiApi.getMapApi());
    // This view model is scoped to this fragment. MapViewModel below is scoped to the activity, so
    // routing and itinerary state outlive this fragment.
    viewModel = new ViewModelProvider(this, tagDetailVmFactory).get(TagDetailViewModel.class);
    ViewModelProvider.Factory mapVmFactory = MapViewModel.createProvider(application, mapUiApi);
    mapViewModel = new ViewModelProvider(requireActivity(), mapVmFactory).get(MapViewModel.class);

    if (listener != null) {
      listener.onTagDetailFragmentCreated();
    }
  }

  @Override
  public void onDestroy() {
    // Mirrors the created notice from onCreate and is sent before super.onDestroy.
    if (listener != null) {
      listener.onTagDetailFragmentDestroyed();
    }
    super.onDestroy();
  }

  private TagDetailFragmentBinding binding;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    binding = TagDetailFragmentBinding.inflate(inflater, container, false);
    binding.setLifecycleOwner(getViewLifecycleOwner());

    return binding.getRoot();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared here; onRoutingFinished checks for null because a routing request can finish after
    // the view is gone.
    binding = null;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // getArguments is used without a null check, so the fragment has to come from a newInstance
    // factory; a bundle without the id passes -1 to init.
    int tagId = getArguments().getInt(ARG_TAG_ID, -1);
    viewModel.init(tagId);

    AnalyticsBundleContent bundle = new CalvitiaAnalyticsApi.AnalyticsBundleBuilder()
      .build();
    CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:SELECT_TAG", bundle);

    binding.ivSingleCover.setClipToOutline(true);
    binding.btnEdit.setOnClickListener(this::onEditClicked);
    binding.btnDelete.setOnClickListener(this::onDeleteClicked);

    // Each zone the view model emits moves the camera to the tag.
    viewModel.getMercatorZoneLiveData().observe(getViewLifecycleOwner(), this::moveMapToZone);
    viewModel.isFavoriteLiveData().observe(getViewLifecycleOwner(), this::updateFavoriteState);
    // Attached after the favourite observer is set up; updateFavoriteState removes and restores
    // this listener whenever it applies a value.
    binding.cbFavorite.setOnCheckedChangeListener(this::onFavoriteChanged);
    // The fragment root view is passed along so that the my-location stop can read resources from
    // it.
    binding.btnNavigate.setOnClickListener(btnNavigate -> onNavigateClicked(view, btnNavigate));
    mapViewModel.getRoutingRequestErrorEvent().observe(
      getViewLifecycleOwner(),
      this::onRoutingRequestError
    );
    binding.btnAddToItinerary.setOnClickListener(this::onAddToItineraryClicked);

    viewModel.getTitleLiveData().observe(getViewLifecycleOwner(), this::showTitle);
    viewModel.getTagTypeLiveData().observe(getViewLifecycleOwner(), this::updateTagType);
    viewModel.getBuildingNameLiveData().observe(getViewLifecycleOwner(), this::showSubtitle1);
    viewModel.getRelativeTimeSpanStringLiveData().observe(getViewLifecycleOwner(), this::showSubtitle2);

    // distance subtitle
    viewModel.getDistanceLiveData().observe(getViewLifecycleOwner(), this::showDistance);
  }

  private void onEditClicked(View view) {
    // Passes the current value as it is, so editTag receives null if the tag has not loaded yet.
    Tag tag = viewModel.getTagLiveData().getValue();
    if (listener != null) {
      listener.editTag(tag);
    }
  }

  private void onDeleteClicked(View view) {
    final Tag tag = viewModel.getTagLiveData().getValue();
    // A tag that has not loaded cannot be named in the prompt, so a generic error toast is shown
    // instead.
    if (tag == null) {
      Toast.makeText(getContext(), getContext().getString(R.string.an_error_occurred), Toast.LENGTH_SHORT)
        .show();
      return;
    }

    // Only the positive button deletes anything, and it deletes the tag captured here even if the
    // LiveData changes while the dialog is open.
    new AlertDialog.Builder(getContext())
      .setTitle(getContext().getString(R.string.delete_tag_title))
      .setMessage(getString(R.string.delete_tag_message, tag.getName()) + "?")
      .setNegativeButton(R.string.cancel, TagDetailFragment::dismissDialog)
      .setPositiveButton(R.string.delete, (dialog, which) -> deleteConfirmed(tag, dialog, which))
      .show();
  }

  private static void dismissDialog(DialogInterface d, int i) {
    d.dismiss();
  }

  private void deleteConfirmed(Tag tag, DialogInterface dialog, int i) {
    if (listener != null) {
      listener.deleteTag(tag);
    }
  }

  private void moveMapToZone(MercatorZone mapPos) {
    // Turns off following the user before the move, then moves the camera to the tag's zone with a
    // duration of 0.3f.
    mapUiApi.getMapApi().setCameraFollowUser(false);
    UpdateMapEvent event = new UpdateMapEvent();
    event.setDuration(0.3f);
    event.setNewMapPos(mapPos);
    mapUiApi.getMapApi().onUpdateMapEvent(event);
  }

  private void updateFavoriteState(Boolean isFav) {
    // The change listener is detached around setChecked, so a value from the view model is not
    // saved again and shows no toast.
    if (binding.cbFavorite.isChecked() != isFav) {
      binding.cbFavorite.setOnCheckedChangeListener(null);
      binding.cbFavorite.setChecked(isFav);
      binding.cbFavorite.setOnCheckedChangeListener(this::onFavoriteChanged);
    }
  }

  private void onFavoriteChanged(CompoundButton buttonView, boolean isFav) {
    // Each toggle by the user saves the new state through the view model and confirms it with a
    // toast.
    if (isFav) {
      viewModel.saveAsFavorite(true);
      Toast.makeText(getContext(), getContext().getString(R.string.saved), Toast.LENGTH_SHORT)
        .show();
    } else {
      viewModel.saveAsFavorite(false);
      Toast.makeText(getContext(), getContext().getString(R.string.removed), Toast.LENGTH_SHORT)
        .show();
    }
  }

  /**
   * view is the fragment root and v is the button that was tapped.
   */
  private void onNavigateClicked(View view, View v) {
    Tag tag = viewModel.getTagLiveData().getValue();

    if (tag != null) {
      // The route has two stops, the user's current location first and the tag second.
      List<ItineraryStop> stops = new ArrayList<>();
      stops.add(ItineraryStop.createFromMyLocation(view.getResources()));
      stops.add(ItineraryStop.createFromTag(tag));

      // The button stays disabled until onRoutingFinished runs, so repeated taps cannot start a
      // second request meanwhile.
      binding.btnNavigate.setEnabled(false);
      mapViewModel.requestRouting(stops, this::onRoutingFinished);
    }
  }

  private void onRoutingFinished(Void aVoid) {
    if (binding != null) {
      binding.btnNavigate.setEnabled(true);
    }
  }

  private void onRoutingRequestError(ConsumableEvents.Event event) {
    // A null event, or an event whose get() returns null, is ignored.
    if (event == null) {
      return;
    }
    MapViewModel.RouteRequestError error = (MapViewModel.RouteRequestError) event.get();
    if (error == null) {
      return;
    }

    // Only an unknown user position is handled, and only while a parent handler is attached; other
    // error types do nothing in this fragment.
    if (error.errorType == CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING &&
      routingErrorHandler != null) {

      CppRouteResponse.SDKErrorType errorType = error.errorType;
      int buildingId = mapApi.getSelectedLocation().getBuildingId();
      int propertyId = mapApi.getSelectedLocation().getPropertyId();

      // A building id of -1 means none is selected; then, as when no nearby list exists,
      // candidates come from the whole property through loadNearbyLocations.
      if (buildingId != -1) {

        SelectNearbyEntityList nearbyEntities = ((CalvitiaCoreApi) coreApi).assistedPositioning().getSelectNearbyEntityList(buildingId);

        if (nearbyEntities != null) {
          if (nearbyEntities != null) {
            EntityZoneDistanceVector zones = nearbyEntities.getEntityZoneDistances();

            if (zones != null) {
              // An empty vector shows no chooser and does not fall back to the property search.
              if (!zones.isEmpty()) {
                List<EntityZoneDistance> borrowedList = zones.stream()
                  .map(EntityZoneDistance::new)
                  .collect(Collectors.toList());

                List<LocationChooserModel> models = LocationChooserDialog.from(borrowedList, coreApi);
                showLocationChooser(models, errorType);
              }
            }
          }
        } else {
          loadNearbyLocations(propertyId, errorType);
        }
      } else {
        loadNearbyLocations(propertyId, errorType);
      }
    }
  }

  private void onAddToItineraryClicked(View v) {
    Tag tag = viewModel.getTagLiveData().getValue();
    // The tag is added only once it has loaded; a tap before that does nothing.
    if (tag != null) {
      ItineraryStop stop = ItineraryStop.createFromTag(tag);
      mapViewModel.onAddToItineraryClicked(stop);
    }
  }

  private void showTitle(String title) {
    binding.tvTitle.setText(title);
  }

  private void updateTagType(String tagType) {
    if (!TextUtils.isEmpty(tagType)) {
      // Every value, listed or not, reaches the same branch, so all tag types show the same cover
      // and logo. An empty or null type leaves the images unchanged.
      switch (tagType) {
        case "default":
        case "type1":
        case "type2":
        case "type3":
        case "type4":
        default:
          binding.ivSingleCover.setImageResource(R.drawable.placeholder3x1);
          binding.ivLogo.setImageResource(R.drawable.ic_icon_tag);
          break;
      }
    }
  }

  private void showSubtitle1(String subtitle) {
    // The first subtitle is hidden when empty and shown again when a value arrives.
    if (TextUtils.isEmpty(subtitle)) {
      binding.tvSubtitle1.setVisibility(View.GONE);
    } else {
      binding.tvSubtitle1.setVisibility(View.VISIBLE);
      binding.tvSubtitle1.setText(subtitle);
    }
  }

  private void showSubtitle2(String subtitle) {
    binding.tvSubTitle2b.setText(subtitle);
  }

  private void showDistance(String distance) {
    if (!TextUtils.isEmpty(distance)) {
      // The distance text becomes the single argument of distance_1arg, formatted with the
      // device's default locale; an empty value hides the line.
      String formatted = String.format(Locale.getDefault(), getString(R.string.distance_1arg), distance);
      binding.tvSubTitle2a.setText(formatted);
      binding.tvSubTitle2a.setVisibility(View.VISIBLE);
    } else {
      binding.tvSubTitle2a.setVisibility(View.GONE);
    }
  }

  private void loadNearbyLocations(int propertyId, CppRouteResponse.SDKErrorType errorType) {
    // The lookup is asynchronous; the chooser opens from its callback, with the error type
    // captured for it.
    coreApi.propertyManager()
      .getSearchEntityListByPropertyId(propertyId, loadedEntities -> onPropertyLocationsLoaded(errorType, loadedEntities));
  }

  private void onPropertyLocationsLoaded(CppRouteResponse.SDKErrorType errorType, List locations) {
    showLocationChooser(LocationChooserDialog.from(locations), errorType);
  }

  private void showLocationChooser(List<LocationChooserModel> models, CppRouteResponse.SDKErrorType errorType) {
    // The chooser opens only when there are candidates. None, or null, shows nothing.
    if (models != null && !models.isEmpty()) {
      // An open chooser under LocationChooserDialog.TAG in the child manager blocks a second one,
      // so repeated errors open at most one dialog.
      LocationChooserDialog currentInstance = (LocationChooserDialog) getChildFragmentManager()
        .findFragmentByTag(LocationChooserDialog.TAG);
      if (currentInstance == null) {
        LocationChooserDialog locationChooser = LocationChooserDialog
          .newInstance(coreApi, errorType, new LocationChooserDialog.EventListener() {
            @Override
            public void onSelectLocationManually() {
              if (routingErrorHandler != null) {
                routingErrorHandler.onShowChooseMercatorThenLaunchFragment(EntityDetailFragment.class);
              }
            }

            @Override
            public void onLocationSelected(EntityZone location) {
              ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedNearbyEntity(location);
              Tag startPointTag = new Tag("default", getString(R.string.startLocation), location.getLocation());
              startPointTag.setSetAsStartPoint(true);

              // The destination is the selected entity if there is one, otherwise the selected
              // tag; with neither, only the start is stored in the itinerary.
              if (mapViewModel.getSelectedEntity() != null) {
                List<ItineraryStop> stops = new ArrayList<>();
                stops.add(ItineraryStop.createFromTag(startPointTag));
                stops.add(ItineraryStop.createFromSearchEntity(mapViewModel.getSelectedEntity().getSearchEntity()));

                mapViewModel.requestRouting(stops, null);
              } else if (mapViewModel.getSelectedTag() != null) {
                List<ItineraryStop> stops = new ArrayList<>();
                stops.add(ItineraryStop.createFromTag(startPointTag));
                stops.add(ItineraryStop.createFromTag(mapViewModel.getSelectedTag()));

                mapViewModel.requestRouting(stops, null);
              } else {
                // Set Start Tag and propose navigation to the destination selected by the user
                mapViewModel.setStartTagToItinerary(startPointTag);
                mapViewModel.processItineraryNavigationRequest();
              }
            }
          });

        // The locations are set on the instance before show, since newInstance takes only the API,
        // the error type and the listener.
        locationChooser.setLocations(models);
        locationChooser.show(getChildFragmentManager(), LocationChooserDialog.TAG);
      }
    }
  }

  /**
   * Host callbacks: lifecycle notices from onCreate and onDestroy, plus edit and delete requests
   * that this fragment does not carry out itself.
   */
  public interface Listener {
    void onTagDetailFragmentCreated();

    void onTagDetailFragmentDestroyed();

    void editTag(Tag tag);

    void deleteTag(Tag tag);
  }

}
