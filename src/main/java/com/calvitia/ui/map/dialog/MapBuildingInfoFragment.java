/*
 * Dialog that shows one building's details, binding the BuildingInfo to the layout and composing
 * description, address, phone and website into a single text. The building and listener go through
 * a private constructor, not the arguments bundle, so they exist only on the instance created by
 * newInstance. An instance made through the public no-argument constructor has neither and
 * dismisses itself in onCreate. The close button hands the dialog to the listener instead of
 * dismissing it directly, and onResume sizes the window to almost the full screen.
 */
package com.calvitia.ui.map.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapBuildingInfoFragmentBinding;

public class MapBuildingInfoFragment extends DialogFragment {

    private MapBuildingInfoFragmentBinding binding;
    private BuildingInfo buildingInfo;
    private MapBuildingInfoDialogListener listener;

    /**
     * Public no-argument constructor used when the system recreates the fragment; it leaves both
     * the building and the listener null.
     */
    public MapBuildingInfoFragment() {
        this(null, null);
    }

    private MapBuildingInfoFragment(BuildingInfo buildingInfo, MapBuildingInfoDialogListener listener) {
        this.buildingInfo = buildingInfo;
        this.listener = listener;
    }

    public static MapBuildingInfoFragment newInstance(BuildingInfo buildingInfo, MapBuildingInfoDialogListener listener) {
        Bundle args = new Bundle();
        MapBuildingInfoFragment fragment = new MapBuildingInfoFragment(buildingInfo, listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        if (listener == null) {
            // Recreated by the system without the building and listener, so close instead of showing.
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = (MapBuildingInfoFragmentBinding) DataBindingUtil.inflate(inflater, R.layout.map_building_info_fragment, container, false);
        if (getContext() != null) {
            // Newlines inside the description become spaces so it reads as one paragraph, e.g.
            // "Main hall\nOpen daily" becomes "Main hall Open daily", followed by a blank line and
            // then the address, phone and website lines.
            String descriptionString = buildingInfo.getDescription().replace("\n", " ");
            StringBuilder addressInfo = new StringBuilder();
            addressInfo.append(descriptionString).append("\n\n");
            addressInfo.append(buildingInfo.getFullAddress()).append("\n");
            addressInfo.append(getString(R.string.phone) + ": " + buildingInfo.getPhoneNumber()).append("\n");
            addressInfo.append(getString(R.string.website) + ": " + buildingInfo.getWebsite());

            // The layout reads its bound fields from BuildingInfo, while the description view gets
            // the composed text set directly.
            binding.setBuildingInfo(buildingInfo);
            binding.tvBuildingDescription.setText(addressInfo.toString());
        }
        binding.btnClose.setOnClickListener(this::onCloseClick);
        return binding.getRoot();
    }

    private void onCloseClick (View view) {
        // Passes this dialog to the listener, which decides how to close it.
        listener.dismissBuildingInfoDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the fragment's context is an Activity.
        Activity activity = (Activity) getContext();
        Dialog dialog = getDialog();
        if(activity != null && dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            //Value to shrink the dialog width, height
            int shrinkDialogBy = 50;

            //To shrink the dialog width by margin value
            width -= shrinkDialogBy;

            //To shrink the dialog height by margin value
            height -= shrinkDialogBy;

            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(width, height);
            }
        }
    }
}
