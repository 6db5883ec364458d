/*
 * The core reports the user's bearing to Java through this.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

public interface BearingCallback {
    void onUserBearingChange(float bearing);
}
