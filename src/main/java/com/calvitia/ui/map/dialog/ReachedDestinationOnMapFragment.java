/*
 * Non-cancelable dialog announcing that the routing destination was reached; it closes after a
 * delay or when either button is pressed. The message and delay travel in the arguments bundle, so
 * a recreated instance reads them back in onCreate, while the listener is held only in a field set
 * by newInstance. All three close paths check the dismissed flag, which is set in onDestroyView,
 * then call dismissAllowingStateLoss and notify the listener if one is set. On resume the window
 * is sized to the screen width minus 40 pixels and half the screen height plus 30 pixels.
 */
package com.calvitia.ui.map.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;

import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.CalvitiaNotifyDialogFragmentNewBinding;

public class ReachedDestinationOnMapFragment extends DialogFragment {

    public static final String TAG = "ReachedDestinationOnMapFragment";

    private static final String ARGS_END_MESSAGE = "ARG_END_MESSAGE";
    private static final String ARGS_DISMISS_DELAY_MS = "ARG_DISMISS_DELAY_MS";

    private CalvitiaNotifyDialogFragmentNewBinding binding;

    private Listener listener;

    private String message;

    /**
     * Delay in milliseconds before the self-dismiss runs; 0 when the bundle holds no delay.
     */
    long dismissDelayMs;

    public static ReachedDestinationOnMapFragment newInstance(String message, long dismissDelayMs, Listener listener) {
        Bundle args = new Bundle();
        ReachedDestinationOnMapFragment fragment = new ReachedDestinationOnMapFragment();
        args.putString(ARGS_END_MESSAGE, message);
        args.putLong(ARGS_DISMISS_DELAY_MS, dismissDelayMs);
        fragment.setArguments(args);
        // The listener is not stored in the bundle, so a recreated instance has a null listener
        // and the close paths skip notifying it.
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the arguments when the saved state is absent or holds no message. A missing
        // message reads as "" and a missing delay as 0.
        if (savedInstanceState == null || !savedInstanceState.containsKey(ARGS_END_MESSAGE)) savedInstanceState = getArguments();

        if (savedInstanceState != null) {
            message = savedInstanceState.getString(ARGS_END_MESSAGE, "");
            dismissDelayMs = savedInstanceState.getLong(ARGS_DISMISS_DELAY_MS);
            // Back presses and touches outside the dialog do not close it; only the buttons and
            // the timer do.
            setCancelable(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = (CalvitiaNotifyDialogFragmentNewBinding) DataBindingUtil.inflate(inflater, R.layout.calvitia_notify_dialog_fragment_new, container, false);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // The transparent background and missing title bar leave only the inflated layout
            // visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // The flag is set before the view is torn down, so a delayed dismiss or a late click
        // afterwards does nothing.
        dismissed = true;
        super.onDestroyView();
    }

    /**
     * Becomes true once the view is destroyed and is never reset; every close path checks it.
     */
    private boolean dismissed;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.endMsg.setText(message);
        binding.btnClose.setOnClickListener(this::onCloseClick);
        binding.cancelButton.setOnClickListener(this::onCancelClick);
        // The timer is posted on the view, and dismissAfterDelay checks getView() again in case
        // the view is gone when the delay ends.
        view.postDelayed(this::dismissAfterDelay, dismissDelayMs);
        // The screen name is reported to analytics each time the view is created.
        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ROUTING_DESTINATION_REACHED");
    }

    private void onCloseClick(View view) {
        if (!dismissed) {
            dismissAllowingStateLoss();
            if (listener != null) listener.onDismiss();
        }
    }

    private void onCancelClick(View view) {
        if (!dismissed) {
            dismissAllowingStateLoss();
            if (listener != null) listener.onDismiss();
        }
    }

    private void dismissAfterDelay() {
        if (getView() != null && !dismissed) {
            dismissAllowingStateLoss();
            if (listener != null) listener.onDismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) return;
        // The cast assumes the context is an Activity; a null context already returned above.
        Activity activity = (Activity) context;
        Dialog dialog = getDialog();
        if (activity != null && dialog != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            int width = metrics.widthPixels;

            //Value to shrink dialog width by a margin
            int marginWidth = 40;
            //Value to shrink dialog height by the margin
            int marginHeight = 30;

            //To actually shrink dialog width by a desired margin value to keep it from being a full screen wide
            width -= marginWidth;

            //Half the screen height plus the margin
            height /= 2;
            height += marginHeight;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }

    /**
     * Called after the dialog is dismissed through a button or the timer, and only while the
     * dismissed flag is still false.
     */
    public interface Listener {
        void onDismiss();
    }
}
