/*
 * Backs the map panel shown for a selected unknown entity, whose one control is a tag button
 * forwarded to MapViewModel.onTagClicked. It shares the activity-scoped MapViewModel and watches
 * its routing error events; an UNKNOWN_USER_POSITION_WAYFINDING error is handed to the parent
 * through onShowChooseMercatorThenLaunchFragment with EntityDetailFragment as the target.
 * Attaching requires both a CalvitiaMapUiApiProvider activity and a RoutingErrorHandler parent.
 */
package com.calvitia.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.positioning.ConsumableEvents;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.MapSelectedUnknownFragmentBinding;
import com.calvitia.ui.map.selected_entity.EntityDetailFragment;

public class SelectedUnknownFragment extends BaseFragment<MapViewModel> {

    public static final String TAG = SelectedUnknownFragment.class.getSimpleName();

    private RoutingErrorHandler routingErrorHandler;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException("activity must implement " + CalvitiaMapUiApiProvider.class);
        }
        // The check is on the RoutingErrorHandler interface; the message names MapFragment, but
        // any parent implementing that interface passes.
        if (!(getParentFragment() instanceof RoutingErrorHandler)) {
            throw new IllegalStateException("parent fragment must be " + MapFragment.class.getSimpleName());
        }
        routingErrorHandler = (RoutingErrorHandler) getParentFragment();
    }

    @Override
    public void createViewModel() {

        // Scoping the provider to the activity gives every fragment of that activity that asks for
        // MapViewModel this way the same instance, so this panel sees the same events and state as
        // they do.
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(),
                ((CalvitiaMapUiApiProvider) requireActivity()).provideCalvitiaUiApi());
        mViewModel = new ViewModelProvider(requireActivity(), factory).get(MapViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @SuppressLint("RestrictedApi") @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        MapSelectedUnknownFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.map_selected_unknown_fragment, container, false);

        // mViewModel must already be set by createViewModel at this point. Observing with the view
        // lifecycle owner drops the observer when this view is destroyed, so a recreated view
        // registers once again instead of twice.
        mViewModel.getRoutingRequestErrorEvent().observe(getViewLifecycleOwner(), this::onRoutingRequestError);
        binding.selectedUnknownTagButton.setOnClickListener(this::onTagButtonClicked);

        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:SELECT_UNKNOWN_ENTITY");
        return binding.getRoot();
    }

    /**
     * Only one error type is acted on; every other type, and a null event or a null payload from
     * get(), leaves the panel unchanged.
     */
    private void onRoutingRequestError(ConsumableEvents.Event<MapViewModel.RouteRequestError> event) {
        if (event == null) return;
        final MapViewModel.RouteRequestError error = event.get();
        if (error == null) return;
        if (error.errorType == CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING) {
            routingErrorHandler.onShowChooseMercatorThenLaunchFragment(EntityDetailFragment.class);
        }
    }

    private void onTagButtonClicked(View button) {
        mViewModel.onTagClicked();
    }

    public interface Listener {

    }
}
