/*
 * Shows a dialog that explains a map notification. It picks one of three sections by an integer
 * type and fills that section from a list of sensor messages. Callers create it through
 * newInstance, which keeps the type and messages both in fields and in the arguments Bundle.
 * onCreate reloads them from the Bundle only when the fields are empty, as after the system
 * recreates the fragment with the no-arg constructor. onCreateView sets section visibility and
 * text, onResume stretches the window to full width, and the dismiss button closes the dialog.
 */
package com.calvitia.map.views;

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

import com.calvitia.map.R;
import com.calvitia.map.databinding.MapTopNotificationExplanationDialogBinding;

import java.util.ArrayList;
import java.util.List;

public class MapTopNotificationExplanationDialog extends DialogFragment {
    public final static String TAG = MapTopNotificationExplanationDialog.class.getSimpleName();

    private MapTopNotificationExplanationDialogBinding binding;

    private List<String> messages;

    /**
     * Selects the section shown: 10, 0 or 20; any other value leaves the layout's default
     * visibilities untouched.
     */
    private int dialogType;

    /**
     * Used by the system to recreate the dialog; onCreate then reads type and messages back from
     * the arguments Bundle.
     */
    public MapTopNotificationExplanationDialog() {
    }

    /**
     * Instances are made through newInstance. Type and messages are held in fields, and kept in
     * the arguments Bundle as well.
     */
    private MapTopNotificationExplanationDialog(int dialogType, List<String> messages) {
        this.dialogType = dialogType;
        this.messages = messages;
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        // Copied into an ArrayList because the Bundle stores string lists only in that form; a
        // null list is stored as null.
        args.putStringArrayList("messages", messages == null ? null : new ArrayList<>(messages));
        setArguments(args);
    }

    public static MapTopNotificationExplanationDialog newInstance(int dialogType, List<String> messages) {
        return new MapTopNotificationExplanationDialog(dialogType, messages);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // The fields survive only on the same instance; after recreation they are null, so the
        // Bundle is the source. If newInstance was given null messages, messages stays null here
        // too.
        if (messages == null && getArguments() != null) {
            dialogType = getArguments().getInt("dialogType");
            messages = getArguments().getStringArrayList("messages");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                inflater,
                R.layout.map_top_notification_explanation_dialog,
                container,
                false);

        // 10: missing sensor error, 0: missing sensor warning, 20: unreliable data error
        if (dialogType == 10) {
            binding.rlMissingSensorWarning.setVisibility(View.GONE);
            binding.rlUnreliableDataError.setVisibility(View.GONE);
            binding.rlMissingSensorError.setVisibility(View.VISIBLE);

            StringBuilder builder = new StringBuilder();
            // Messages must be non-null for types 10 and 0; each entry becomes its own line with a
            // line break after it, so two entries give two lines and a final line break.
            for (String m : messages) {
                builder.append(m).append("\n");
            }
            binding.tvErrorMissingSensorList.setText(builder);

        } else if (dialogType == 0) {
            showMissingSensorWarning();

        } else if (dialogType == 20) {
            binding.rlMissingSensorWarning.setVisibility(View.GONE);
            binding.rlMissingSensorError.setVisibility(View.GONE);
            binding.rlUnreliableDataError.setVisibility(View.VISIBLE);

        }

        binding.btnDismiss.setOnClickListener(this::onDismissClicked);

        return binding.getRoot();
    }

    private void onDismissClicked(View view) {
        Dialog dialog = getDialog();
        // Checks isShowing so that a tap after the dialog has already closed does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showMissingSensorWarning() {
        binding.rlMissingSensorError.setVisibility(View.GONE);
        binding.rlUnreliableDataError.setVisibility(View.GONE);
        binding.rlMissingSensorWarning.setVisibility(View.VISIBLE);


        // Splits the messages into barometer entries and all others; e.g. if the barometer string
        // reads Barometer, the list [barometer, Gyroscope] shows the floor-change section and
        // lists only Gyroscope under positioning delay.
        List<String> barometerList = new ArrayList<>();
        List<String> positioningDelayList = new ArrayList<>();
        for (String m : messages) {
            // The comparison ignores case, so an entry matches the string resource whatever its
            // capitalisation.
            if (m.equalsIgnoreCase(getString(R.string.barometer))) {
                barometerList.add(m);
            } else {
                positioningDelayList.add(m);
            }
        }

        // Barometer entries only decide whether this section is visible; their text is not shown.
        if (!barometerList.isEmpty()) {
            binding.rlMissingSensorWarningChangingFloorDelay.setVisibility(View.VISIBLE);
        } else {
            binding.rlMissingSensorWarningChangingFloorDelay.setVisibility(View.GONE);
        }


        if (!positioningDelayList.isEmpty()) {
            binding.rlMissingSensorWarningPositioningDelay.setVisibility(View.VISIBLE);

            StringBuilder builder = new StringBuilder();
            for (String m : positioningDelayList) {
                builder.append(m).append("\n");
            }
            binding.tvPositioningDelaySensorLists.setText(builder);

        } else {
            binding.rlMissingSensorWarningPositioningDelay.setVisibility(View.GONE);

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Fix the width of the dialog
        Context context = getContext();
        // Returns early when the fragment has no context, since there is then no window to size.
        if (context == null) {
            return;
        }

        // Casts the context directly, so the host must be an Activity.
        Activity activity = (Activity) context;
        final Dialog dialog = getDialog();

        if (activity == null || dialog == null) {
            return;
        }

        final int fullWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        final int dialogheight = ViewGroup.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = dialog.getWindow();
        if (window != null) {
            // MATCH_PARENT width with WRAP_CONTENT height makes the dialog span the screen width
            // while its height follows the content.
            window.setLayout(fullWidth, dialogheight);
        }
    }
}
