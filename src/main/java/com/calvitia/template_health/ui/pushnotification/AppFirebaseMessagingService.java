/*
 * Sends each new Firebase messaging token to the server through PostFirebaseToken, built on the
 * application context; all other messaging behaviour is inherited from
 * EmergencyAlertsFirebaseMessagingService.
 */
package com.calvitia.template_health.ui.pushnotification;

import androidx.annotation.NonNull;

import com.calvitia.alerts.services.EmergencyAlertsFirebaseMessagingService;
import com.calvitia.positioning.core.network.PostFirebaseToken;

public class AppFirebaseMessagingService extends EmergencyAlertsFirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        new PostFirebaseToken(getApplicationContext()).sendToServer(token);
    }
}
