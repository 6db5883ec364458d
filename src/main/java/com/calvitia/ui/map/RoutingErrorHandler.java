package com.calvitia.ui.map;

import androidx.fragment.app.Fragment;

import java.util.List;

/** Recovers from a failed route request: picks a start on the map, or explains what blocks the route. */
public interface RoutingErrorHandler {
    /** Lets the user pick the start on the map, then opens the given fragment again. */
    void onShowChooseMercatorThenLaunchFragment(Class<? extends Fragment> fragmentClass);

    void showErrorDialogDueToBlockingAlerts(List<String> alertIds);

    void showMiscellaneousErrorDialog(String message);
}
