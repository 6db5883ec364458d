/*
 * A dialog fragment that lists floors in a vertical list, sorted by FloorInfo's own ordering.
 * Tapping a floor dismisses the dialog and passes that floor to the listener, while the close
 * button only dismisses. Floors and the listener arrive only through the two-argument constructor
 * or newInstance, so a re-creation through the empty constructor finds neither, and onCreate
 * closes the dialog. onResume stretches the dialog window to full width.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.FloorChooserDialogBinding;
import com.calvitia.ui.map.adapters.FloorChooserAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FloorChooserDialog extends DialogFragment {

    public static final String TAG = "FloorChooserDialog";

    private FloorChooserDialogBinding binding;

    private List<FloorInfo> floors;
    private FloorChooserDialogListener listener;

    /**
     * Lets the framework re-create the fragment, but leaves floors and listener null.
     */
    public FloorChooserDialog() {
    }

    public FloorChooserDialog(Map<Integer, FloorInfo> floors, FloorChooserDialogListener listener) {
        // Copies the map's values into a new list, so sorting leaves the caller's map alone; the
        // keys are dropped.
        this.floors = new ArrayList<>(floors.values());
        Collections.sort(this.floors);
        this.listener = listener;
    }

    public static FloorChooserDialog newInstance(Map<Integer, FloorInfo> floors, FloorChooserDialogListener listener) {
        return new FloorChooserDialog(floors, listener);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // The empty list keeps onCreateView able to build an adapter with no items while the
        // dismiss takes effect.
        if (floors == null) {
            // Recreated by the system without the floors and listener, so close instead of showing.
            floors = new ArrayList<>();
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.floor_chooser_dialog, container, false);

        FloorChooserAdapter floorChooserAdapter = new FloorChooserAdapter(floors, floor -> selectFloor(floor));
        binding.rvFloorList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        binding.rvFloorList.setAdapter(floorChooserAdapter);
        binding.btnClose.setOnClickListener(this::onCloseClicked);

        return binding.getRoot();
    }

    /**
     * Dismisses first, so the listener acts once the dialog has already begun closing.
     */
    private void selectFloor(FloorInfo floor) {
        dismiss();

        listener.onFloorSelected(floor);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) return;
        // Expects the fragment's context to be an Activity.
        Activity activity = (Activity) context;
        Dialog dialog = getDialog();
        if (activity == null || dialog == null) return;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Window window = dialog.getWindow();
        if (window == null) return;
        // Uses the full parent width and a height that wraps the list, and reapplies this on every
        // resume.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Receives the floor the user tapped, after the dialog has been dismissed.
     */
    public interface FloorChooserDialogListener {
        void onFloorSelected(FloorInfo floorInfo);
    }
}
