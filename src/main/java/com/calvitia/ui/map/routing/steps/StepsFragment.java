/*
 * Shows the candidate routes of the view model's last routing response as a swipeable header
 * pager, with a list of the selected route's key-point steps below it. When a response arrives,
 * bindRoutingResponse fills the header adapter, shows or hides the prev/next arrows and tabs, and
 * replaces the page callback. That callback rebuilds the step list through showRoute and then
 * jumps to the current route's page. The host activity must implement CalvitiaMapUiApiProvider,
 * because createViewModel reads the map API and builds the activity-scoped MapViewModel from it.
 * Routing-instruction map notifications, registered for the view's lifetime, highlight the current
 * step, and detour alerts on the first route get a child fragment supplied by the Listener found
 * in onAttach.
 */
package com.calvitia.ui.map.routing.steps;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calvitia.map.MapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.listeners.interfaces.OnMapNotifiedListener;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.CalvitiaMapUiApiProvider;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseFragment;
import com.calvitia.ui.databinding.StepsFragmentBinding;
import com.calvitia.ui.map.MapViewModel;
import com.calvitia.ui.map.ShowAlertsListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

public class StepsFragment extends BaseFragment<MapViewModel> implements OnMapNotifiedListener {
    public static final String TAG = "StepsFragment";

    private StepsFragmentBinding binding;
    private StepsHeaderAdapter headerAdapter;
    private StepsDetailsAdapter detailsAdapter;
    /**
     * Child alerts fragment that bindRoutingResponse finds in or adds to the alerts container;
     * toggleAlerts attaches or detaches it, and hides the container while it is null.
     */
    Fragment alertsFragment;

    /**
     * Resolved once in onAttach and may stay null, in which case no alerts fragment is ever
     * created.
     */
    private Listener listener;
    private ShowAlertsListListener showAlertsListListener;

    private MapApi mapApi;

    /**
     * Kept so the callback from an earlier response can be unregistered; otherwise every past
     * callback would still fire on page changes, each with its own stale route list.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    public static StepsFragment newInstance() {
        Bundle args = new Bundle();
        StepsFragment fragment = new StepsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks for a Listener on the activity first, then the parent fragment, then the grandparent;
     * the first match wins.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Failing here surfaces early, because createViewModel later casts requireActivity() to
        // this provider type.
        if (!(context instanceof CalvitiaMapUiApiProvider)) {
            throw new IllegalStateException(
                    "activity must implement "
                            + CalvitiaMapUiApiProvider.class.toString());
        }

        if (getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        } else if (getParentFragment() instanceof Listener) {
            listener = (Listener) getParentFragment();
        } else {
            Fragment fragment = getParentFragment();
            if (fragment != null && fragment.getParentFragment() instanceof Listener) {
                listener = (Listener) fragment.getParentFragment();
            }
        }

    }

    @Override
    public void createViewModel() {
        CalvitiaMapUiApiProvider provider =
                (CalvitiaMapUiApiProvider) requireActivity();
        MapUiApi uiApi = provider.provideCalvitiaUiApi();
        mapApi = uiApi.getMapApi();

        // Scoping the ViewModelProvider to the activity gives this fragment the same MapViewModel
        // instance as other fragments of that activity that request it.
        ViewModelProvider.Factory factory = MapViewModel.createProvider(requireActivity().getApplication(), uiApi);
        mViewModel = new ViewModelProvider(
                requireActivity(), factory).get(MapViewModel.class);
    }

    @NonNull
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = DataBindingUtil
                .inflate(inflater, R.layout.steps_fragment, container, false);
        binding.setLifecycleOwner(getViewLifecycleOwner());
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Paired with removeListener in onDestroyView, so notifications arrive only while binding
        // exists.
        CalvitiaMapNotification.addListener(this);

        headerAdapter = new StepsHeaderAdapter(null);
        binding.viewPager2.setAdapter(headerAdapter);
        // The mediator creates one tab per pager page; configureTab sets nothing on them.
        new TabLayoutMediator(binding.tabLayout, binding.viewPager2, StepsFragment::configureTab).attach();
        binding.btnMinimize.setOnClickListener(this::onMinimizeClicked);

        // Observed with the view lifecycle owner, so responses stop being delivered once the view
        // is destroyed.
        mViewModel.getLastRoutingResponseLiveData().observe(getViewLifecycleOwner(), this::bindRoutingResponse);

        CalvitiaAnalyticsApi.getInstance().updateScreen("MAP:ROUTE_PREVIEW_STEPS");
    }

    /** The notifications registered in onViewCreated end with the view. */
    @Override
    public void onDestroyView() {
        CalvitiaMapNotification.removeListener(this);
        super.onDestroyView();
    }

