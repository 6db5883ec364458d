/*
 * Fills the bottom sheet shown while previewing a route: the start-to-destination text, the route
 * bound into the layout, a Go button and, for routes with alert detours, the delay and the alert
 * count. The route and a listener are passed to newInstance and kept in fields, and the core API
 * is resolved from the host during attach. Go is enabled only when the core API exists, the blue
 * dot reports no error and the view model says the user is at the route's property. This is
 * re-checked each time the view model reports position availability. Step and Go clicks go to the
 * view model; viewing alerts goes to the listener.
 */
package com.calvitia.ui.map.routing.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.map.MapApi;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.MapRoutePreviewBottomFragmentBinding;
import com.calvitia.ui.map.MapViewModel;

import java.util.List;

public class RoutePreviewBottomFragment extends BaseFragment<MapViewModel> {

    public static final String TAG = RoutePreviewBottomFragment.class.getSimpleName();

    private MapRoutePreviewBottomFragmentBinding binding;

    private Route route;

    private CoreApi coreApi;

    private Listener listener;

    /**
     * Route and listener are stored directly in fields, not in the argument bundle, which stays
     * empty.
     */
    public static RoutePreviewBottomFragment newInstance(Route route, Listener listener) {
        final Bundle args = new Bundle();
        final RoutePreviewBottomFragment fragment = new RoutePreviewBottomFragment();
        fragment.route = route;
        fragment.listener = listener;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Checked here because both the core API lookup below and createViewModel cast the host to
        // this provider.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }

        final CalvitiaMapUiApiProvider calvitiaMapUiApiProvider = (CalvitiaMapUiApiProvider) context;
        final MapUiApi calvitiaUiApi = calvitiaMapUiApiProvider.provideCalvitiaUiApi();
        // Any link from provider to UI API to map API to core API may be null; a null anywhere
        // leaves coreApi null, which keeps Go disabled.
        final MapApi mapApi = calvitiaUiApi != null ? calvitiaUiApi.getMapApi() : null;
        this.coreApi = mapApi != null ? mapApi.getCoreApi() : null;
    }

    @Override
    public void createViewModel() {
        ViewModelProvider.Factory viewModelFactory = MapViewModel.createProvider(
                requireActivity().getApplication(),
                ((CalvitiaMapUiApiProvider)requireActivity()).provideCalvitiaUiApi()
        );

        // Activity scoping shares this MapViewModel with other fragments of the same activity that
        // obtain it the same way.
        this.mViewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.map_route_preview_bottom_fragment, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.setLifecycleOwner(getViewLifecycleOwner());

        binding.btnViewSteps.setOnClickListener(this::onViewStepsClick);
        binding.btnGo.setOnClickListener(this::onGoClick);

        // Evaluated once at view creation; the observer below re-evaluates only the enabled state,
        // not the button text or the error message.
        final boolean canNavigate = coreApi != null &&
                coreApi.sensorManager().getValidBlueDotStatus() == ValidBlueDotErrorType.kNoError &&
                mViewModel.isUserAtRouteProperty(route);
        if (canNavigate) {
            binding.btnGo.setEnabled(true);
            binding.btnGo.setText(R.string.go);
        } else {
            binding.btnGo.setEnabled(false);
            binding.btnGo.setText(R.string.go_with_alert);
        }

        mViewModel.getIsUserPositionAvailable()
                .observe(getViewLifecycleOwner(), this::updateGoEnabled);

        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ROUTE_PREVIEW_MAP");

        // Example: a route starting at the user reads as the startLocation string, the to string
        // and the destination name, joined by single spaces.
        final String startName = route.isStartAtUserLocation() ? getString(R.string.startLocation) : route.getStartName();
        final String fromTo = startName + " " + getString(R.string.to) + " " + route.getDestinationName();

        binding.setSelectedRoute(route);
        binding.tvFromTo.setText(fromTo);

        if (route.hasAlertDetour()) {
            final DistanceTime estimateDistance = route.requestEstimate();
            final DistanceTime detourDistance = route.getDetourDistanceTime();
            if (estimateDistance != null && detourDistance != null) {
                // The delay is the estimate minus the detour time, rounded to whole minutes.
                // Example: 12.4 and 9.8 minutes give 2.6, which rounds to 3 and is shown through
                // the delayed_by_x_min plural. A result of 0 or less hides the subtitle, and a
                // missing estimate leaves it untouched.
                final int delayedByMins = (int) Math.round(estimateDistance.getTimeMinutes() - detourDistance.getTimeMinutes());

                if (delayedByMins > 0) {
                    final String delayedByMinsFmt = getResources().getQuantityString(R.plurals.delayed_by_x_min, delayedByMins, delayedByMins);
                    binding.layoutViewAlerts.tvSubtitle.setText(delayedByMinsFmt);
                    binding.layoutViewAlerts.tvSubtitle.setVisibility(View.VISIBLE);
                } else {
                    binding.layoutViewAlerts.tvSubtitle.setVisibility(View.GONE);
                }
            }

            // x alerts associated with this route
            final List<String> alertIds = route.getAlertIds();
            // The click handler captures this same list, so the ids handed to the listener are the
            // ones counted here.
            final String alertsCountFmt = getResources()
                    .getQuantityString(R.plurals.x_alerts_associated_with_this_route, alertIds.size(), alertIds.size());
            binding.layoutViewAlerts.tvTitle.setText(alertsCountFmt);
            binding.layoutViewAlerts.btnViewAlerts.setOnClickListener(v -> onViewAlertsClick(alertIds, v));

            binding.layoutViewAlerts.alertsContainer.setVisibility(View.VISIBLE);
        } else {
            binding.layoutViewAlerts.alertsContainer.setVisibility(View.GONE);
        }

        // Only ever made visible here, so a later position update that enables Go leaves this
        // message showing.
        if (!canNavigate) {
            binding.tvNavigateError.setVisibility(View.VISIBLE);
        }
    }

    private void onViewStepsClick(View view) {
        mViewModel.onViewStepsClicked();
    }

    private void onGoClick(View view) {
        mViewModel.showNavigationView();
    }

    private void updateGoEnabled(Boolean isUserPositionAvailable) {
        // Rechecks the core API, the blue dot status and the property condition. A false value
        // leaves the button as it was.
        if (isUserPositionAvailable) {
            binding.btnGo.setEnabled(coreApi != null &&
                    coreApi.sensorManager().getValidBlueDotStatus() == ValidBlueDotErrorType.kNoError &&
                    mViewModel.isUserAtRouteProperty(route));
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void onViewAlertsClick(List<String> alertIds, View view) {
        listener.showAlertsList(alertIds);
    }

    /**
     * Implemented by the creator of the fragment; it receives the route's alert ids when the
     * view-alerts button is tapped.
     */
    public interface Listener {
        void showAlertsList(List<String> alertIds);
    }
}
