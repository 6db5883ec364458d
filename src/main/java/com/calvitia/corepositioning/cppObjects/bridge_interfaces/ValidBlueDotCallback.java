/*
 * Told the state when positioning starts, if it differs from the last one told.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;

public interface ValidBlueDotCallback {
    void onValidBlueDotStateChange(ValidBlueDotErrorType state);
}