    private void onMinimizeClicked(View btnMinimize) {
        // Minimizing is handed to the activity's back handling and does nothing if the fragment is
        // detached.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void bindRoutingResponse(RoutingResponse response) {
        // A null response leaves the previously bound routes on screen.
        if(response == null){
            return;
        }

        final List<Route> routes = response.getRoutes();
        headerAdapter.setItems(routes);

        final int len = routes.size();
        // With zero or one route there is nothing to page between, so the arrows and tabs are
        // hidden.
        if (len <= 1) {
            binding.tvStepsPrev.setVisibility(View.GONE);
            binding.tvStepsNext.setVisibility(View.GONE);
            binding.tabLayout.setVisibility(View.GONE);
        } else {
            binding.tvStepsPrev.setVisibility(View.VISIBLE);
            binding.tvStepsNext.setVisibility(View.VISIBLE);
            binding.tabLayout.setVisibility(View.VISIBLE);
        }

        if (pageChangeCallback != null) {
            binding.viewPager2.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                position = Integer.valueOf(position);
                binding.tvStepsPrev.setEnabled(true);
                binding.tvStepsNext.setEnabled(true);
                // Uses the routes captured from this response; for 3 routes, position 0 disables
                // prev, position 2 disables next, and position 1 leaves both enabled.
                final int lastIndex = routes.size() - 1;
                if (position <= 0) {
                    binding.tvStepsPrev.setEnabled(false);
                }
                if (position >= lastIndex) {
                    binding.tvStepsNext.setEnabled(false);
                }

                // Every page selection builds a new step list and adapter for the route at that
                // position.
                showRoute(StepsFragment.this, position, response);
            }
        };
        binding.viewPager2.registerOnPageChangeCallback(pageChangeCallback);
        binding.tvStepsPrev.setOnClickListener(this::onPrevClicked);
        binding.tvStepsNext.setOnClickListener(view -> onNextClicked(routes, view));

        // Jump to the page of the current route.
        Route curRoute = response.getCurRoute();
        // Picks the first index whose route equals the current route, falling back to 0; with
        // routes [A, B, C] and current route B this gives 1.
        int curIndex = IntStream.range(0, routes.size())
                .filter(i -> isSameRoute(curRoute, routes, i))
                .findFirst().orElse(0);
        if (curIndex >= 0) {
            // Posted to the pager's message queue instead of being called directly, so the jump
            // runs after this method returns.
            binding.viewPager2.post(() -> setPage(curIndex));
        }

