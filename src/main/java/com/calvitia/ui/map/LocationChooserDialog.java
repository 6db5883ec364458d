/*
 * Lists candidate start locations, filters them through a search box and reports either a picked
 * entity zone or a request to set the location manually. The caller creates the dialog with
 * newInstance and passes rows with setLocations before show; the adapter built in onCreateView
 * reports taps back through onLocationSelected. One static from method builds rows from nearby
 * zone distances plus the building's search entities, skipping entity ids already listed; the
 * other builds rows from a collection of search entities. The listener, core API and rows live
 * only in fields, so a copy recreated by the system has none of them and closes itself.
 */
package com.calvitia.ui.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SearchView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.positioning.BuildingSearchEntities;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.LocationChooserDialogBinding;
import com.calvitia.ui.map.adapters.LocationChooserAdapter;
import com.calvitia.ui.models.internal.LocationChooserModel;
import com.calvitia.ui.utils.helpers.AndroidHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LocationChooserDialog extends DialogFragment implements LocationChooserAdapter.EventListener {

    public static final String TAG = "LocationChooserDialog";

    private LocationChooserDialogBinding binding;

    private List<LocationChooserModel> locations;
    private EventListener listener;
    private CoreApi coreApi;
    /**
     * Only UNKNOWN_USER_POSITION_WAYFINDING changes the dialog, by replacing the message text.
     */
    private final CppRouteResponse.SDKErrorType errorType;

    /**
     * No-argument constructor used by the fragment framework; it leaves the core API, listener and
     * error type null.
     */
    public LocationChooserDialog() {
        this(null, null, null);
    }

    /**
     * The arguments are kept in fields and are not saved in a Bundle, so they do not survive
     * recreation.
     */
    public LocationChooserDialog(CoreApi coreApi, EventListener listener, CppRouteResponse.SDKErrorType errorType) {
        this.listener = listener;
        this.coreApi = coreApi;
        this.errorType = errorType;
    }

    public static LocationChooserDialog newInstance(CoreApi coreApi, CppRouteResponse.SDKErrorType errorType,
                                                    EventListener listener) {
        return new LocationChooserDialog(coreApi, listener, errorType);
    }

    public void setLocations(List<LocationChooserModel> locations) {
        this.locations = locations;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        if (listener == null) {
            // Recreated by the system without the locations and listener, so close instead of showing.
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.location_chooser_dialog, container, false);

        // Uses whatever list setLocations stored, so setLocations has to run before the dialog is
        // shown.
        final LocationChooserAdapter adapter = new LocationChooserAdapter(coreApi, locations, this);

        binding.rvLocationList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        binding.rvLocationList.setAdapter(adapter);

        binding.ibClose.setOnClickListener(this::onCloseClicked);
        // Compares the SWIG integer values rather than the enum objects.
        final int UNKNOWN_ERROR_VALUE = CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING.swigValue();
        if(errorType != null && errorType.swigValue() == UNKNOWN_ERROR_VALUE) {
            binding.tvDialogMessage.setText(R.string.err_routing_unknown_user_pos_wayfinding);
        }
        binding.svSearchLocation.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the rows on every keystroke; submitting does nothing extra, since both
                // callbacks return false.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        binding.btnSetLocationManually.setOnClickListener(this::onSetManuallyClicked);

        // The dialog opens without the search field holding focus or the keyboard showing.
        binding.svSearchLocation.clearFocus();
        AndroidHelper.hideKeyboard(getActivity());

        return binding.getRoot();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onSetManuallyClicked(View view) {
        if (listener != null) {
            listener.onSelectLocationManually();
        }
        // Dismisses the dialog even when no listener is set.
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) return;
        // The context is cast to Activity to reach its window manager.
        Activity activity = (Activity) context;
        Dialog dialog = getDialog();
        if (activity != null && dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Window window = dialog.getWindow();
            // Sets the dialog window to full width and wrapped height each time the dialog
            // resumes.
            if (window != null)
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    @Override
    public void onLocationSelected(int property, int building, int floor, int entityId) {
        // Dismisses first, then builds the zone from the four ids the adapter reports and passes
        // it on.
        dismiss();
        EntityZone entityZone = new EntityZone(property, building, floor, entityId);
        listener.onLocationSelected(entityZone);
    }

    public interface EventListener {
        void onLocationSelected(EntityZone entityZone);
        void onSelectLocationManually();
    }

    /**
     * Returns null for null input. For an empty list, no nearby rows are added and no building is
     * looked up, so the result is empty.
     */
    public static List<LocationChooserModel> from(List<EntityZoneDistance> zoneDistances, CoreApi coreApi) {

        if(zoneDistances == null) return null;

        List<LocationChooserModel> retLocations = new ArrayList<LocationChooserModel>();

        // Entity ids of the nearby rows, used below to skip search-entity zones that are already
        // listed.
        Set<Integer> objectIds = new HashSet<>();

        for (EntityZoneDistance zoneDist: zoneDistances) {
            EntityZone entityZone = zoneDist.getEntityZone();

            if(entityZone != null) {
                Entity entity = coreApi.propertyManager().getCachedEntity(entityZone);
                if(entity != null) {
                    // Only entities that are listed here are recorded, so their search entries
                    // are not listed a second time below. An entity whose name is empty is left
                    // out of the list.
                    if(!entity.getName().isEmpty()) {
                        objectIds.add(entity.getEntityId());
                        LocationChooserModel locationChooserModel = new LocationChooserModel(entity.getName(),
                                entityZone);
                        retLocations.add(locationChooserModel);
                    }
                }
            }
        }
        // The building comes from the first entry. Without a first zone no search entities are added.
        EntityZone firstZone = zoneDistances.isEmpty() ? null : zoneDistances.get(0).getEntityZone();
        if (firstZone == null) return retLocations;
        int buildingId = firstZone.getBuildingId();
        // Search entities come only from cached building data; when none is cached, only the
        // nearby rows are returned.
        BuildingData buildingData = coreApi.buildingManager().getCachedBuildingData(buildingId);
        if(buildingData != null) {
            BuildingSearchEntities searchEntities = buildingData.getBuildingSearchEntities();
            if(searchEntities != null) {
                // Each named search entity adds one row per non-null zone whose entity id is not
                // yet listed. For example, with nearby ids {12}, a search entity with zones for
                // ids 12 and 15 adds only the row for 15. The ids of rows added here are not
                // recorded, so two search entities sharing an id both appear.
                for (SearchEntity searchEntity : searchEntities.getSearchEntityMap().values()) {
                    if (searchEntity.getName() != null && !searchEntity.getName().isEmpty()) {
                        Iterator<EntityZone> it = searchEntity.getEntityZones().iterator();
                        while (it.hasNext()) {
                            EntityZone entityZone = it.next();
                            if (entityZone != null) {
                                if (!objectIds.contains(entityZone.getEntityId())) {
                                    LocationChooserModel locationChooserModel = new LocationChooserModel(searchEntity.getName(),
                                            entityZone);
                                    if (searchEntity != null && searchEntity.getCategoryName() != null) {
                                        locationChooserModel.setCategoryName(searchEntity.getCategoryName());
                                    }
                                    retLocations.add(locationChooserModel);
                                }
                            }
                        }
                    }
                }
            }
        }
        return retLocations;
    }

    /**
     * Null input returns null. Each named search entity gives one row per non-null zone, with its
     * category name when present. Unlike the other overload, this one does no deduplication.
     */
    public static List<LocationChooserModel> from(Collection<SearchEntity> searchEntities) {
        if(searchEntities == null) return null;

        List<LocationChooserModel> retLocations = new ArrayList<LocationChooserModel>();

        for (SearchEntity searchEntity : searchEntities) {
            if(searchEntity.getName() != null && !searchEntity.getName().isEmpty()) {
                Iterator<EntityZone> it = searchEntity.getEntityZones().iterator();
                while (it.hasNext()) {
                    EntityZone entityZone = it.next();
                    if(entityZone != null) {
                        LocationChooserModel locationChooserModel = new LocationChooserModel(searchEntity.getName(),
                                entityZone);
                        if(searchEntity != null && searchEntity.getCategoryName() != null) {
                            locationChooserModel.setCategoryName(searchEntity.getCategoryName());
                        }

                        retLocations.add(locationChooserModel);
                    }
                }
            }
        }
        return retLocations;

    }
}
