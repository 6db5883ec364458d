/*
 * Unless a simulated user has a path to walk, the start of positioning calls the four start
 * methods without arguments, right after the initialization callback's success.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.StringVector;

/** The core starts and stops the radio feeders through this. */
public interface WirelessCallback {
    void startListeningWifi();

    void stopListeningWifi();

    void startListeningWifiConnectivity();

    void stopListeningWifiConnectivity();

    void startListeningBle();

    void startListeningBle(StringVector uuids);

    void stopListeningBle();

    void startListeningGpsCellular();

    void stopListeningGpsCellular();
}
