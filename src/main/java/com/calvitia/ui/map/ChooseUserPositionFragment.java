/*
 * Shows the map so the user can pan it to pick their position, then reports the map's focus zone
 * to a Listener. The host activity must provide the map UI API, the parent fragment must implement
 * CenterMercatorPin, and setCallback must run before onCreate. The view shows the center pin and
 * an optional hint dialog; onDestroyView hides both again.
 */
package com.calvitia.ui.map;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.MapWayfindingFragmentBinding;

/**
 * ChooseUserPosition Fragment - It shows map to set the user position.
 */
public class ChooseUserPositionFragment extends BaseFragment<MapViewModel> {
    public static final String TAG = "ChooseUserPositionFragment";

    /**
     * Not saved in the arguments, so a recreated fragment needs setCallback called again before
     * onCreate or it throws.
     */
    @Nullable private Listener listener;
    private MapUiApi mapUiApi;
    private CenterMercatorPin centerPin;
    @Nullable private AlertDialog hintDialog;


    /**
     * The flag controls whether the panning hint dialog opens each time the view is created.
     */
    public static ChooseUserPositionFragment newInstance(boolean showAlertOnCreate) {
        Bundle args = new Bundle();
        args.putBoolean("ARG_SHOW_ALERT_FIRST", showAlertOnCreate);
        ChooseUserPositionFragment fragment = new ChooseUserPositionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fails during attach so a wrong host is found before any view or callback uses mapUiApi.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        } else {
            mapUiApi = ((CalvitiaMapUiApiProvider) context).provideCalvitiaUiApi();
        }

        // The fragment must be nested in a parent that can toggle the center pin; a fragment added
        // straight to the activity throws here.
        if (!(getParentFragment() instanceof CenterMercatorPin)) {
            throw new IllegalStateException("ParentFragment must implement " + CenterMercatorPin.class);
        } else {
            centerPin = (CenterMercatorPin) getParentFragment();
        }
    }

    @Override
    public void createViewModel() {
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(), ((CalvitiaMapUiApiProvider)requireActivity()).provideCalvitiaUiApi());
        // Scoped to the activity, so this fragment shares one MapViewModel instance with others
        // that use the same activity and class.
        mViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener == null) {
            throw new IllegalStateException("callback was null. use setCallback.");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        final MapWayfindingFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.map_wayfinding_fragment, container, false);
        binding.btnSetLocation.setOnClickListener(v -> setUserPosition(v));
        binding.btnCancel.setOnClickListener(v -> onCancelClicked(v));
        return binding.getRoot();
    }

    private void setUserPosition(View v) {
        // The zone under the map's focus point is the chosen position; null means no zone there,
        // so the user is told to pick another spot.
        MercatorZone mercatorZone = mapUiApi.getMapApi().getMapFocusZone();
        if (mercatorZone != null) {
            listener.onUserPositionSet(mercatorZone);
        } else {
            Toast.makeText(getContext(), R.string.choose_different_location, Toast.LENGTH_LONG).show();
        }
    }

    private void onCancelClicked(View v) {
        listener.onCancel();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final String message = getString(R.string.pan_the_map_to_set_location);
        // The hint dialog is shown every time the view is created when the caller asked for it,
        // including after recreation.
        final Bundle args = getArguments();
        // Missing arguments or a missing flag default to showing the hint.
        if (args == null || args.getBoolean("ARG_SHOW_ALERT_FIRST", true)) {
            hintDialog = new AlertDialog.Builder(getContext())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, ChooseUserPositionFragment::dismissDialog)
                    .show();
        }
        centerPin.showCenterMercatorPin(true);
    }

    /**
     * Static so it can serve as the dialog button's click listener through a method reference.
     */
    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        // hide the center pin again
        centerPin.showCenterMercatorPin(false);
        // Dismissing here keeps the dialog from outliving the fragment's view, and clearing the
        // field avoids dismissing it twice.
        if (hintDialog != null) {
            hintDialog.dismiss();
            hintDialog = null;
        }
        super.onDestroyView();
    }

    public interface Listener {
        void onUserPositionSet(MercatorZone mercatorZone);

        void onCancel();
    }

    public interface CenterMercatorPin {
        void showCenterMercatorPin(boolean shouldShow);
    }
}
