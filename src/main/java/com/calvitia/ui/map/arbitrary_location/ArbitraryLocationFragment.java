/*
 * Shows an arbitrary map location sent through the shared MapViewModel and lets the user route to
 * it. Each event from the view model fills the subtitle with the building name and the title with
 * the floor name, both found through the building manager. For point shapes it projects the
 * coordinates to Mercator, wraps them in a Tag, stops the camera following the user and selects
 * that position on the map. selectedTag is written only by that point branch and read by the
 * navigate click, which asks the view model for a route from the user's location to the Tag and
 * re-enables the button in the routing callback.
 */
package com.calvitia.ui.map.arbitrary_location;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.core.utils.calcs.MapCalc;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.data.local.db.repositories.tags.Tag;
import com.calvitia.ui.databinding.ArbitraryLocationFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.models.beans.map.ItineraryStop;

import java.util.ArrayList;
import java.util.List;

public class ArbitraryLocationFragment extends Fragment {
    public static final String TAG = "ArbitraryLocationFragment";

    private ArbitraryLocationFragmentBinding binding;
    private MapUiApi mapUiApi;
    private MapViewModel mapViewModel;
    /**
     * Destination used by the navigate button; replaced each time a point-shaped location is shown
     * and left unchanged for other shapes.
     */
    private Tag selectedTag;


    /**
     * The arguments bundle stays empty; the fragment reads none of its arguments.
     */
    public static ArbitraryLocationFragment newInstance() {
        Bundle args = new Bundle();
        ArbitraryLocationFragment fragment = new ArbitraryLocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement CalvitiaMapUiApiProvider, otherwise this cast throws
        // ClassCastException.
        mapUiApi = ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi();
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(), mapUiApi);
        // The activity is the owner, so this fragment gets the same MapViewModel instance as other
        // components that request it from the same activity.
        mapViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = (ArbitraryLocationFragmentBinding) DataBindingUtil.inflate(inflater, R.layout.arbitrary_location_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observing with the view lifecycle owner delivers events only while the view, and so the
        // binding, exists.
        mapViewModel.getShowArbitraryLocationLiveData().observe(getViewLifecycleOwner(), this::onShowArbitraryLocation);

        Resources resources = view.getResources();
        binding.btnNavigate.setOnClickListener(view1 -> onNavigateClick(resources, view1));
    }

    private void onShowArbitraryLocation(ConsumableEvents.Event<ArbitraryLocation> arbitraryLocationEvent) {
        if (arbitraryLocationEvent == null) return;
        // The event's content may be null; that case changes no views and leaves selectedTag
        // unchanged.
        ArbitraryLocation arbitraryLocation = arbitraryLocationEvent.get();

        FloorInfo floorInfo = null;
        if (arbitraryLocation != null) {
            // If the building id is unknown, the subtitle keeps its previous text and floorInfo
            // stays null.
            BuildingInfo buildingInfo = mapUiApi.getMapApi().getCoreApi().buildingManager().getBuildingInfo(arbitraryLocation.getZone().getBuildingId());
            if (buildingInfo != null) {
                floorInfo = buildingInfo.getFloorInfo(arbitraryLocation.getZone().getFloorId());
                //Set the arbitrary location subtitle building name
                String buildingName = !TextUtils.isEmpty(buildingInfo.getLongName()) ? buildingInfo.getLongName() : buildingInfo.getShortName();
                binding.tvSubtitle.setText(buildingName);
            }

            //Set the arbitrary location title floor level name
            String titleText = getString(R.string.fixed_location);
            // The long name is preferred and the short name is used when the long name is empty;
            // without floor info the fixed_location string stays as the title.
            if (floorInfo != null) {
                titleText = !TextUtils.isEmpty(floorInfo.getLongName()) ? floorInfo.getLongName() : floorInfo.getShortName();
            }
            binding.tvTitle.setText(titleText);
            // The type check ignores case, so "Point" and "POINT" both match.
            if (arbitraryLocation.getShape().type.toLowerCase().equals("point")) {
                Zone zone = arbitraryLocation.getZone();
                List<Double> coordinates = arbitraryLocation.getShape().coordinates;
                // Coordinates follow GeoJSON position order, [longitude, latitude], so index 1 is
                // the latitude and index 0 the longitude.
                double latitude = coordinates.get(1);
                double longitude = coordinates.get(0);

                Mercator mercator = MapCalc.toMercator(latitude, longitude);
                double mercatorX = mercator.getX();
                double mercatorY = mercator.getY();

                // Keeps the property, building and floor of the original zone and replaces only
                // the position with the projected x and y.
                MercatorZone mercatorZone = new MercatorZone(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), mercatorX, mercatorY);
                selectedTag = new Tag("default", titleText, mercatorZone);
                // Following is turned off before the point is selected, so the map is not tied to
                // the user's position while the chosen point is shown.
                mapUiApi.getMapApi().setCameraFollowUser(false);
                mapUiApi.getMapApi().selectMapPositionLocation(selectedTag.toMercatorZone());
            }
        }
    }

    /**
     * The button stays disabled until onRoutingFinished runs.
     */
    private void onNavigateClick(Resources res, View view) {
        //Disable the button to prevent multiple clicks
        binding.btnNavigate.setEnabled(false);

        //Create the path from Start and Destination
        List<ItineraryStop> itineraryStopArrayList = new ArrayList<>();
        // Stop order matters: the first stop is the start, taken from the user's current location,
        // and the second is the shown Tag.
        ItineraryStop startPoint = ItineraryStop.createFromMyLocation(res);
        ItineraryStop endPoint = ItineraryStop.createFromTag(selectedTag);
        itineraryStopArrayList.add(startPoint);
        itineraryStopArrayList.add(endPoint);

        mapViewModel.requestRouting(itineraryStopArrayList, this::onRoutingFinished);
    }

    /**
     * The Void argument carries no data; the call only signals that the routing request is
     * finished.
     */
    private void onRoutingFinished(Void aVoid) {
        //Enable Navigate button
        if (binding != null) {
            binding.btnNavigate.setEnabled(true);
        }
    }
}
