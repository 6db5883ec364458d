/*
 * Shows compass calibration instructions from the inflated layout. OK dismisses it, and while a
 * view model is present it watches the model's magnetometer accuracy and closes itself once the
 * value equals ACCURACY_HIGH.
 */
package com.calvitia.map.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.map.R;
import com.calvitia.map.databinding.MapCompassInstructionDialogBinding;

/** Tells the user how to calibrate the compass; closes on OK, or by itself once the compass accuracy is high. */
public class MapCompassInstructionDialog extends DialogFragment {
    public static final String TAG = MapCompassInstructionDialog.class.getSimpleName();

    /**
     * Set only by newInstance and never put in the arguments bundle. A dialog the system recreates
     * with the no-argument constructor finds this null and skips the accuracy observation.
     */
    private BaseMapViewModel viewModel;

    public static MapCompassInstructionDialog newInstance(BaseMapViewModel viewModel) {
        MapCompassInstructionDialog dialog = new MapCompassInstructionDialog();
        dialog.viewModel = viewModel;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        MapCompassInstructionDialogBinding binding = DataBindingUtil.inflate(inflater, R.layout.map_compass_instruction_dialog, container, false);
        binding.btnOk.setOnClickListener(view -> dismiss());
        if (viewModel != null) {
            // Bound to the view lifecycle, so updates stop when the dialog's view is destroyed.
            viewModel.getMagnetometerAccuracyLiveData().observe(getViewLifecycleOwner(), this::onAccuracyChanged);
        }
        return binding.getRoot();
    }

    private void onAccuracyChanged(Integer accuracy) {
        // A null value is ignored; the check also keeps the comparison from unboxing null.
        if (accuracy != null && accuracy == MagneticAccuracyNotificationCriteria.ACCURACY_HIGH) {
            // Uses the state-loss form because an accuracy change can arrive after the host has
            // saved its state, when a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    }
}
