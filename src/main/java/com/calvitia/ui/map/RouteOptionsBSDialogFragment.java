/*
 * Shows a bottom sheet where the user picks between the shortest route and the other route
 * setting, and which of stairs, elevators and escalators a route may use, plus an accessibility
 * switch. The widgets are filled from the options saved in PreferenceManager, or from defaults
 * when none are saved, and the listeners are attached only after that. The accessibility switch
 * and the three options drive each other: accessibility forces an elevators-only set and locks the
 * three, and narrowing the three to elevators only turns accessibility on. Apply saves a new
 * RouteOptions built from the widgets and closes the sheet.
 */
package com.calvitia.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.databinding.MapRouteOptionsFragmentBinding;
import com.calvitia.ui.managers.PreferenceManager;
import com.calvitia.ui.models.beans.map.RouteOptions;

/**
 * Represents dialog fragment that allows user to choose route options (shortest route...)
 */
public class RouteOptionsBSDialogFragment extends BottomSheetDialogFragment {

    public static final String TAG = RouteOptionsBSDialogFragment.class.getSimpleName();

    /**
     * Set in onCreateView and read by all the handlers below; the dialog keeps no other state, so
     * the widgets themselves are the current selection.
     */
    private MapRouteOptionsFragmentBinding binding;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CalvitiaMapUiApiProvider. Attaching to any other host
        // fails at once instead of later.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @SuppressLint("RestrictedApi") @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        binding = DataBindingUtil.inflate(inflater, R.layout.map_route_options_fragment, container, false);
        // Lets the binding observe LiveData in the layout for as long as the fragment's view
        // exists.
        binding.setLifecycleOwner(getViewLifecycleOwner());
        return binding.getRoot();

    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // A null result means nothing was saved yet and takes the default branch below.
        RouteOptions options = PreferenceManager.getInstance(getContext()).getRouteOptions();
        if (options != null) {
            // The two route type buttons are set as complements, so exactly one of them starts
            // checked.
            binding.routeOptionsSetRouteShortest.setChecked(options.isShortestRoute());
            binding.routeOptionsSetRouteOrder.setChecked(!options.isShortestRoute());

            final boolean isAccessibility = options.isAccessibilityRequired();
            final boolean isAllowStairs = options.isAllowStairs();
            final boolean isAllowElevators = options.isAllowElevators();
            final boolean isAllowEscalators = options.isAllowEscalators();

            binding.routeOptionsAccessibility.setChecked(isAccessibility);
            binding.routeOptionsElevators.setChecked(isAllowElevators);
            binding.routeOptionsStairs.setChecked(isAllowStairs);
            binding.routeOptionsEscalators.setChecked(isAllowEscalators);

            //disable other if accessibility only with elevators
            if (isAccessibility && !isAllowStairs && isAllowElevators && !isAllowEscalators) {
                // Saved accessibility with any other mix, for example with stairs allowed, leaves
                // the three options enabled, so the first change to one of them clears
                // accessibility through updateDependentOptions.
                binding.routeOptionsStairs.setEnabled(false);
                binding.routeOptionsElevators.setEnabled(false);
                binding.routeOptionsEscalators.setEnabled(false);
            } else {
                binding.routeOptionsStairs.setEnabled(true);
                binding.routeOptionsElevators.setEnabled(true);
                binding.routeOptionsEscalators.setEnabled(true);
            }

        } else {
            //no saved options: accessibility off, all options checked and enabled
            setAccessibilityChecked(false);
        }

        // Attached only after the saved or default state is applied, so the setChecked calls above
        // fire none of the handlers below.
        binding.routeOptionsStairs.setOnCheckedChangeListener(this::onStairsCheckedChanged);
        binding.routeOptionsElevators.setOnCheckedChangeListener(this::onElevatorsCheckedChanged);
        binding.routeOptionsEscalators.setOnCheckedChangeListener(this::onEscalatorsCheckedChanged);
        binding.routeOptionsAccessibility.setOnCheckedChangeListener(this::onAccessibilityCheckedChanged);
        binding.routeOptionsApply.setOnClickListener(this::applyRouteOptions);

