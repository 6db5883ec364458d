package com.calvitia.positioning.util;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvitia.positioning.R;

/**
 * Tells the user why the app asks for location before the system asks; its button hands over to
 * the permission request.
 */
public class PermissionDisclosureDialogFragment extends DialogFragment {
    public static final String TAG = "PermissionDisclosureDialogFragment";

    /** Called when the user has read the disclosure. */
    public interface Listener {
        void onDisclosureAccepted();
    }

    private Listener listener;

    public static PermissionDisclosureDialogFragment newInstance() {
        return new PermissionDisclosureDialogFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.permission_location_rationale_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onDisclosureAccepted();
                    }
                })
                .create();
    }
}