        if (routes == null || routes.isEmpty()) {
            return;
        }
        // Only the first route's detour flag decides the alert section, whichever page is
        // selected.
        Route route = routes.get(0);
        boolean isHaveDetourAlert = route.hasAlertDetour();
        if (isHaveDetourAlert) {
            //show alert container if the first route has detour alerts.
            List<String> alertIds = route.getAlertIds();
            binding.layoutViewAlerts.alertsContainer.setVisibility(View.VISIBLE);
            // The alert count is passed both as the plural quantity and as the format argument, so
            // 2 ids select the plural form for 2 and insert 2.
            String alertText = getResources().getQuantityString(
                    R.plurals.x_alerts_associated_with_this_route,
                    alertIds.size(), alertIds.size());
            binding.layoutViewAlerts.tvTitle.setText(alertText);
            if(listener != null) {
                // Reuses a fragment already in the container, so a later response does not add a
                // second one; commitNow places a new one synchronously so toggleAlerts sees it
                // attached.
                alertsFragment =
                        getChildFragmentManager().findFragmentById(R.id.alertsFragmentContainer);
                if(alertsFragment == null) {
                    alertsFragment = listener.getAlertsFragment(alertIds);
                    if(alertsFragment != null) {
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.alertsFragmentContainer, alertsFragment)
                                .commitNow();
                    }
                }
            }
            binding.layoutViewAlerts.btnViewAlerts.setOnClickListener(this::toggleAlerts);
        } else {
            //hide alert container if the first route has no detour alerts.
            binding.layoutViewAlerts.alertsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current page at click time and steps back one, doing nothing on page 0.
     */
    private void onPrevClicked(View view) {
        int curItem = binding.viewPager2.getCurrentItem();
        if (curItem > 0) {
            binding.viewPager2.post(() -> goToPreviousPage(curItem));
        }
    }

    private void goToPreviousPage(int curItem) {
        binding.viewPager2.setCurrentItem(curItem - 1);
    }

    /**
     * Checks against the route list of the response bound when the listener was set, so the last
     * page does not advance.
     */
    private void onNextClicked(List<Route> routesList, View view) {
        int curItem = binding.viewPager2.getCurrentItem();
        int lastIndex = routesList.size() - 1;
        if (curItem < lastIndex) {
            binding.viewPager2.post(() -> goToNextPage(curItem));
        }
    }

    private void goToNextPage(int curItem) {
        binding.viewPager2.setCurrentItem(curItem + 1);
    }

    /**
     * Matching relies on Route.equals.
     */
    private static boolean isSameRoute(Route curRoute, List<Route> routes, int i) {
        return curRoute.equals(routes.get(i));
    }

    private static void configureTab(TabLayout.Tab tab, int position) {
    }

    /**
     * Jumps without the smooth-scroll animation.
     */
    private void setPage(int curIndex) {
        binding.viewPager2.setCurrentItem(curIndex, false);
    }

    /**
     * Detaches the alerts fragment when it is visible and attaches it otherwise; commit runs the
     * transaction asynchronously.
     */
    private void toggleAlerts(View view) {
        if (alertsFragment != null) {
            binding.alertsFragmentContainer.setVisibility(View.VISIBLE);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (alertsFragment.isVisible()) {
                ft.detach((alertsFragment));
                ft.commit();
            } else {
                ft.attach(alertsFragment);
                ft.commit();
            }
        } else {
            binding.alertsFragmentContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMapNotified(CalvitiaMapNotification.Type notificationType, Object data) {
        switch (notificationType) {
            case routingInstruction:
                if(detailsAdapter != null) {
                    RouteNode node = mapApi.getCurNavigationInstruction();
                    detailsAdapter.highlightInstruction(node);
                }
                break;
        }
    }

    public void setShowAlertsListListener(ShowAlertsListListener showAlertsListListener) {
        this.showAlertsListListener = showAlertsListListener;
    }

    /**
     * Flattens the key-point nodes of every segment in order, each row carrying its segment's
     * distance and time for that node; segments with nodes [key, plain, key] and [key] give 3
     * rows. A null route gives an empty list, and an IndexOutOfBoundsException ends the walk,
     * keeping the rows already collected.
     */
    private static List<StepsDetailsAdapter.StepDetailsAdapterRow> buildStepRows(Route route) {
        if (route == null) {
            return new ArrayList<>();
        }

        List<StepsDetailsAdapter.StepDetailsAdapterRow> items = new ArrayList<>();
        try {
            for (int si = 0; si < route.getSegments().size(); si++) {
                RouteSegment seg = route.getSegments().get(si);
                for (int nodi = 0; nodi < seg.getRouteNodes().size(); nodi++) {
                    RouteNode node = seg.getRouteNodes().get(nodi);
                    if (node.isKeyPoint()) {
                        StepsDetailsAdapter.StepDetailsAdapterRow row =
                                new StepsDetailsAdapter.StepDetailsAdapterRow(node);
                        row.setDistanceTime(seg.getDistanceTimeByKeyPointNodeId(node.getNodeId()));
                        items.add(row);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        return items;
    }

    /**
     * Static, so it reaches the fragment's fields through the passed instance; a fresh details
     * adapter replaces the old one, so any highlighted instruction is reset.
     */
    static void showRoute(StepsFragment fragment, int position, RoutingResponse response) {
        Route route = response.getRoutes().get(position);
        final List<StepsDetailsAdapter.StepDetailsAdapterRow> items = buildStepRows(route);

        fragment.detailsAdapter = new StepsDetailsAdapter();
        // The adapter also gets the view model's routing start message, whether the route starts
        // at the user's location, and the page position.
        fragment.detailsAdapter.setItems(items, fragment.mViewModel.getRoutingStartMsg(), route.isStartAtUserLocation(), position);
        fragment.binding.rvSteps.setAdapter(fragment.detailsAdapter);
    }

    /**
     * Implemented by a host activity or fragment to supply the alerts list for the given ids;
     * returning null means no alerts fragment is added.
     */
    public interface Listener {
        Fragment getAlertsFragment(List<String> alertIds);
    }
}
