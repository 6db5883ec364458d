package com.calvitia.ui.map;

import java.util.List;

/** Shows the list of the alerts with the given ids. */
public interface ShowAlertsListListener {
    void showAlertsList(List<String> alertIds);
}
