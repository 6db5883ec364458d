package com.calvitia.alerts.services;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * The alerts module's push service: incoming messages are handled by Firebase's own service. Apps
 * extend it to act on a refreshed token.
 */
public class EmergencyAlertsFirebaseMessagingService extends FirebaseMessagingService {
}
