package com.calvitia.ui.utils.notifiers.interfaces;

import com.calvitia.ui.utils.notifiers.CalvitiaAppNotification;

/** Hears the app-wide notifications that CalvitiaAppNotification posts. */
public interface OnAppNotifiedListener {
    void onAppNotified(CalvitiaAppNotification.Type type);
}
