/*
 * A cancelable dialog that tells the user blue-dot positioning is unavailable, with a header, a
 * message and an OK button that dismisses it. onCreateView fills the texts from string resources,
 * and onResume sizes the window to nearly the screen width and a bit under half the screen height.
 */
package com.calvitia.ui.map;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapPositioningUnavailableDialogBinding;

public class MapPositioningUnavailableDialog extends DialogFragment {
    private MapPositioningUnavailableDialogBinding binding;

    public static MapPositioningUnavailableDialog newInstance() {
        return new MapPositioningUnavailableDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Being cancelable, the dialog can also be dismissed with back, not only with the button.
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.map_positioning_unavailable_dialog,
                container,
                false
        );
        binding.tvNotifyingHeader.setText(getString(R.string.blue_dot_positioning_unavailable_header));
        binding.tvNotifyingMessage.setText(getString(R.string.blue_dot_positioning_unavailable_message));
        binding.btnClose.setText(getString(R.string.ok));
        binding.btnClose.setOnClickListener(this::dismissDialog);

        return binding.getRoot();
    }
    private void dismissDialog(View ignore) {
        Dialog dialog = getDialog();
        // Dismissing only a dialog that is showing makes a repeated tap do nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    @Override
    public void onResume () {
        super.onResume();
        // The size is set here, on each resume, once the dialog window exists; the context is cast
        // to Activity to read the display metrics.
        Activity activity = (Activity) getContext();
        Dialog dialog = getDialog();
        if (activity != null && dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            int margin = 50;
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Example: on a 1080 by 1920 pixel display the window gets 1080 - 50 = 1030 wide and
            // 1920 / 2 - 110 = 850 tall; these are raw pixels, not dp.
            int displayHeight = (metrics.heightPixels / 2) - 110;
            int dialogWidth = metrics.widthPixels - margin;
            int dialogHeight = displayHeight;
            if (dialog.getWindow() != null) {
                dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            }
        }
    }
}
