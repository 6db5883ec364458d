/*
 * Connects the notification adapter's item callbacks back to the fragment. Dismissing an item
 * removes every notification of that type from the fragment's shared list, refreshes the adapter
 * and resizes the bar. The info action opens the explanation dialog, the web dialog or the compass
 * dialog for that type. The fragment's package-private fields are read and written directly.
 */
package com.calvitia.map.views;

import java.util.ArrayList;
import java.util.List;

final class TopNotificationListener implements MapTopNotificationAdapter.Listener {
  final BaseMapFragment fragment;

  TopNotificationListener(BaseMapFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onItemRemoved(MapTopNotification notification, int itemPosition) {
    // Removal is by type, not by position, so it still removes the right entry if the list has
    // changed since the row was bound.
    if (fragment.topNotifications.removeIf(n -> isSameNotificationType(notification, n))) {
      fragment.notificationAdapter.notifyDataSetChanged();
      fragment.updateTopNotificationBar();
    }
  }

  private static boolean isSameNotificationType(MapTopNotification notification, MapTopNotification n) {
    return n.notificationType == notification.notificationType;
  }

  @Override
  public final void onInfoClicked(MapTopNotification notification, int itemPosition) {
    switch (notification.notificationType) {
      case BaseMapFragment.TOP_NOTIFICATION_TYPE_MISSING_SENSOR_WARNING:
      case BaseMapFragment.TOP_NOTIFICATION_TYPE_MISSING_SENSORS_ERROR:
      case BaseMapFragment.TOP_NOTIFICATION_TYPE_UNRELIABLE_DATA_ERROR: {
        // The sensor and unreliable-data types share one explanation dialog. A null sensor list is
        // passed as an empty list, and a new dialog is created only when none is showing.
        List<String> missingSensorList = fragment.mBaseMapViewModel.getMissingSensorsLiveData().getValue();
        if (missingSensorList == null) {
          missingSensorList = new ArrayList<>();
        }
        if (fragment.explanationDialog == null || fragment.explanationDialog.getDialog() == null || !fragment.explanationDialog.getDialog().isShowing()) {
          fragment.explanationDialog = MapTopNotificationExplanationDialog.newInstance(notification.notificationType, missingSensorList);
          fragment.explanationDialog.show(fragment.getChildFragmentManager(), MapTopNotificationExplanationDialog.TAG);
        }
        break;
      }
      case BaseMapFragment.TOP_NOTIFICATION_TYPE_WIFI_THROTTLING_WARNING: {
        // Looking the dialog up by tag prevents a second web dialog while one is still attached.
        if (fragment.getChildFragmentManager().findFragmentByTag(WifiThrottleDisableWebFragment.TAG) == null) {
          WifiThrottleDisableWebFragment.newInstance().show(fragment.getChildFragmentManager(), WifiThrottleDisableWebFragment.TAG);
        }
        break;
      }
      case BaseMapFragment.TOP_NOTIFICATION_TYPE_COMPASS_ACCURACY_WARNING: {
        fragment.showCompassInstructionDialog();
        break;
      }
    }
  }
}