        // Reports the screen to analytics each time the view is created.
        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ROUTE_OPTIONS");
    }

    /**
     * The three option handlers ignore which button changed and its new state;
     * updateDependentOptions rereads all four widgets.
     */
    private void onStairsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDependentOptions();
    }

    private void onElevatorsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDependentOptions();
    }

    private void onEscalatorsCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateDependentOptions();
    }

    /**
     * Runs for user taps and also for the setChecked calls on the accessibility switch made inside
     * updateDependentOptions.
     */
    private void onAccessibilityCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //uncheck/disable other options if accessibility is turned on
        setAccessibilityChecked(isChecked);
    }

    /**
     * Builds the options from the widgets, not from the loaded values, so only what is on screen
     * is saved; the order button is not read, and shortestRoute comes from the shortest button
     * alone.
     */
    private void applyRouteOptions(View button) {
        RouteOptions options = new RouteOptions();
        options.setAccessibilityRequired(binding.routeOptionsAccessibility.isChecked());
        options.setAllowElevators(binding.routeOptionsElevators.isChecked());
        options.setAllowEscalators(binding.routeOptionsEscalators.isChecked());
        options.setAllowStairs(binding.routeOptionsStairs.isChecked());
        options.setShortestRoute(binding.routeOptionsSetRouteShortest.isChecked());

        PreferenceManager.getInstance(getContext()).addRouteOptions(options);
        // Closes the sheet even if the host has already saved its state, in which case the
        // dismissal is not part of that saved state.
        dismissAllowingStateLoss();
    }

    /**
     * Updates accessibility property and enabled state of the other options
     * based on the checked options
     */
    private void updateDependentOptions() {
        final boolean accessibility = binding.routeOptionsAccessibility.isChecked();
        final boolean stairs = binding.routeOptionsStairs.isChecked();
        final boolean elevators = binding.routeOptionsElevators.isChecked();
        final boolean escalators = binding.routeOptionsEscalators.isChecked();

        //check if only elevators should be left checked for accessibility
        if (!accessibility && !stairs && elevators && !escalators) {
            // Example: with all three checked, unchecking stairs and then escalators leaves
            // elevators alone, so accessibility is checked here; its listener runs
            // setAccessibilityChecked(true), whose setChecked calls change nothing because the
            // values already match.
            binding.routeOptionsAccessibility.setChecked(true);
            binding.routeOptionsStairs.setEnabled(false);
            binding.routeOptionsElevators.setEnabled(false);
            binding.routeOptionsEscalators.setEnabled(false);
        } else if (binding.routeOptionsStairs.isEnabled()) {
            // Any other combination made while the options are enabled clears accessibility. If
            // accessibility was checked, its listener runs setAccessibilityChecked(false), which
            // checks all three options again.
            binding.routeOptionsAccessibility.setChecked(false);
            binding.routeOptionsStairs.setEnabled(true);
            binding.routeOptionsElevators.setEnabled(true);
            binding.routeOptionsEscalators.setEnabled(true);
        }
        // Reached on every path, including the one where stairs is disabled and nothing else
        // changes: setAccessibilityChecked(true) unchecks stairs after disabling it, and that
        // change must fall through here without clearing accessibility.
        updateApplyButtonState();
    }

    private void setAccessibilityChecked(boolean isChecked) {
        binding.routeOptionsAccessibility.setChecked(isChecked);
        if (isChecked) {
            // Disabling comes before unchecking: the stairs and escalators changes below fire
            // updateDependentOptions, which sees stairs disabled and leaves accessibility checked;
            // with stairs still enabled it would uncheck accessibility again.
            binding.routeOptionsStairs.setEnabled(false);
            binding.routeOptionsElevators.setEnabled(false);
            binding.routeOptionsEscalators.setEnabled(false);
            binding.routeOptionsStairs.setChecked(false);
            binding.routeOptionsElevators.setChecked(true);
            binding.routeOptionsEscalators.setChecked(false);
        } else {
            // When accessibility was on, the options are still disabled here, so the listener
            // calls these changes fire find stairs disabled and change nothing before the options
            // are unlocked.
            binding.routeOptionsStairs.setChecked(true);
            binding.routeOptionsElevators.setChecked(true);
            binding.routeOptionsEscalators.setChecked(true);
            binding.routeOptionsStairs.setEnabled(true);
            binding.routeOptionsElevators.setEnabled(true);
            binding.routeOptionsEscalators.setEnabled(true);
        }
        updateApplyButtonState();
    }

    /**
     * Toggles enabled/disabled state of
     * apply button based on checked buttons
     */
    private void updateApplyButtonState() {
        final boolean accessibility = binding.routeOptionsAccessibility.isChecked();
        final boolean elevators = binding.routeOptionsElevators.isChecked();
        final boolean escalators = binding.routeOptionsEscalators.isChecked();
        final boolean stairs = binding.routeOptionsStairs.isChecked();

        // Example: unchecking elevators, then stairs, then escalators never leaves elevators
        // alone, so the elevators-only rule never fires, all four end up off and Apply is
        // disabled.
        if (accessibility || elevators || escalators || stairs) {
            binding.routeOptionsApply.setEnabled(true);
        } else {
            binding.routeOptionsApply.setEnabled(false);
        }

    }
}
