/*
 * Shows a bottom sheet with a question, a timed positive button and a negative button, and reports
 * how it was closed. The three texts travel in the fragment arguments from newInstance and are
 * read back in onCreate; the timeout and listener are set by direct calls and held only in fields.
 * Once the view exists the positive button's timer is started, and a click, a timeout or the
 * negative button each tell the listener, if there is one, and then dismiss the sheet.
 */
package com.calvitia.ui.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.TimerConfirmationFragmentBinding;
import com.calvitia.ui.views.widgets.TimerButton;

public class TimerConfirmationFragment extends BottomSheetDialogFragment {

    public static final String TAG = TimerConfirmationFragment.class.getSimpleName();

    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON_TEXT = "positiveButtonText";
    private static final String NEGATIVE_BUTTON_TEXT = "negativeButtonText";

    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private long timeout;

    private Listener listener;
    private TimerConfirmationFragmentBinding binding;

    /**
     * Texts go into the arguments so they survive the system recreating the fragment; null texts
     * are stored as given.
     */
    public static TimerConfirmationFragment newInstance(String message, String positiveButtonText,
                                                        String negativeButtonText) {

        TimerConfirmationFragment fragment = new TimerConfirmationFragment();
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE, message);
        arguments.putString(POSITIVE_BUTTON_TEXT, positiveButtonText);
        arguments.putString(NEGATIVE_BUTTON_TEXT, negativeButtonText);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Takes effect only if called before onCreateView and only when above zero. Unlike the texts
     * it is not in the arguments, so a recreated fragment starts at 0 and keeps the button's own
     * timeout.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three texts stay null and are passed to the views as null.
        Bundle arguments = getArguments();
        if (arguments != null) {
            message = arguments.getString(MESSAGE);
            positiveButtonText = arguments.getString(POSITIVE_BUTTON_TEXT);
            negativeButtonText = arguments.getString(NEGATIVE_BUTTON_TEXT);
        }
    }

    /**
     * May be left null, since every callback checks for that first; like the timeout, it is not
     * kept when the fragment is recreated.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @SuppressLint("RestrictedApi") @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.timer_confirmation_fragment,
                container, false);
        binding.tvChangeFloorQuestion.setText(message);
        binding.btPositiveButton.setTitle(positiveButtonText);
        binding.btNegativeButton.setText(negativeButtonText);
        // Without a timeout of its own, the button keeps its layout's.
        if (timeout > 0) {
            binding.btPositiveButton.setTimeout(timeout);
        }
        // Both outcomes of the timed button end the dialog; the listener learns whether the user
        // pressed it or time ran out.
        binding.btPositiveButton.setListener(new TimerButton.Listener() {
            @Override
            public void onClick() {
                if (listener != null) {
                    listener.onResponsePositive();
                }
                dismissAllowingStateLoss();
            }

            @Override
            public void onTimeOut() {
                if (listener != null) {
                    listener.onResponseTimeoutPositive();
                }
                dismissAllowingStateLoss();
            }
        });
        binding.btNegativeButton.setOnClickListener(this::onNegativeButtonClicked);

        return binding.getRoot();
    }

    private void onNegativeButtonClicked(View button) {
        if (listener != null) {
            listener.onResponseNegative();
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        // The anonymous listener holds a reference to this fragment, so it is detached from the
        // button before the view goes away.
        binding.btPositiveButton.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The timer starts here, after onCreateView has set the listener and any timeout, so both
        // are in place before it runs.
        binding.btPositiveButton.start();
    }

    /**
     * A timeout is reported apart from a positive click, though both come from the positive
     * button.
     */
    public interface Listener {
        void onResponsePositive();

        void onResponseTimeoutPositive();

        void onResponseNegative();
    }

}
