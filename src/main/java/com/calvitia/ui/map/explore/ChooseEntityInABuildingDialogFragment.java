/*
 * Shows a dialog listing the zones of one searchable item that lie in a single building, and
 * reports the zone the user taps. The searchable, building id, core API and listener arrive only
 * through newInstance and are kept in fields. A fragment rebuilt by the system through the empty
 * constructor therefore has none of them and closes itself in onCreate. onViewCreated filters the
 * zones into MultiLocationModel rows and hands them to MultiLocationsSearchableAdapter, then
 * fetches each row's nearby landmark on a background thread, and the rows pick the names up
 * through each model's LiveData. A tap goes to onLocationSelected, which closes the dialog and
 * passes the zone to the listener.
 */
package com.calvitia.ui.map.explore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.ChooseEntityInABuildingDialogFragmentBinding;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef", "FieldCanBeLocal"})
public class ChooseEntityInABuildingDialogFragment extends DialogFragment {

    // Public tag for callers; nothing in this class reads it.
    public static final String TAG = "ChooseEntityInABuildingDialogFragment";

    // Zones whose building id differs from this value are left out of the list; the empty
    // constructor leaves it at 0.
    private final int buildingId;

    // Used when the framework recreates the fragment; every field then ends up null or 0, which
    // onCreate and onViewCreated check for.
    public ChooseEntityInABuildingDialogFragment() {
        this(null, 0, null, null);
    }

    private ChooseEntityInABuildingDialogFragment(ISearchable searchable,
                                                  int buildingId,
                                                  Listener listener,
                                                  CoreApi coreApi) {
        this.searchable = searchable;
        this.listener = listener;
        this.coreApi = coreApi;
        this.buildingId = buildingId;
    }

    private ISearchable searchable;
    private Listener listener;
    private final CoreApi coreApi;

    private ChooseEntityInABuildingDialogFragmentBinding binding;

    // The arguments bundle is left empty, so none of these values survive recreation; they live
    // only in the instance fields.
    public static ChooseEntityInABuildingDialogFragment newInstance(ISearchable searchable,
                                                                    int buildingId,
                                                                    CoreApi coreApi,
                                                                    Listener listener) {
        ChooseEntityInABuildingDialogFragment fragment =
                new ChooseEntityInABuildingDialogFragment(searchable, buildingId, listener, coreApi);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true); //to allow user dismiss with 'Back' key
        if (listener == null) {
            // Recreated by the system without the searchable and listener, so close instead of showing.
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater,
                R.layout.choose_entity_in_a_building_dialog_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Returns without building the list when the fragment is detached or the searchable is
        // missing, which leaves the inflated layout empty.
        final Context context = getContext();
        if (context == null || searchable == null) {
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        binding.rvExploreLocationOptionList.setLayoutManager(layoutManager);

        MultiLocationsSearchableAdapter adapter = new MultiLocationsSearchableAdapter(
                getViewLifecycleOwner(),
                this::onLocationSelected
        );

        final Set<EntityZone> entityZones = searchable.getEntityZones();
        final int selectedBuildingId = buildingId;
        // propertyInfo may be null; createMultiLocationModel then leaves the building and floor
        // names unset.
        final PropertyInfo propertyInfo = coreApi
                .propertyManager()
                .getInfo(searchable.getPropertyId());

        // Null zones are dropped before the building check, which would otherwise throw on them.
        // For example, zones in buildings 3, 3 and 5 with buildingId 3 give two rows.
        final List<MultiLocationModel> items = entityZones.stream()
                .filter(Objects::nonNull)
                .filter(ezone -> matchesBuilding(selectedBuildingId, ezone))
                .map(ezone -> createMultiLocationModel(propertyInfo, ezone))
                .collect(Collectors.toList());

        adapter.setItems(items);
        binding.rvExploreLocationOptionList.setAdapter(adapter);
        binding.rvExploreLocationOptionList.addItemDecoration(
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        binding.rvExploreLocationOptionList.setHasFixedSize(true);

        // The count is of the filtered rows, so two matching zones give "2 " followed by the
        // locations string.
        final String numLocationsText = items.size() + " " + getString(R.string.locations);
        binding.tvExploreLocationOptionNumLocations.setText(numLocationsText);

        Glide.with(view.getContext())
                .load(searchable.getIconUrl())
                .into(binding.ivExploreLocationOptionLogo);

        binding.tvExploreLocationPropertyName.setText(searchable.getName());

        // This runs after the adapter holds the items, off the main thread, since each lookup
        // waits for its result. Rows observe each model's landmark LiveData, so names appear
        // whenever they are set.
        CompletableFuture.runAsync(() -> items.forEach(this::loadNearbyLandmarkName));
    }

    // Dismisses first, with state loss allowed so the call still works after the host has saved
    // its state. Then it passes the chosen zone and the original searchable to the listener.
    private void onLocationSelected(MultiLocationModel multiLocationModel) {
        final EntityZone entityZone = multiLocationModel.getEntityZone();
        dismissAllowingStateLoss();
        this.listener.onViewClicked(entityZone, searchable);
    }

    // Runs on the runAsync worker thread and blocks on the future returned by
    // fetchNearbyLandmarkName. Any exception, including a core API that is not a CalvitiaCoreApi,
    // stores an empty name, which the row treats as no landmark and hides.
    private void loadNearbyLandmarkName(MultiLocationModel multiLocationModel) {
        try {
            final String landmarkName = multiLocationModel
                    .getEntityZone()
                    .fetchNearbyLandmarkName(((CalvitiaCoreApi) this.coreApi).getMetadataRepository(),
                            this.searchable.getName())
                    .get();
            multiLocationModel.setNearByLandmarkName(landmarkName);
        } catch (Exception e) {
            multiLocationModel.setNearByLandmarkName("");
        }
    }

    private static boolean matchesBuilding(int selectedBuildingId, EntityZone ezone) {
        return ezone.getBuildingId() == selectedBuildingId;
    }

    // Fills the names in two steps. The building is looked up by the zone's building id in the
    // property's building map, and the floor by the zone's floor id within that building. Any
    // level that is missing leaves the remaining names unset. No distance is set here, so rows in
    // this dialog show an empty distance.
    private MultiLocationModel createMultiLocationModel(
            @Nullable PropertyInfo propertyInfo,
            EntityZone entityZone) {
        final MultiLocationModel multiLocationModel = new MultiLocationModel();
        multiLocationModel.setEntityZone(entityZone);
        multiLocationModel.setSearchEntityName(searchable.getName());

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
        return multiLocationModel;
    }

    // Widens the dialog window to full width with its height wrapping the content; it returns
    // early when there is no context or dialog yet.
    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        Activity activity = (Activity) context;
        Dialog dialog = getDialog();

        if (activity == null || dialog == null) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

    }

    // Receives the chosen zone; it is called after the dialog has been asked to dismiss.
    public interface Listener {
        void onViewClicked(EntityZone entityZone, ISearchable searchable);
    }
}
