/*
 * A panel that shows the property, building and floor the map is on, plus a navigate button. The
 * public update methods post their work to the view, so text changes run on the UI thread once the
 * view exists. Calls made before the view is created or after it is gone are dropped. Navigate
 * taps go to the listener given to newInstance, and mapUiApi is taken from the host activity in
 * onAttach.
 */
package com.calvitia.ui.map;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapPropertyInfoFragmentBinding;
import com.calvitia.ui.map.dialog.MapBuildingInfoDialogListener;
import com.calvitia.ui.map.dialog.MapBuildingInfoFragment;

public class PropertyInfoFragment
        extends Fragment
        implements MapBuildingInfoDialogListener
{
    public static final String TAG = "PropertyInfoFragment";
    private Listener listener;
    private MapPropertyInfoFragmentBinding binding;
    private MapUiApi mapUiApi;
    public static PropertyInfoFragment newInstance(Listener listener) {
        Bundle args = new Bundle();
        PropertyInfoFragment fragment = new PropertyInfoFragment();
        // The listener is kept only in this field, not in the arguments; a fragment the system
        // recreates through the empty constructor has none, and onNavigateClicked then does
        // nothing.
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mapUiApi stays null when the host does not implement CalvitiaMapUiApiProvider.
        if (context instanceof CalvitiaMapUiApiProvider) {
            this.mapUiApi = ((CalvitiaMapUiApiProvider)context).provideCalvitiaUiApi();
        }
    }
    /**
     * The public no-argument constructor lets the fragment manager recreate this fragment.
     */
    public PropertyInfoFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.binding = DataBindingUtil.inflate(inflater,
                R.layout.map_property_info_fragment, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the enableItinerary flag is off, the navigate button is hidden, but its click
        // handler is still set.
        if (!UiParams.enableItinerary.get())
            binding.navigateBtn.setVisibility(View.GONE);
        binding.navigateBtn.setOnClickListener(this::onNavigateClicked);
        // Reports this panel to analytics as screen "MAP:PROPERTY_INFO" each time its view is
        // created.
        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:PROPERTY_INFO");
    }

    private void onNavigateClicked(final View view) {
        if (this.listener != null)
            this.listener.onNavigateBtnClick();
    }


    public void updateWithPropertyInfo(final String propertyName) {
        if (getView() != null) {
            // The update is queued on the view's UI thread, so callers on any thread reach the
            // binding there; with no view, the update is dropped.
            getView().post(() -> {
                showPropertyName(propertyName);
            });
        }
    }

    /**
     * Showing only the property clears building and floor text left from earlier updates.
     */
    private void showPropertyName(final String propertyName) {
        binding.tvPropertyName.setText(propertyName);
        binding.tvBuildingName.setText("");
        binding.tvfloorName.setText("");
    }

    public void updateWithBuildingInfo(final String propertyName, final String buildingName) {
        if (getView() != null) {
            getView().post(() -> {
                showBuildingInfo(propertyName, buildingName);
            });
        }
    }

    private void showBuildingInfo(final String propertyName, final String buildingName) {
        binding.tvPropertyName.setText(propertyName);
        // A building named like the property shows an empty line: property "Mall" with building
        // "Mall" gives "", while building "North" shows "North"; propertyName must not be null,
        // because equals is called on it.
        binding.tvBuildingName.setText(propertyName.equals(buildingName) ? "" : buildingName);
        binding.tvfloorName.setText("");
    }

    public void updateWithFloorInfo(final String propertyName, final String buildingName, final String floorName) {
        if (getView() != null) {
            getView().post(() -> {
                showFloorInfo(propertyName, buildingName, floorName);
            });
        }
    }

    private void showFloorInfo(final String propertyName, final String buildingName, final String floorName) {
        binding.tvPropertyName.setText(propertyName);
        binding.tvBuildingName.setText(propertyName.equals(buildingName) ? "" : buildingName);

        // A non-empty floor name gets a trailing comma, so "2" shows as "2,"; null or empty is set
        // as is.
        if (!TextUtils.isEmpty(floorName)) {
            String formattedFloorName = floorName + ",";
            binding.tvfloorName.setText(formattedFloorName);
        } else {
            binding.tvfloorName.setText(floorName);
        }

        // Only the floor path sets the floor view VISIBLE; the other paths just clear its text.
        binding.tvfloorName.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissBuildingInfoDialog(MapBuildingInfoFragment dialog) {
        // The building info dialog asks its listener to close it, and this fragment simply
        // dismisses it.
        dialog.dismiss();
    }

    /**
     * Callback the host supplies through newInstance for taps on the navigate button.
     */
    interface Listener {
        void onNavigateBtnClick();
    }
}
